/*
 * Drives the app screen by screen. start() installs the device and builds the launcher activity,
 * then loops: it advances the main looper, takes the intent the current activity started, and
 * builds that intent's class with the same intent. show() handles every built activity: it numbers
 * it through the mScreen counter, draws its decor view into a PNG and walks the view tree to print
 * texts. The loop stops at the first pass in which nothing new was started, or after MAX_SCREENS
 * passes.
 */
package com.zenrarex.android.airbee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrarex.android.airbee.stubs.AirbeeDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (mvn -Pstart test), not a test: runs the app in Robolectric from AirbeeActivity, the
 * class a phone's launcher starts, with Bluetooth on and the stand-in Airbee device in range. It
 * moves the clock past the splash and follows each activity the app starts; for each screen it
 * writes target/screens/NN-Name.png and prints the screen's visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-hdpi")
public class AirbeeStart {
    /**
     * Caps the follow loop, so an app that keeps starting activities still ends the run after ten
     * further screens.
     */
    private static final int MAX_SCREENS = 10;
    /**
     * Screen counter shared by all show() calls; it is pre-incremented, so the first file name
     * starts with 01.
     */
    private int mScreen = 0;

    @Test
    public void start() throws Exception {
        // The device with this address is put in range before the activity is built, so whatever
        // the launch does on creation already finds it.
        AirbeeDevice.install("00:11:22:33:44:01");
        Activity activity = Robolectric.buildActivity(AirbeeActivity.class).setup().get();
        show(activity);
        for (int i = 0; i < MAX_SCREENS; i++) {
            // Each pass moves the main looper clock on by 2.5 s, so delayed posts such as the
            // splash timer have run before the started intent is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Only the most recently built activity is polled, so a screen started by an earlier
            // one would not be followed.
            if (next == null) break;
            // The intent names its target only by class name, so the class is resolved
            // reflectively for buildActivity; asSubclass throws at once if that class is not an
            // Activity.
            Class<? extends Activity> type =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
            // A shorter idle lets the new screen's posted work and layout finish before it is
            // drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            show(activity);
        }
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        String name = String.format("%02d-%s", ++mScreen, activity.getClass().getSimpleName());
        File dir = new File("target/screens");
        dir.mkdirs();
        // The bitmap takes the decor view's laid-out size; the configured w360dp-h640dp hdpi
        // qualifiers scale by 1.5, giving a 540 by 960 pixel screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen " + name + " (target/screens/" + name + ".png)");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A view that is not shown hides its whole subtree, so returning here skips every
        // descendant; texts print in depth-first order.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println("   " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
