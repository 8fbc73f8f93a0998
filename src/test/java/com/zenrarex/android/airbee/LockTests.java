/*
 * Static helpers the lock tests share: installing the Bluetooth setup, writing preferences,
 * advancing the main looper, and finding and answering the password screen. The intent
 * passwordAsked returns can be built into the activity that enter then fills in and confirms.
 */
package com.zenrarex.android.airbee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.zenrarex.android.airbee.stubs.AirbeeDevice;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the launch, password and settings tests. */
public class LockTests {
    /** Bluetooth on with no Airbee in range, and AirbeeBTService bindable for the screens. */
    public static void bindBTService() {
        AirbeeDevice.install();
    }

    public static void store(String key, String value) {
        // commit writes synchronously, so the value is in place before the caller builds the next
        // activity.
        AirbeePreference.getSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString(key, value).commit();
    }

    public static void idle(long ms) {
        // Runs everything posted to the main looper within the given span and advances its clock
        // by that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next screen the activity started for the password, or null when it started none. */
    public static Intent passwordAsked(Activity activity) {
        Intent intent;
        // Each poll removes one intent from the activity's started queue, so intents for other
        // screens read before the password one are gone for later callers.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null
                    && AirbeePasswordActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Types the text and presses the OK button. */
    public static void enter(Activity password, String text) {
        ((EditText) password.findViewById(R.id.airbee_password_edit)).setText(text);
        // performClick runs the click listener directly on this thread, so its effects are in
        // place when enter returns, except for work it posts to the looper.
        password.findViewById(R.id.airbee_password_ok_button).performClick();
    }
}
