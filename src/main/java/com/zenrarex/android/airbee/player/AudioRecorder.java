/*
 * Records mono 16-bit microphone audio at 8 kHz on a worker thread while started, and turns each
 * 320-sample block into a 0..10 level using AudioPlayer's same dB scale. The level sits in an
 * AtomicInteger shared by the worker and the caller. The listener is called through a Handler post
 * on the thread that created this object. Repeated start() or stop() calls do nothing.
 */
package com.zenrarex.android.airbee.player;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Microphone level for the massage tab. While started, a thread reads 16-bit PCM from the
 * microphone in 40 ms blocks and keeps the level of the newest block until it is read.
 */
public class AudioRecorder {
    public interface OnAudioRecorderListener {
        void onRecorderDidDateCapture();
    }

    private static final int SAMPLE_RATE = 8000;
    /**
     * 8000 / 25 = 320 samples, which is 40 ms.
     */
    private static final int BLOCK = SAMPLE_RATE / 25;

    private final OnAudioRecorderListener mListener;
    private final Handler mHandler = new Handler();
    private AudioRecord mRecord;
    private Thread mThread;
    private final AtomicInteger mRMS = new AtomicInteger(-1);

    public AudioRecorder(OnAudioRecorderListener listener) {
        mListener = listener;
    }

    public void start() {
        if (mRecord == null) {
            // The buffer size is in bytes. BLOCK * 4 is 1280 bytes, which at 2 bytes a sample
            // holds two blocks; it is used when the device minimum is smaller.
            final int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), BLOCK * 4);
            mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            mRecord.startRecording();
            mThread = new Thread(new Reader(mRecord));
            mThread.start();
        }
    }

    public void stop() {
        if (mRecord != null) {
            // stop() ends the reader's loop and unblocks its read
            mRecord.stop();
            try {
                // Waiting for the reader before release() keeps release from running while a read
                // is still in progress.
                mThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
            mRecord.release();
            mRecord = null;
            mThread = null;
            // Reset to -1 so a level from this run is not read after a restart.
            mRMS.set(-1);
        }
    }

    /**
     * Returns the device music level (0..10) of the newest block, or -1 when no block has been
     * read since the last call.
     */
    public int getAudioDataRMS() {
        return mRMS.getAndSet(-1);
    }

    private final Runnable mCaptureNotifier = new Runnable() {
        @Override
        public void run() {
            mListener.onRecorderDidDateCapture();
        }
    };

    private class Reader implements Runnable {
        private final AudioRecord record;

        Reader(AudioRecord r) {
            record = r;
        }

        @Override
        public void run() {
            final short[] buffer = new short[BLOCK];
            // The loop ends once stop() changes the recording state; a read that returns an error
            // or 0 is skipped and retried while recording continues.
            while (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                final int n = record.read(buffer, 0, BLOCK);
                if (n > 0) {
                    long sum = 0;
                    for (int i = 0; i < n; i++) {
                        // A squared short fits an int (at most 2^30); the block sum is kept in a
                        // long.
                        sum += buffer[i] * buffer[i];
                    }
                    // Dividing by 32768, the 16-bit full scale, puts a full-amplitude block near
                    // 1, which is level 10; a block with an RMS of about 328 gives 0.01, -40 dB
                    // and level 2.
                    mRMS.set(AudioPlayer.toLevel(Math.sqrt((double) sum / n) / 32768));
                    // The same Runnable is posted each time; the listener then reads the level
                    // with getAudioDataRMS.
                    mHandler.post(mCaptureNotifier);
                }
            }
        }
    }
}
