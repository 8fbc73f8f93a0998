/*
 * Builds the device chooser view. It inflates its layout into this frame and backs the list with
 * an ArrayAdapter over the given addresses. A click listener set later is handed straight to that
 * list, so the position it reports indexes the same addresses list.
 */
package com.zenrarex.android.airbee;

import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The device chooser's content: one row per found address, in the list's order, so the position a
 * click reports indexes that list.
 */
public class AirbeeChooseDevice extends FrameLayout {
    private ListView mDevices;

    public AirbeeChooseDevice(AirbeeCheckActivity context, ArrayList<String> addresses) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.choose_device, this);
        mDevices = (ListView) findViewById(R.id.devices);
        mDevices.setAdapter(new ArrayAdapter<String>(context, R.layout.choose_device_item,
                R.id.device_address, addresses));
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mDevices.setOnItemClickListener(listener);
    }
}
