/*
 * Callbacks a screen uses to ask its host to switch between exercise and result views.
 */
package com.zenrarex.android.airbee.kegel;

import android.os.Bundle;

public interface KegelExerciseNavigator {
    public void goToExerciseView(boolean animate);
    public void goToExerciseResultView(Bundle args);
}
