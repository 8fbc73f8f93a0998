package com.zenrarex.android.airbee.player;

// SKELETON: to be filled
public class AudioRecorder {
    public interface OnAudioRecorderListener {
        void onRecorderDidDateCapture();
    }

    public AudioRecorder(OnAudioRecorderListener listener) {}
    public void start() {}
    public void stop() {}
    public int getAudioDataRMS() { return -1; }
}
