package com.zenrarex.android.airbee;

// SKELETON: to be filled
public class AirbeeInfoActivity extends AirbeeBaseActivity {
}
