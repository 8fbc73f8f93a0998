package com.zenrarex.android.airbee;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launches() {
        AirbeeActivity a = Robolectric.buildActivity(AirbeeActivity.class).setup().get();
        assertNotNull(a.getWindow().getDecorView());
        System.out.println("APP " + a.getApplication().getClass());
    }
}
