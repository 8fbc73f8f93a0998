package com.zenrarex.android.airbee.setting;

import android.app.Fragment;

import com.zenrarex.android.airbee.AirbeeEventListener;
import com.zenrarex.android.airbee.AirbeeNavigator;

// SKELETON: to be filled
public class SettingTabFragment extends Fragment implements AirbeeEventListener, AirbeeNavigator {
    @Override public void onAirbeeActivityResult(int requestCode, int resultCode, android.content.Intent data) {}
    @Override public void onAirbeeConnected() {}
    @Override public void onAirbeeDisconnected() {}
    @Override public void onAirbeeDataInd(int what, int arg1, int arg2) {}
    @Override public boolean onBackKeyPressed() { return false; }
}
