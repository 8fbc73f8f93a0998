/*
 * Hands out the 30 notice string resources in random order, with no repeat until each has been
 * used once, and then starts a new round. All state sits in static fields shared by every caller,
 * so getNextNotice works without an instance; getInstance only makes one object lazily.
 */
package com.zenrarex.android.airbee.kegel;

import com.zenrarex.android.airbee.R;

public class KegelNoticeData {
	private final static int MAX_NOTICE_TEXT_NUM = 30;
	
	private static int[]  mNoticeIndexArray = new int[MAX_NOTICE_TEXT_NUM];
	private static int mNoticeRemainCount = 0;
	
	private final static int[] mNoticeStrId = new int[] {
		R.string.kegel_notice01_text,
		R.string.kegel_notice02_text,
		R.string.kegel_notice03_text,
		R.string.kegel_notice04_text,
		R.string.kegel_notice05_text,
		R.string.kegel_notice06_text,
		R.string.kegel_notice07_text,
		R.string.kegel_notice08_text,
		R.string.kegel_notice09_text,
		R.string.kegel_notice10_text,
		R.string.kegel_notice11_text,
		R.string.kegel_notice12_text,
		R.string.kegel_notice13_text,
		R.string.kegel_notice14_text,
		R.string.kegel_notice15_text,
		R.string.kegel_notice16_text,
		R.string.kegel_notice17_text,
		R.string.kegel_notice18_text,
		R.string.kegel_notice19_text,
		R.string.kegel_notice20_text,
		R.string.kegel_notice21_text,
		R.string.kegel_notice22_text,
		R.string.kegel_notice23_text,
		R.string.kegel_notice24_text,
		R.string.kegel_notice25_text,
		R.string.kegel_notice26_text,
		R.string.kegel_notice27_text,
		R.string.kegel_notice28_text,
		R.string.kegel_notice29_text,
		R.string.kegel_notice30_text,
	};
	
	 static KegelNoticeData noticeData;
	
	public static KegelNoticeData getInstance(){
		if (noticeData == null){
			noticeData = new KegelNoticeData();
		}
		return noticeData;
	}
	
	private static void setup() {
		mNoticeRemainCount = MAX_NOTICE_TEXT_NUM;
		for(int i = 0; i < MAX_NOTICE_TEXT_NUM; i++) {
			mNoticeIndexArray[i] = i;
		}
	}
	
	public static int getNextNotice() {
		// The pool starts empty, so the first call fills it with indices 0 to 29, and so does the
		// first call after the last index is taken.
		if (mNoticeRemainCount == 0) setup();
		
		int index = (int)(Math.random()*mNoticeRemainCount);
		int noticeIndex = mNoticeIndexArray[index];
		// Shifts the later entries left over the taken slot, so the first remainCount-1 entries
		// hold exactly the unused indices; with 3, 7, 9 left and index 1, 7 is returned and 3, 9
		// remain.
		for (int i = index; i < mNoticeRemainCount-1; i++) {
			mNoticeIndexArray[i] = mNoticeIndexArray[i+1];
		}
		mNoticeRemainCount--;
		return mNoticeStrId[noticeIndex];
	}
}
