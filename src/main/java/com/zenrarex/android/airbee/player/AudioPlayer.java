package com.zenrarex.android.airbee.player;

import android.app.Activity;

// SKELETON: to be filled
public class AudioPlayer {
    public interface OnAudioPlayerListener {
        void onPlayerServiceConnected();
        void onPlayerServiceDisconnected();
        void onPlayerDidPlayingItemChange();
        void onPlayerDidFinishPlaying();
        void onPlayerDidInterrupt();
        void onPlayerDidDateCapture();
    }

    public AudioPlayer(Activity activity) {}
    public void setOnAudioPlayerListener(OnAudioPlayerListener listener) {}
    public boolean isPlaying() { return false; }
    public void play() {}
    public void pause() {}
    public void stop() {}
    public void backward() {}
    public void forward() {}
    public void setMusicItem() {}
    public String getTrackName() { return null; }
    public void linkAudioData(boolean link) {}
    public int getAudioDataRMS() { return -1; }
}
