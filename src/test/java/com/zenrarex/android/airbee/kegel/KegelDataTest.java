/*
 * Exercises KegelTimeData's tables, KegelPressureData's level mapping and KegelMeasureData's
 * session bookkeeping. A KegelMeasureData session runs onExerciseReset, then onExerciseResumed,
 * then optional phase starts and samples through add, then onExerciseEnded, after which the
 * getters are read. pass() moves Robolectric's clock, and the instrumented package makes the code
 * under test read that same clock, so time spans come out exact.
 */
package com.zenrarex.android.airbee.kegel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The timing and scoring rules a session rests on. The kegel package is instrumented so its
 * System.currentTimeMillis() follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zenrarex.android.airbee.kegel")
public class KegelDataTest {

    /**
     * Idles the main looper for the given span, which also advances the clock the kegel classes
     * read.
     */
    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void timeTableReadsTenseRelaxRepeatOfEachSet() {
        // Level 0 of set 1: tense 5, relax 3, three repeats.
        assertEquals(5, KegelTimeData.getTenseTime(0, KegelTimeData.PLAY_SET1));
        assertEquals(3, KegelTimeData.getRelaxTime(0, KegelTimeData.PLAY_SET1));
        assertEquals(3, KegelTimeData.getRepeat(0, KegelTimeData.PLAY_SET1));
        assertEquals(6, KegelTimeData.getTenseTime(3, KegelTimeData.PLAY_SET3));
        assertEquals(2, KegelTimeData.getRelaxTime(3, KegelTimeData.PLAY_SET3));
        assertEquals(6, KegelTimeData.getRepeat(3, KegelTimeData.PLAY_SET3));
        assertEquals(8, KegelTimeData.getTenseTime(9, KegelTimeData.PLAY_SET2));
        assertEquals(1, KegelTimeData.getRelaxTime(9, KegelTimeData.PLAY_SET2));
        assertEquals(6, KegelTimeData.getRepeat(9, KegelTimeData.PLAY_SET2));
        assertEquals(3, KegelTimeData.getRestTime());

        // Every level's repeat count has its own progress-dot set, and each level tenses at least
        // as long in total as the one below it.
        List<Integer> dotSets = Arrays.asList(2, 3, 4, 6, 8, 12, 24);
        // Total tense time of the level below; it starts at 0, so level 0 always passes.
        int previous = 0;
        for (int level = 0; level < KegelTimeData.PLAY_MAX_LEVEL; level++) {
            int total = 0;
            for (int set = 0; set < 3; set++) {
                int repeat = KegelTimeData.getRepeat(level, set);
                assertTrue("level " + level + " set " + set, dotSets.contains(repeat));
                assertTrue(KegelTimeData.getTenseTime(level, set) > 0);
                assertTrue(KegelTimeData.getRelaxTime(level, set) > 0);
                // A level's total is tense time times repeats, summed over its three sets; set 1
                // of level 0 alone adds 5 * 3 = 15.
                total += KegelTimeData.getTenseTime(level, set) * repeat;
            }
            assertTrue("level " + level, total >= previous);
            previous = total;
        }
    }

    @Test
    public void pressureLevelIsTheHighestThresholdReached() {
        // Pairs of AD reading and expected level, taken on both sides of each step: 13 gives 0 and
        // 14 gives 1, 55 gives 9 and 56 gives 10, and higher readings stay at 10.
        int[][] cases = { {0, 0}, {13, 0}, {14, 1}, {18, 1}, {19, 2}, {30, 4}, {33, 5},
                {50, 8}, {51, 9}, {55, 9}, {56, 10}, {255, 10} };
        for (int[] c : cases) {
            assertEquals("AD " + c[0], c[1], KegelPressureData.getKpa(c[0]));
        }
    }

    @Test
    public void scoreAverageAndSuccessCountComeFromTheTenseSamples() {
        KegelMeasureData data = new KegelMeasureData();
        // Reset followed by resume opens a session in which add counts samples.
        data.onExerciseReset();
        data.onExerciseResumed();
        for (int kpa : new int[] {3, 4, 4, 1, 0}) {
            data.add(kpa);
        }
        data.onExerciseEnded();

        // average 12/5 truncated to 2; 3, 4, 4 lie above it; 3, 4, 4 are at least 2 of 5 samples
        assertEquals(5, data.getTensePressureCount());
        // 12 / 5 truncates to 2, the three samples above 2 are the successes, and the score is 3 *
        // 100 / 5 = 60.
        assertEquals(2, data.getTenseMeasurement());
        assertEquals(3, data.getTenseSuccessCount());
        assertEquals(60, data.getExerciseScore());

        // A new session starts from nothing, and samples past 800 are dropped.
        data.onExerciseReset();
        data.onExerciseResumed();
        for (int i = 0; i < 801; i++) {
            // 400 samples of 1 then 401 of 9. The last 9 is dropped, so the sum is 400 + 400 * 9 =
            // 4000 over 800 samples: average 5, the 400 nines above it, and a score of 400 * 100 /
            // 800 = 50.
            data.add(i < 400 ? 1 : 9);
        }
        data.onExerciseEnded();
        assertEquals(800, data.getTensePressureCount());
        assertEquals(5, data.getTenseMeasurement());
        assertEquals(400, data.getTenseSuccessCount());
        assertEquals(50, data.getExerciseScore());
        // No clock time passed in this session, so the exercise time is 0.
        assertEquals(0, data.getExerciseTime());

        // A session that ends with no samples reports nothing from the one before.
        data.onExerciseReset();
        data.onExerciseResumed();
        data.onExerciseEnded();
        // Reset cleared the previous session's success count and score, so an empty session
        // reports zeros.
        assertEquals(0, data.getTenseSuccessCount());
        assertEquals(0, data.getExerciseScore());
    }

    @Test
    public void exerciseTimeCountsOnlyUnpausedSpans() {
        KegelMeasureData data = new KegelMeasureData();
        data.onExerciseReset();
        pass(4000);                 // before the first tense: not counted
        data.onExerciseResumed();
        data.onTenseStarted();
        pass(10000);
        data.onExercisePaused();
        pass(5000);
        data.onExercisePaused();    // a second pause adds nothing
        data.onExerciseResumed();
        data.onExerciseResumed();   // nor does a second resume restart the clock
        pass(3000);
        data.onExerciseEnded();
        // The counted spans are the 10 s up to the pause and the 3 s after the resume; the 5 s
        // paused and the 4 s before the resume are left out.
        assertEquals(13, data.getExerciseTime());

        // A pause after the end (during the last set's closing sound) adds nothing either.
        pass(2000);
        data.onExercisePaused();
        // The time stays at 13 after the end, so the late pause added nothing.
        assertEquals(13, data.getExerciseTime());

        // Ended while paused: the span counted at the pause is not counted again.
        data.onExerciseReset();
        data.onExerciseResumed();
        pass(6000);
        data.onExercisePaused();
        pass(3000);
        data.onExerciseEnded();
        // Ending while paused keeps the 6 s counted at the pause; the 3 s paused afterwards are
        // not added.
        assertEquals(6, data.getExerciseTime());
    }

    @Test
    public void elapsedPhaseTimeRoundsUpFrom800Millis() {
        KegelMeasureData data = new KegelMeasureData();
        data.onExerciseReset();
        data.onExerciseResumed();
        data.onTenseStarted();
        pass(1800);
        // 1800 ms reads as 2 s, rounding up once 800 ms of the second have passed.
        assertEquals(2, data.getTenseElapsedTime());     // while the phase runs
        data.onExercisePaused();
        assertEquals(2, data.getTenseElapsedTime());

        // Resumed, a new phase clock starts: relax paused after 1.7 s reports 1 s.
        data.onExerciseResumed();
        data.onRelaxStarted();
        pass(1700);
        data.onExercisePaused();
        // Relax ran 1700 ms, 700 ms into its second, so it reads 1; getTenseElapsedTime reports
        // the phase started last, relax here.
        assertEquals(1, data.getTenseElapsedTime());
    }
}
