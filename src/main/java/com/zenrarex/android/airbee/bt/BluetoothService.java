package com.zenrarex.android.airbee.bt;

import android.content.Context;
import android.os.Handler;

// SKELETON: to be filled
public class BluetoothService {
    public static BluetoothService getInstance(Context context) { return null; }
    public static boolean isBTEnabled() { return false; }
    public static boolean isAirbeeConnected() { return false; }
    public void initInstance(Context context) {}
    public void setDeviceName(String name) {}
    public void start(Handler handler) {}
    public void stop() {}
    public boolean isConnected() { return false; }
    public boolean isConnecting() { return false; }
    public void setAddress(String address) {}
    public void startConnect() {}
    public void resetAddress() {}
    public void startDiscovery() {}
    public void cancelDiscovery() {}
    public void cancelConnecting() {}
    public void disconnect() {}
    public void write(byte[] data) {}
    public String getDeviceAddress() { return null; }
}
