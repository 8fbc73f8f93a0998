package com.zenrarex.android.airbee;


import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * Stand-in host set-up, not part of the app: Robolectric uses this subclass of the app's
 * application in tests and the start (it looks for "Test" + the application's class name). Its
 * MediaPlayer plays nothing, so each sound in res/raw is given its length in time, read from the
 * file (8 kHz, 8-bit mono WAV), so SoundManager's players prepare, play and complete.
 */
public class TestAirbeeApplication extends AirbeeApplication {
    private static final int WAV_HEADER = 44;
    private static final int WAV_BYTES_PER_SECOND = 8000;

    @Override
    public void onCreate() {
        super.onCreate();
        for (Field field : R.raw.class.getFields()) {
            try {
                int id = field.getInt(null);
                InputStream in = getResources().openRawResource(id);
                int duration = (in.readAllBytes().length - WAV_HEADER) * 1000 / WAV_BYTES_PER_SECOND;
                in.close();
                // Preparation delay 0 means prepare completes at once, unlike a real player. An
                // 8044-byte file gives (8044 − 44) * 1000 / 8000 = 1000 ms.
                ShadowMediaPlayer.addMediaInfo(
                        DataSource.toDataSource("android.resource://" + getPackageName() + "/" + id),
                        new ShadowMediaPlayer.MediaInfo(duration, 0));
            } catch (Exception e) {
                throw new IllegalStateException(field.getName(), e);
            }
        }
    }
}
