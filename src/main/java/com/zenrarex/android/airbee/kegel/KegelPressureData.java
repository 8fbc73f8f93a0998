/*
 * Maps a raw reading to a level through a threshold table: the highest row the reading reaches
 * wins, so 30 gives 4 and anything below 14 gives 0.
 */
package com.zenrarex.android.airbee.kegel;

public final class KegelPressureData {
    private static final int[][] mPressureADValue = {
        	{14, 1},{19, 2},{23, 3},{28, 4},{33, 5},
        	{37, 6},{42, 7},{46, 8},{51, 9},{56,10},
        	};

	public static int getKpa(int adV) {
		int result = 0;
		int len = mPressureADValue.length;
		for(int i=len-1; i>=0; i--) {
			if (adV >= mPressureADValue[i][0]){
				result = mPressureADValue[i][1];
				break;
			}
		}
		return result;
	}
	
}
