/*
 * Callback interface for activity results, device connect and disconnect, and device data
 * indications.
 */
package com.zenrarex.android.airbee;

import android.content.Intent;

public interface AirbeeEventListener {
    void onAirbeeActivityResult(int requestCode, int resultCode, Intent data);

    void onAirbeeConnected();

    void onAirbeeDisconnected();

    void onAirbeeDataInd(int what, int arg1, int arg2);
}
