/*
 * Info screen activity that sets its layout and sends both the title bar Back button and the Back
 * key through onBackPressed, so every way out plays the same closing animation.
 */
package com.zenrarex.android.airbee;

import android.os.Bundle;
import android.view.View;

/**
 * Shows how to do the Kegel exercise. It is a base activity, so the password timer runs here too.
 * The title bar Back button and the Back key close it.
 */
public class AirbeeInfoActivity extends AirbeeBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.airbee_info_activity);

        findViewById(R.id.title_prev_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling onBackPressed rather than finish means this button also gets the
                // slide-down exit transition.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // It came in with slide_bottom_to_top, so it leaves the same way back.
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_top_to_bottom);
    }
}
