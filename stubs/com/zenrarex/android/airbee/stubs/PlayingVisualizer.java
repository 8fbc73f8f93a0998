package com.zenrarex.android.airbee.stubs;

import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric shadow of Visualizer for runs with PhoneMediaLibrary (use it with
 * {@code @Config(shadows = PlayingVisualizer.class)}). Like a phone's, it captures the waveform
 * of its audio session (PhoneMediaLibrary.waveform) and, while enabled, hands it to the capture
 * listener at the capture rate on the creating thread's looper. Capture sizes and the maximum
 * rate are a phone's usual ones.
 */
@Implements(Visualizer.class)
public class PlayingVisualizer extends ShadowVisualizer {
    @RealObject private Visualizer visualizer;
    private Handler handler;
    private int rate;

    private final Runnable capture = new Runnable() {
        @Override
        public void run() {
            triggerDataCapture();
            // The rate is in millihertz, so 10000 gives a capture every 100 ms. These are delays
            // on the looper's clock, so captures come only as that looper runs.
            handler.postDelayed(this, 1000000L / rate);
        }
    };

    @Implementation
    protected void __constructor__(final int audioSession) {
        handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        setSource(new VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                return PhoneMediaLibrary.waveform(audioSession, waveform);
            }
        });
        Shadow.invokeConstructor(Visualizer.class, visualizer, ClassParameter.from(int.class, audioSession));
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[] { 128, 1024 };
    }

    @Implementation
    @Override
    protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate,
            boolean waveform, boolean fft) {
        this.rate = rate;
        return super.setDataCaptureListener(listener, rate, waveform, fft);
    }

    @Implementation
    @Override
    protected int native_setEnabled(boolean enabled) {
        handler.removeCallbacks(capture);
        if (enabled) handler.postDelayed(capture, 1000000L / rate);
        return super.native_setEnabled(enabled);
    }

    @Implementation
    @Override
    protected void native_release() {
        handler.removeCallbacks(capture);
        super.native_release();
    }
}
