/*
 * Launch activity that shows the intro screen for at least two seconds and then decides where the
 * user goes next. Each step runs through updateApplicationState, which calls itself again or posts
 * a delayed Runnable on a Handler. If a password is stored, the password screen opens for a
 * result, and only RESULT_OK lets the flow go on. It then opens AirbeeCheckActivity with
 * auto-connect off when no device address is saved, and AirbeeTabActivity otherwise. Back and
 * destroy remove any pending delayed step.
 */
package com.zenrarex.android.airbee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zenrarex.android.airbee.util.Utils;

public class AirbeeActivity extends Activity implements AirbeeConstants {
    private final int APPSTATUS_UNINITED = -1;
    private final int APPSTATUS_INIT_APP = 0;
    private final int APPSTATUS_INITED = 1;
    private final int APPSTATUS_CHECK_PASSWORD = 2;
    private final int APPSTATUS_CHECK_REGISTER = 3;
    private final int APPSTATUS_READY = 4;
    /**
     * Minimum time in milliseconds that the intro layout stays on screen before the password check
     * runs.
     */
    private final long MIN_SPLASH_SCREEN_TIME = 2000;    // 2 seconds

    /**
     * Set by initApplication; the INITED step subtracts it from the current time to find how much
     * of the minimum splash time is left.
     */
    private long mSplashScreenStartTime = 0;


    private AirbeeApplication mApp;
    private int mAppStatus = APPSTATUS_UNINITED;

    /**
     * Non-null only while the delayed move to the password check is pending;
     * stopApplicationStateUpdate clears both fields.
     */
    private Handler mSplashScreenHandler;
    private Runnable mSplashScreenRunnable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.setContext(this);
        mApp = (AirbeeApplication)getApplicationContext();
        mApp.init();
        AirbeePreference.loadPreferences();

        updateApplicationState(APPSTATUS_INIT_APP);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopApplicationStateUpdate();
    }

    @Override
    public void onBackPressed() {
        stopApplicationStateUpdate();
        super.onBackPressed();
    }

    /**
     * Cancels the pending delayed step so that a finished activity does not go on to launch the
     * password or check screens.
     */
    private void stopApplicationStateUpdate() {
        if (mSplashScreenHandler != null) {
            mSplashScreenHandler.removeCallbacks(mSplashScreenRunnable);
            mSplashScreenRunnable = null;
            mSplashScreenHandler = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the initial password screen's result is handled; any result other than RESULT_OK
        // closes the launch screen.
        if (requestCode == REQUEST_INITIAL_PASSWORD) {
            if (resultCode == RESULT_OK) {
                updateApplicationState(APPSTATUS_CHECK_REGISTER);
            }
            else {
                finish();
            }
        }
    }

    /**
     * Sets the state and runs its action; INIT_APP, CHECK_PASSWORD and CHECK_REGISTER reach later
     * states by calling this method again, which works because Java monitors are reentrant.
     */
    private synchronized void updateApplicationState(int appStatus) {
        mAppStatus = appStatus;
        switch (mAppStatus) {
        case APPSTATUS_INIT_APP:
            initApplication();
            updateApplicationState(APPSTATUS_INITED);
            break;

        case APPSTATUS_INITED:
            // For example, if 300 ms passed since initApplication, the delay is 2000 - 300 = 1700
            // ms; at 2000 ms or more it is 0 and the next step is posted at once.
            long splashScreenTime = System.currentTimeMillis() - mSplashScreenStartTime;
            long newSplashScreenTime = 0;
            if (splashScreenTime < MIN_SPLASH_SCREEN_TIME) {
                newSplashScreenTime = MIN_SPLASH_SCREEN_TIME - splashScreenTime;
            }
            // A Handler made here posts to the calling thread's looper, so the password check
            // later runs on the UI thread.
            mSplashScreenHandler = new Handler();
            mSplashScreenRunnable = new Runnable(){
                @Override
                public void run() {
                    updateApplicationState(APPSTATUS_CHECK_PASSWORD);
                }
            };
            mSplashScreenHandler.postDelayed(mSplashScreenRunnable, newSplashScreenTime);
            break;

        case APPSTATUS_CHECK_PASSWORD:
            checkAirbeePassword();
            break;

        case APPSTATUS_CHECK_REGISTER:
            checkAirbeeAddress();
            break;

        case APPSTATUS_READY:
            goToMain();
            break;

        default:
            break;
        }
    }

    private void initApplication() {
        setContentView(R.layout.intro);

        // Taken after setContentView, so the minimum splash time counts from when the layout is
        // set.
        mSplashScreenStartTime = System.currentTimeMillis();
    }

    private void checkAirbeePassword() {
        String password = AirbeePreference.getPassword();
        // A null password means none is set, so the password screen is skipped.
        if (password != null) {
            Utils.startActivityForResult(this, AirbeePasswordActivity.class.getName(), REQUEST_INITIAL_PASSWORD);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        else {
            updateApplicationState(APPSTATUS_CHECK_REGISTER);
        }
    }

    private void checkAirbeeAddress() {
        String address = AirbeePreference.getAirbeeAddress();
        // With no saved device address, auto-connect is turned off before the check screen opens;
        // finish() keeps Back from returning to this splash screen.
        if (address == null) {
            mApp.setAutoConnect(false);
            Utils.startActivity(this, AirbeeCheckActivity.class.getName());
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        else {
            goToMain();
        }
    }

    private void goToMain() {
        Intent intent = new Intent(this, AirbeeTabActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
