/*
 * Holds a fixed kegel timing table and static getters for it: each of ten rows packs three sets of
 * four values, and the getters read one value by level and set.
 */
package com.zenrarex.android.airbee.kegel;

public final class KegelTimeData {

    /**
     * PLAY_SET1 to PLAY_SET3 are the set indices 0, 1 and 2 that the getters multiply by 4.
     */
    public static final int PLAY_SET1 = 0;
    public static final int PLAY_SET2 = 1;
    public static final int PLAY_SET3 = 2;
    public static final int PLAY_MIN_LEVEL = 1;
    public static final int PLAY_MAX_LEVEL = 10;

    // {Level 1}, {Level 2}, {Level 3}, {Level 4}, {Level 5},
    // {Level 6}, {Level 7}, {Level 8}, {Level 9}, {Level 10}
    // {Act_time1={contract:5, relax:3, repeat:3},
    // Rest:3,
    // Act_time2={contract:3 relax:3, repeat:3}
    // Rest:3
    // Act_time3={contract:3 relax:2, repeat:3},
    // Rest:3}

    private static final int[][] mKegelExerciseTime = {
            { 5, 3, 3, 3, 3, 3, 3, 3, 3, 2, 3, 3 },
            { 5, 3, 3, 3, 3, 3, 3, 3, 4, 2, 3, 3 },
            { 5, 3, 3, 3, 3, 2, 3, 3, 4, 2, 4, 3 },
            { 5, 3, 3, 3, 3, 2, 3, 3, 6, 2, 6, 3 },
            { 5, 2, 3, 3, 3, 2, 4, 3, 6, 2, 6, 3 },
            { 6, 2, 4, 3, 4, 2, 4, 3, 6, 2, 6, 3 },
            { 6, 2, 4, 3, 4, 2, 4, 3, 7, 2, 6, 3 },
            { 6, 2, 4, 3, 6, 1, 6, 3, 7, 2, 8, 3 },
            { 6, 1, 4, 3, 6, 1, 6, 3, 8, 2, 8, 3 },
            { 6, 1, 4, 3, 8, 1, 6, 3, 8, 1, 8, 3 } };

    /**
     * A set starts at column set * 4, and level is used directly as the row index, 0 to 9. For
     * example, level 9 and set 2 read columns 8 to 10 of the last row, giving tense 8, relax 1 and
     * repeat 8.
     */
    public static int getTenseTime(int level, int set) {
        return mKegelExerciseTime[level][set * 4];
    }

    public static int getRelaxTime(int level, int set) {
        return mKegelExerciseTime[level][set * 4 + 1];
    }

    public static int getRepeat(int level, int set) {
        return mKegelExerciseTime[level][set * 4 + 2];
    }

    /**
     * Returns a fixed 3 for every level and set, the same value held in the fourth column of each
     * group in the table.
     */
    public static int getRestTime() {
        return 3;
    }

}
