/*
 * Holds one vibration step: a mode, speed, intensity and a duration in milliseconds, with setters
 * that accept either numbers or decimal strings.
 */
package com.zenrarex.android.airbee.massage;

public class PatternItem {
    public int mVibMode;
    public int mSpeed;
    public int mIntensity;
    public int mDuration;	// ms

    public PatternItem() {
    }

    public void setVibMode(int mode) { mVibMode = mode; }
    /**
     * The String setters use Integer.parseInt, so null or non-numeric text throws
     * NumberFormatException and the field keeps its old value.
     */
    public void setVibMode(String mode) { mVibMode = Integer.parseInt(mode); }
    public void setSpeed(int speed) { mSpeed = speed; }
    public void setSpeed(String speed) { mSpeed = Integer.parseInt(speed); }
    public void setIntensity(int intensity) { mIntensity = intensity; }
    public void setIntensity(String intensity) { mIntensity = Integer.parseInt(intensity); }
    public void setDuration(int duration) { mDuration = duration; }
    public void setDuration(String duration) { mDuration = Integer.parseInt(duration); }
}
