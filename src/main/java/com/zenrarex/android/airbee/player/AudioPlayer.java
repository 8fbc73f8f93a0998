/*
 * Wraps a bound MusicPlaybackService. Transport calls do nothing until onServiceConnected sets
 * mService, and a track list set too early is remembered by a flag and sent at that point. Service
 * messages reach mCallbackHandler and become listener calls. The Visualizer's waveform callback
 * reduces each capture to a 0..10 level, which stays in mRMS until getAudioDataRMS reads it. The
 * listener is called without a null check, so it must be set before the service connects or
 * capture starts.
 */
package com.zenrarex.android.airbee.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.zenrarex.android.airbee.player.picker.MusicPickerActivity;

/**
 * Client of MusicPlaybackService for the massage tab. It binds the service with the application
 * context (nothing unbinds), hands it the picker's tracks, turns the service's messages into
 * listener callbacks and measures the level of what plays with a Visualizer on its session.
 */
public class AudioPlayer {
    /**
     * onPlayerDidDateCapture fires once per Visualizer waveform capture, after the new level has
     * been stored.
     */
    public interface OnAudioPlayerListener {
        void onPlayerServiceConnected();
        void onPlayerServiceDisconnected();
        void onPlayerDidPlayingItemChange();
        void onPlayerDidFinishPlaying();
        void onPlayerDidInterrupt();
        void onPlayerDidDateCapture();
    }

    private final Context mContext;
    private OnAudioPlayerListener mListener;
    private MusicPlaybackService mService;
    // setMusicItem() came before the service was bound
    private boolean mMusicItemPending;
    private Visualizer mVisualizer;
    // level of the last capture, -1 once read
    private int mRMS = -1;

    public AudioPlayer(Activity activity) {
        // Binding with the application context keeps the service bound when the activity that
        // created this player goes away.
        mContext = activity.getApplicationContext();
        mContext.bindService(new Intent(mContext, MusicPlaybackService.class), mConnection,
                Context.BIND_AUTO_CREATE);
    }

    public void setOnAudioPlayerListener(OnAudioPlayerListener listener) {
        mListener = listener;
    }

    public boolean isPlaying() {
        return mService != null && mService.isPlaying();
    }

    public void play() {
        if (mService != null) mService.play();
    }

    public void pause() {
        if (mService != null) mService.pause();
    }

    public void stop() {
        if (mService != null) mService.stop();
    }

    public void backward() {
        if (mService != null) mService.prev();
    }

    public void forward() {
        if (mService != null) mService.next(true);
    }

    /**
     * Hands the tracks last picked in MusicPickerActivity to the service, once it is bound.
     */
    public void setMusicItem() {
        // Reads the picker's static list when the call runs, so the service gets the newest pick,
        // or null before any pick.
        if (mService != null) {
            mService.setMusicItems(MusicPickerActivity.getPickedItems());
        } else {
            mMusicItemPending = true;
        }
    }

    public String getTrackName() {
        return mService != null ? mService.getTrackName() : null;
    }

    /**
     * Starts or stops capturing the waveform of the service's audio session.
     */
    public void linkAudioData(boolean link) {
        if (link) {
            if (mVisualizer == null) {
                // Needs the service bound, because its audio session id is read here; calling this
                // again with true keeps the Visualizer already running.
                mVisualizer = new Visualizer(mService.getAudioSessionId());
                // The smallest capture size the device allows, so each level is computed over few
                // samples.
                mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
                // Captures at the maximum rate, waveform only, with FFT capture off.
                mVisualizer.setDataCaptureListener(mCaptureListener, Visualizer.getMaxCaptureRate(),
                        true, false);
                mVisualizer.setEnabled(true);
            }
        } else if (mVisualizer != null) {
            mVisualizer.release();
            mVisualizer = null;
        }
        // Cleared on both link and unlink, so a level from before the switch is never read after
        // it.
        mRMS = -1;
    }

    /**
     * Returns the device music level (0..10) of the newest capture, or -1 when there has been no
     * capture since the last call.
     */
    public int getAudioDataRMS() {
        // Read-and-clear, so each capture level is returned to a caller only once.
        final int rms = mRMS;
        mRMS = -1;
        return rms;
    }

    /**
     * Maps an RMS relative to full scale (0..1) to the device music level 0..10: 5 dB a step,
     * 50 dB below full scale and quieter is 0.
     */
    static int toLevel(double rms) {
        // Examples: rms 1 gives 0 dB and level (0 + 50) / 5 = 10; rms 0.1 gives -20 dB and level
        // 6; rms 0.01 gives -40 dB and level 2. rms 0 gives negative infinity, which Math.round
        // turns into Long.MIN_VALUE, clamped to 0; rms above 1 clamps to 10.
        final double db = 20 * Math.log10(rms);
        return (int) Math.max(0, Math.min(10, Math.round((db + 50) / 5)));
    }

    private final Visualizer.OnDataCaptureListener mCaptureListener = new Visualizer.OnDataCaptureListener() {
        @Override
        public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
            // 8-bit unsigned samples centred on 128
            long sum = 0;
            for (byte b : waveform) {
                // Full scale is 128. Silence, with every byte at 128, gives rms 0 and level 0; a
                // square wave alternating 0 and 255 gives about 0.996, about -0.03 dB, and level
                // 10.
                final int s = (b & 0xff) - 128;
                sum += s * s;
            }
            mRMS = toLevel(Math.sqrt((double) sum / waveform.length) / 128);
            mListener.onPlayerDidDateCapture();
        }

        @Override
        public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
        }
    };

    private final Handler mCallbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MusicPlaybackService.TRACK_ENDED:
                mListener.onPlayerDidFinishPlaying();
                break;
            case MusicPlaybackService.TRACK_CHANGED:
                mListener.onPlayerDidPlayingItemChange();
                break;
            case MusicPlaybackService.FOCUSCHANGE:
                // The service only forwards the change, so the pause is done here.
                if ((msg.arg1 == AudioManager.AUDIOFOCUS_LOSS
                        || msg.arg1 == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) && isPlaying()) {
                    pause();
                    mListener.onPlayerDidInterrupt();
                }
                break;
            }
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((MusicPlaybackService.LocalBinder) binder).getService();
            mService.setCallbackHandler(mCallbackHandler);
            // The flag is cleared first, so setMusicItem, now seeing mService set, sends the list
            // instead of setting the flag again.
            if (mMusicItemPending) {
                mMusicItemPending = false;
                setMusicItem();
            }
            mListener.onPlayerServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this, transport calls are ignored again until a later onServiceConnected sets
            // mService.
            mService = null;
            mListener.onPlayerServiceDisconnected();
        }
    };
}
