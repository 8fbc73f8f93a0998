/*
 * Screen that finds, connects to and verifies the device. It reacts to service events from the
 * base activity by showing wait dialogs, collecting discovered addresses, and then connecting
 * directly when exactly one device is found, or offering a choice when several are. A verified
 * device either returns RESULT_OK to the caller (register mode) or moves on to AirbeeTabActivity.
 * Failures play a sound and show a popup.
 */
package com.zenrarex.android.airbee;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.zenrarex.android.airbee.bt.AirbeeBTService;
import com.zenrarex.android.airbee.util.PopupDialog;
import com.zenrarex.android.airbee.util.SoundManager;
import com.zenrarex.android.airbee.util.Utils;

import java.util.ArrayList;

public class AirbeeCheckActivity extends AirbeeBaseActivity implements AirbeeConstants {
    /**
     * Addresses found in the current discovery, without duplicates; created or cleared when
     * discovery starts.
     */
    private ArrayList<String> mDeviceList = null;
    private AlertDialog mChooseDialog;
    private boolean mButtonPressed = false;
    /**
     * Read from the launching intent; 0 when no request code was passed, which is how the splash
     * screen opens this activity.
     */
    private int mRequestCode;

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
            case R.id.title_next_button:
                onClickNextButton();
                break;

            case R.id.airbee_btlogo:
                // Tapping the logo sends an immediate connect request with a null address.
                connectDeviceNoDelay(null);
                break;

            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.airbee_check_activity);

        mRequestCode = getIntent().getIntExtra(INTENT_REQUEST_CODE, 0);

        TextView tv = (TextView)findViewById(R.id.help_text4);
        String s = getResources().getString(R.string.airbee_check_4th_text);
        // The string resource uses plain tokens that tokenToTag turns into HTML before
        // Html.fromHtml renders them.
        tv.setText(Html.fromHtml(tokenToTag(s)));

        initButtons();

        findViewById(R.id.airbee_btlogo).setOnClickListener(mOnClickListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_ENABLE_BT) {
            // The pause timestamp is refreshed so returning from the system Bluetooth dialog does
            // not ask for the password; if Bluetooth is still off, auto-connect is turned off.
            mApp.updateLastPauseTime(); // for removing password checking
            if (mAirbeeBT.isEnabled(false)) {
                connectDevice();
            }
            else {
                mApp.setAutoConnect(false);
            }
        }
    }

    private void initButtons() {
        Button button = (Button)findViewById(R.id.title_next_button);
        // The Next button is shown only when the activity was opened without a request code; in
        // other modes it is hidden.
        if (mRequestCode == 0) {
            button.setOnClickListener(mOnClickListener);
        }
        else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Uses replaceAll, so each token is read as a regex; these tokens have no special characters,
     * so for example "A!enter-brB" becomes "A<br>B".
     */
    private String tokenToTag(String str) {
        return str.replaceAll("!enter-br", "<br>").
            replaceAll("!font-close", "</font>").
            replaceAll("!font-open-ffb235", "<font color=\"#ffb235\">").
            replaceAll("!font-open-ffffff", "<font color=\"#ffffff\">");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen during discovery cancels it; connecting and bonding continue.
        switch (mBTServiceState) {
        case BTSERVICE_STATE_DISCOVERY:
            stopBTOperation();
            break;

        default:
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.setContext(this);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        if (mRequestCode == REQUEST_REGISTER) {
            overridePendingTransition(android.R.anim.fade_in, R.anim.zoom_out);
        }
    }

    private void onClickNextButton() {
        // Guards against a double tap opening AirbeeTabActivity twice.
        if (mButtonPressed == false) {
            mButtonPressed = true;
            Utils.startActivity(this, AirbeeTabActivity.class.getName());
            finish();
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        }
    }

    private void onDeviceDiscoveryStarted() {
        showWaitDialog(R.string.bt_discovery_airbee_text, true);
        if (mDeviceList == null) {
            mDeviceList = new ArrayList<String>();
        }
        else {
            mDeviceList.clear();
        }
    }

    private void onDeviceDiscoveryFinished() {
        dismissWaitDialog();
        // No devices shows an error popup, one device connects right away, and more than one opens
        // a chooser dialog.
        if (mDeviceList.isEmpty()) {
            showPopupWindow(R.string.bt_airbee_failed_to_discover_text);
        }
        else if (mDeviceList.size() == 1) {
            connectDeviceNoDelay(mDeviceList.get(0));
        }
        else {
            final AirbeeChooseDevice chooseView = new AirbeeChooseDevice(this, mDeviceList);
            chooseView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mChooseDialog.dismiss();
                    // The clicked position is used as the index into mDeviceList.
                    connectDeviceNoDelay(mDeviceList.get(position));
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));

            builder.setTitle(R.string.bt_choose_airbee_device)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel_button_text, null);

            mChooseDialog = builder.create();
            mChooseDialog.setView(chooseView);
            mChooseDialog.show();
        }
    }

    private void onDeviceFound(String deviceAddress) {
        // Linear scan, so an address reported more than once is added only once.
        for(String device : mDeviceList) {
            if(device.equals(deviceAddress)) {
                return;
            }
        }

        mDeviceList.add(deviceAddress);
    }

    private void onDeviceConnecting() {
        showWaitDialog(R.string.bt_connecting_airbee_text, true);
    }

    private void onDeviceConnected() {
        dismissWaitDialog();
        // The verify dialog is not cancelable, so the user cannot cancel it while verification is
        // running.
        showWaitDialog(R.string.bt_verify_airbee_text, false);
    }

    private void onDeviceConnectionFailed() {
        dismissWaitDialog();
        showPopupWindow(R.string.popup_description_connecting_error_text);
    }

    private void onDeviceBonding() {
        dismissWaitDialog();
        showWaitDialog(R.string.bt_connecting_airbee_text, false);
    }

    private void showPopupWindow(int description_id) {
        Utils.playSoundEffect(SoundManager.SOUND_CONNECTION_FAIL);
        PopupDialog dialog = new PopupDialog(this);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle(R.string.popup_connecting_error_text);
        dialog.setDescription(description_id);
        dialog.setImage(R.drawable.popup_01img);
        dialog.setDuration(3);
        dialog.show();
    }

    @Override
    protected void onBTServiceEvent(int what, Object obj) {
        // The base class runs first so mBTServiceState is updated before the UI reacts.
        super.onBTServiceEvent(what, obj);

        switch (what) {
        case AirbeeBTService.MSG_DISCOVERY_STARTED:
            onDeviceDiscoveryStarted();
            break;

        case AirbeeBTService.MSG_CONNECTING_DEV:
            onDeviceConnecting();
            break;

        case AirbeeBTService.MSG_DEVICE_BONDING:
            onDeviceBonding();
            break;

        case AirbeeBTService.MSG_CONNECTED_DEV:
            onDeviceConnected();
            break;

        case AirbeeBTService.MSG_CONNECTION_FAILED:
            onDeviceConnectionFailed();
            break;

        case AirbeeBTService.MSG_DISCOVERY_FINISHED:
            onDeviceDiscoveryFinished();
            break;

        case AirbeeBTService.MSG_DEVICE_FOUND:
            onDeviceFound((String)obj);
            break;

        default:
            break;
        }
    }

    @Override
    protected void onAirbeeDataInd(int what, int arg1, int arg2) {
        super.onAirbeeDataInd(what, arg1, arg2);

        if (what == AirbeeBTService.MSG_AIRBEE_VERIFIED) {
            dismissWaitDialog();
            // An arg1 of 0 counts as a successful verification; any other value shows the
            // verify-failed popup.
            if (arg1 == 0) {
                Utils.playSoundEffect(SoundManager.SOUND_CONNECTION_SUCCESS);
                // In register mode, the result goes back to the caller with a zoom-out transition;
                // otherwise the main tabs open with a slide.
                if (mRequestCode == REQUEST_REGISTER) {
                    setResult(RESULT_OK);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, R.anim.zoom_out);
                }
                else {
                    Intent intent = new Intent(this, AirbeeTabActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                }

            }
            else {
                showPopupWindow(R.string.bt_airbee_failed_to_verify_text);
            }
        }
    }
}
