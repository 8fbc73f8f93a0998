package com.zenrarex.android.airbee.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import com.zenrarex.android.airbee.player.MusicPlaybackService;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the phone's media library, for tests and the start runner. It is the "media"
 * ContentProvider, holding MediaStore audio rows in an in-memory SQLite table named audio, so the
 * picker and MusicPlaybackService query it as on a phone. Each track added also gets Robolectric
 * ShadowMediaPlayer media info for its content URI (its duration) and a loudness envelope, from
 * which waveform() gives what a MediaPlayer on an audio session is playing at that moment
 * (read by PlayingVisualizer). install() also hosts MusicPlaybackService for bindService(), as
 * the system would.
 */
public class PhoneMediaLibrary extends ContentProvider {
    private static PhoneMediaLibrary sLibrary;

    private SQLiteDatabase mDb;
    // Track per content URI, and its peak amplitude (0..127) for each second of playback
    private final Map<DataSource, Long> mTracks = new HashMap<>();
    private final Map<Long, int[]> mLoudness = new HashMap<>();
    // Every MediaPlayer made during the run, by audio session
    private final Map<Integer, MediaPlayer> mPlayers = new HashMap<>();

    /**
     * Registers an empty library and the playback service; add tracks with addTrack().
     */
    public static PhoneMediaLibrary install() {
        sLibrary = Robolectric.setupContentProvider(PhoneMediaLibrary.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                sLibrary.mPlayers.put(player.getAudioSessionId(), player));
        final Application app = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(app, MusicPlaybackService.class);
        final MusicPlaybackService service = Robolectric.setupService(MusicPlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, MusicPlaybackService.class), service.onBind(intent));
        return sLibrary;
    }

    /**
     * Adds a music track and returns its MediaStore audio id.
     */
    public long addTrack(String title, String artist, int durationMs, int... loudnessPerSecond) {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        values.put(MediaStore.Audio.Media.DATA, "/sdcard/Music/" + title + ".mp3");
        final long id = mDb.insert("audio", null, values);
        final Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        final DataSource source = DataSource.toDataSource(getContext(), uri);
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        mTracks.put(source, id);
        mLoudness.put(id, loudnessPerSecond);
        return id;
    }

    /**
     * Fills one capture of 8-bit unsigned samples (silence is 128) with what the player of the
     * session plays now: a tone of whole periods at the track's loudness for the current second.
     */
    public static int waveform(int session, byte[] out) {
        int amplitude = 0;
        final MediaPlayer player = sLibrary.mPlayers.get(session);
        if (player != null && player.isPlaying()) {
            final Long id = sLibrary.mTracks.get(shadowOf(player).getDataSource());
            if (id != null) {
                final int[] loudness = sLibrary.mLoudness.get(id);
                amplitude = loudness[player.getCurrentPosition() / 1000 % loudness.length];
            }
        }
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (128 + Math.round(amplitude * Math.sin(2 * Math.PI * i / 16)));
        }
        return 0;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        // Only these six columns exist. A projection naming any other MediaStore column, such as
        // ALBUM, makes query() throw, where MediaStore's provider would serve it.
        mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                + " artist TEXT, duration INTEGER, is_music INTEGER, _data TEXT)");
        return true;
    }

    /** Queries the audio table; the picker and the service only ask for all audio. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The uri is not looked at, so a single track's URI still queries every row of the one
        // audio table, unlike MediaStore.
        return mDb.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // MediaStore's provider gives a MIME type here; this one gives null for every URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes through the resolver are refused, unlike MediaStore's provider; tracks go in only
        // through addTrack().
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
