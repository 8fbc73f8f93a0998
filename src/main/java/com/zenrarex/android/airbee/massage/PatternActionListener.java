/*
 * Reports that the list item at listPos now has newPatternName.
 */
package com.zenrarex.android.airbee.massage;

public interface PatternActionListener {
    void onPatternNameChanged(int listPos, String newPatternName);
}
