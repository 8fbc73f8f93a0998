package com.zenrarex.android.airbee.player.picker;

import com.zenrarex.android.airbee.AirbeeBaseActivity;

// SKELETON: to be filled
public class MusicPickerActivity extends AirbeeBaseActivity {
}
