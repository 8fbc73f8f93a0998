/*
 * Interface with a single back-key callback that returns a boolean.
 */
package com.zenrarex.android.airbee;

public interface AirbeeNavigator {
    boolean onBackKeyPressed();
}
