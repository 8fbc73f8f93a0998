package com.zenrarex.android.airbee;

import android.widget.ListView;

import java.util.ArrayList;

// SKELETON: to be filled
public class AirbeeChooseDevice extends ListView {
    public AirbeeChooseDevice(AirbeeCheckActivity context, ArrayList<String> addresses) {
        super(context);
    }
}
