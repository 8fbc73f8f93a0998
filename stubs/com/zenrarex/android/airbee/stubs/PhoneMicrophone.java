package com.zenrarex.android.airbee.stubs;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for the phone's microphone, for tests and the start runner. Robolectric's AudioRecord
 * reads get a tone of whole periods whose amplitude (0..32767) the run sets, and each read takes
 * as long as its samples last at the recording's rate, as a microphone's blocking read does.
 */
public class PhoneMicrophone {
    private static volatile int sAmplitude;

    public static void install() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // This sleeps even when blocking is false, where AudioRecord returns at once.
                    // 1600 samples at 16000 Hz take 100 ms.
                    Thread.sleep(size * 1000L / record.getSampleRate());
                } catch (InterruptedException e) {
                    return 0;
                }
                final int amplitude = sAmplitude;
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * i / 16));
                }
                return size;
            }
        });
    }

    /** Sets how loud the room is, as the peak amplitude of 16-bit samples. */
    public static void setLevel(int amplitude) {
        sAmplitude = amplitude;
    }
}
