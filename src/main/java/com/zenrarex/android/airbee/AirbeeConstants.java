/*
 * Shared constants implemented by the activities: activity request codes, intent extra keys,
 * Bluetooth service states, the password timeout and pattern action codes.
 */
package com.zenrarex.android.airbee;

public interface AirbeeConstants {
    // Request Codes
    int REQUEST_ENABLE_BT = 100;
    int REQUEST_REGISTER = 101;
    int REQUEST_MEASURE = 102;
    int REQUEST_INFO = 103;
    int REQUEST_PATTERN = 104;
    int REQUEST_NAME = 105;
    int REQUEST_PASSWORD = 106;
    int REQUEST_INITIAL_PASSWORD = 107;
    int REQUEST_NEW_PASSWORD = 108;

    int REQUEST_ENTER_PASSWORD = 109;
    int REQUEST_MUSIC = 110;


    // Intent Constants
    String INTENT_REQUEST_CODE = "requestCode";
    String INTENT_PATTERN_NAME = "patternName";
    String INTENT_PATTERN_INDEX = "patternIndex";
    String INTENT_PREDEFINED = "predefined";

    // BT State
    int BTSERVICE_STATE_IDLE = 0;
    int BTSERVICE_STATE_DISCOVERY = 1;
    int BTSERVICE_STATE_CONNECTING = 2;
    int BTSERVICE_STATE_BONDING = 3;
    int BTSERVICE_STATE_CONNECTED = 4;

    /**
     * Milliseconds, compared with the time since the last pause in
     * AirbeeApplication.isPasswordTimeout.
     */
    int PASSWORD_TIMEOUT = 2000;

    int ACTION_NONE                = 0;
    int ACTION_PATTERN_PLAY        = 1;
    int ACTION_PATTERN_PLAY_CANCEL = 2;
    int ACTION_PATTERN_SAVE        = 3;
    int ACTION_PATTERN_SAVE_CANCEL = 4;
    int ACTION_PATTERN_MUSIC       = 5;    
}
