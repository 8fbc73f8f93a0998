/*
 * Process-wide state shared by the activities: auto-connect and finishing flags, the last battery
 * level reported by the device, and a pause timestamp used to decide when the password must be
 * asked again.
 */
package com.zenrarex.android.airbee;

import android.app.Application;

public class AirbeeApplication extends Application {
    private boolean mAutoConnect = true;
    private boolean mIsFinishing = false;
    private boolean mIsPaused = false;
    /**
     * Starts at 0, so isPasswordTimeout returns true until onPause or updateLastPauseTime first
     * sets it.
     */
    private long mLastPause;
    private int mBatteryLevel = 10;

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    public void init() {
        mAutoConnect = true;
        mIsFinishing = false;
    }

    public boolean isPaused() {
        return mIsPaused;
    }

    public void onPause() {
        mIsPaused = true;
        mLastPause = System.currentTimeMillis();
    }

    public void onResume() {
        mIsPaused = false;
    }

    public void updateLastPauseTime() {
        mLastPause = System.currentTimeMillis();
    }

    /**
     * True when more than PASSWORD_TIMEOUT ms have passed since the last pause or refresh; for
     * example, paused 2500 ms ago gives true, and 1500 ms ago gives false.
     */
    public boolean isPasswordTimeout() {
        return ((System.currentTimeMillis() - mLastPause) > AirbeeConstants.PASSWORD_TIMEOUT);
    }

    /**
     * AirbeeBaseActivity.onResume reads this flag and finishes every activity that resumes while
     * it is set.
     */
    public void readyToFinish(boolean isFinishing) {
        mIsFinishing = isFinishing;
    }

    public boolean isFinishing() {
        return mIsFinishing;
    }

    public boolean isAutoConnect() {
        return mAutoConnect;
    }

    public void setAutoConnect(boolean auto) {
        mAutoConnect = auto;
    }

    public void setAirbeeBatteryLevel(int level) {
        mBatteryLevel = level;
    }

    public int getAirbeeBatteryLevel() {
        return mBatteryLevel;
    }
}
