package com.zenrarex.android.airbee.kegel;

import android.os.Bundle;

/**
 * Implemented by the host to switch between exercise and result screens.
 */
public interface KegelExerciseNavigator {
    public void goToExerciseView(boolean retry);
    public void goToExerciseResultView(Bundle args);
}
