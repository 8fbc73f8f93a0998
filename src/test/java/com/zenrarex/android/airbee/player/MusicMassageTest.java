/*
 * Drives the massage tab's music feature end to end against a stubbed device, media library and
 * microphone. Each test connects, opens the tab and picks tracks through the real picker activity,
 * then reads the frames the device received. Frame byte 2 holds the command and byte 3 the music
 * level. The tests check that play, pause, microphone, focus loss, the end of the list and closing
 * the tab each start or stop the level feed. The last test drives MusicPlaybackService directly to
 * cover a missing media row and a player that reports the media server died.
 */
package com.zenrarex.android.airbee.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrarex.android.airbee.AirbeePreference;
import com.zenrarex.android.airbee.AirbeeTabActivity;
import com.zenrarex.android.airbee.R;
import com.zenrarex.android.airbee.bt.BluetoothService;
import com.zenrarex.android.airbee.massage.MassageTabFragment;
import com.zenrarex.android.airbee.player.picker.MusicPickerActivity;
import com.zenrarex.android.airbee.stubs.AirbeeDevice;
import com.zenrarex.android.airbee.stubs.PhoneMediaLibrary;
import com.zenrarex.android.airbee.stubs.PhoneMicrophone;
import com.zenrarex.android.airbee.stubs.PlayingVisualizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 10: music picked and played from the massage tab, or the microphone, drives the device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp", shadows = PlayingVisualizer.class)
public class MusicMassageTest {
    /**
     * Only the tests compare against this address: the device stub is installed at it and the
     * stored preference points to it, so the tab connects to the stub.
     */
    private static final String ADDRESS = "00:11:22:33:44:01";
    /**
     * Command bytes compared against frame byte 2 and against the device's command list.
     */
    private static final int MUSIC_START = 0x12;
    private static final int MUSIC_END = 0x13;
    private static final int MUSIC_VIB = 0x14;

    private AirbeeDevice device;
    private ActivityController<AirbeeTabActivity> tab;

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View view(int id) {
        return tab.get().findViewById(id);
    }

    private String title() {
        return ((TextView) view(R.id.music_title)).getText().toString();
    }

    /** Music levels the device received from frame index from on. */
    private List<Integer> levels(int from) {
        List<Integer> levels = new ArrayList<Integer>();
        List<byte[]> frames = device.received();
        for (int i = from; i < frames.size(); i++) {
            // Keeps only the music-level frames; start and end frames share the list and are
            // skipped.
            if ((frames.get(i)[2] & 0xff) == MUSIC_VIB) levels.add((int) frames.get(i)[3]);
        }
        return levels;
    }

    @Before
    public void connectAndOpenTheMassageTab() {
        // the loudness of each second of a track, as peak amplitudes of 8-bit samples
        PhoneMediaLibrary library = PhoneMediaLibrary.install();
        // Night Drive lasts 4000 ms with peaks 120 and 20; the other two tracks last 60 s, which
        // is long enough that neither ends while a test runs.
        library.addTrack("Night Drive", "Kilo", 4000, 120, 20);
        library.addTrack("Blue Hour", "Lima", 60000, 90, 30);
        library.addTrack("Morning Tide", "Mike", 60000, 60);
        PhoneMicrophone.install();
        device = AirbeeDevice.install(ADDRESS);
        // The stored address is what the tab connects to at setup, so it must be written before
        // the activity is built.
        AirbeePreference.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(AirbeePreference.KEY_PREF_AIRBEE_ADDR, ADDRESS).commit();
        tab = Robolectric.buildActivity(AirbeeTabActivity.class).setup();
        // Waits until the service reports the connection, then idles 3 s so the connection's
        // start-up traffic is over before the tab is switched and frames are counted.
        AirbeeDevice.idleUntil(BluetoothService::isAirbeeConnected);
        idle(3000);
        view(R.id.menuitem_3).performClick();
        idle(100);
    }

    /** Music button, check the rows, OK, back on the tab; returns the picker's result code. */
    private int pickMusic(int... rows) {
        view(R.id.massage_music_button).performClick();
        // The button opens the picker through an intent that Robolectric records but does not run,
        // so the test builds that activity itself from the intent.
        Intent pick = shadowOf(tab.get()).getNextStartedActivity();
        assertEquals(MusicPickerActivity.class.getName(), pick.getComponent().getClassName());
        // Pauses and stops the tab as the system would while the picker covers it; the tab is
        // restarted after the result arrives.
        tab.pause().stop();
        ActivityController<MusicPickerActivity> screen = Robolectric.buildActivity(MusicPickerActivity.class, pick).setup();
        MusicPickerActivity picker = screen.get();
        ListView list = (ListView) picker.findViewById(R.id.track_list);
        assertEquals(3, list.getCount());
        // Clicks rows in the order given, so the order of the arguments is the order of the
        // clicks.
        for (int row : rows) list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        picker.findViewById(R.id.title_ok_button).performClick();
        assertTrue(picker.isFinishing());
        screen.pause();
        // Delivers the picker's result code and data to the tab, which resumes afterwards and
        // reads the picked list.
        shadowOf(tab.get()).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        tab.restart().start().resume();
        screen.stop().destroy();
        idle(1000);
        // RESULT_CANCELED when no row was checked and RESULT_OK otherwise, as
        // lostFocusAndTheEndOfTheListStopTheFeed shows.
        return shadowOf(picker).getResultCode();
    }

    @Test
    public void pickedMusicPlaysAndItsLevelDrivesTheDevice() {
        // the list is sorted by title; the pick keeps the list's order
        pickMusic(2, 0);
        assertEquals(View.VISIBLE, view(R.id.music_controller_panel).getVisibility());
        assertEquals("Blue Hour", title());

        // Marks where this test's frames begin, so frames sent during setup and picking are not
        // counted.
        int start = device.received().size();
        view(R.id.music_ctrl_play).performClick();
        AirbeeDevice.idleUntil(() -> levels(start).size() >= 3);
        // The first frame after play is the start command; the level frames follow it.
        assertEquals(MUSIC_START, (int) device.commands().get(start));
        // 90 and 30 of 128 alternate each second: 5 dB a level, 50 dB under full scale is 0
        assertEquals(List.of(9, 7, 9), levels(start).subList(0, 3));
        NotificationManager notes = (NotificationManager)
                tab.get().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Blue Hour", shadowOf(notes).getAllNotifications().get(0)
                .extras.getString("android.title"));

        // Forward moves to the next picked track and backward returns to the one before; 100 ms is
        // enough for the title to change.
        view(R.id.music_ctrl_forward).performClick();
        idle(100);
        assertEquals("Night Drive", title());
        view(R.id.music_ctrl_backward).performClick();
        idle(100);
        assertEquals("Blue Hour", title());

        // A second click on play pauses playback, and the pause must send the end command last.
        view(R.id.music_ctrl_play).performClick();
        idle(100);
        int paused = device.received().size();
        assertEquals(MUSIC_END, (int) device.commands().get(paused - 1));
        idle(1500);
        // No level frame arrives in 1.5 s after the pause, so the feed has stopped.
        assertTrue(levels(paused).isEmpty());
        // The playback notification is gone once playback pauses.
        assertTrue(shadowOf(notes).getAllNotifications().isEmpty());
    }

    @Test
    public void microphoneLevelDrivesTheDevice() {
        pickMusic(0);
        // Worked: 20·log10(3000/32768) ≈ -20.8 dB, (50 - 20.8) / 5 ≈ 5.8, giving 5;
        // 20·log10(30000/32768) ≈ -0.8 dB, giving 9.
        PhoneMicrophone.setLevel(3000);
        int start = device.received().size();
        view(R.id.music_ctrl_mic).performClick();
        // The button's selected state shows that the microphone feed is on.
        assertTrue(view(R.id.music_ctrl_mic).isSelected());
        AirbeeDevice.idleUntil(() -> levels(start).contains(5));
        assertEquals(MUSIC_START, (int) device.commands().get(start));
        // 3000 of 32768 is 5, 30000 is 9
        PhoneMicrophone.setLevel(30000);
        AirbeeDevice.idleUntil(() -> levels(start).contains(9));
        // Each level is sent once while the input holds steady, so the list is exactly 5 and then
        // 9, with no repeats.
        assertEquals(List.of(5, 9), levels(start));

        view(R.id.music_ctrl_mic).performClick();
        idle(100);
        int closed = device.received().size();
        assertEquals(MUSIC_END, (int) device.commands().get(closed - 1));
        PhoneMicrophone.setLevel(3000);
        idle(500);
        // After the microphone is turned off no frame of any kind arrives, even though the input
        // level changes.
        assertEquals(closed, device.received().size());
        assertFalse(view(R.id.music_ctrl_mic).isSelected());
    }

    @Test
    public void lostFocusAndTheEndOfTheListStopTheFeed() {
        // OK with nothing checked is no pick
        assertEquals(Activity.RESULT_CANCELED, pickMusic());
        // Rows 1 and 2 are Morning Tide and Night Drive, so Morning Tide is shown first and Night
        // Drive is the last track in the list.
        assertEquals(Activity.RESULT_OK, pickMusic(1, 2));
        assertEquals("Morning Tide", title());
        NotificationManager notes = (NotificationManager)
                tab.get().getSystemService(Context.NOTIFICATION_SERVICE);

        // another app takes the audio focus for a while: the player pauses itself, the feed stops
        int start = device.received().size();
        view(R.id.music_ctrl_play).performClick();
        AirbeeDevice.idleUntil(() -> !levels(start).isEmpty());
        AudioManager audio = (AudioManager) tab.get().getSystemService(Context.AUDIO_SERVICE);
        // Calls the listener of the player's most recent focus request, as the system would when
        // another app takes focus for a while.
        shadowOf(audio).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle(100);
        int lost = device.received().size();
        assertEquals(MUSIC_END, (int) device.commands().get(lost - 1));
        assertTrue(shadowOf(notes).getAllNotifications().isEmpty());
        idle(1500);
        assertTrue(levels(lost).isEmpty());

        // the last track plays to its end: playback and the feed stop
        view(R.id.music_ctrl_play).performClick();
        view(R.id.music_ctrl_forward).performClick();
        AirbeeDevice.idleUntil(() -> "Night Drive".equals(title()) && !levels(lost).isEmpty());
        // 4 s covers the rest of Night Drive, so playback reaches the end of the list and stops by
        // itself.
        idle(4000);
        int ended = device.received().size();
        assertEquals(MUSIC_END, (int) device.commands().get(ended - 1));
        idle(1500);
        assertTrue(levels(ended).isEmpty());
        assertTrue(shadowOf(notes).getAllNotifications().isEmpty());
    }

    @Test
    public void closingTheTabWhileMusicPlaysEndsTheFeed() {
        pickMusic(0);
        int start = device.received().size();
        view(R.id.music_ctrl_play).performClick();
        AirbeeDevice.idleUntil(() -> !levels(start).isEmpty());
        // Destroying the tab while music plays must remove the level poller from the main looper's
        // queue.
        tab.pause().stop().destroy();
        idle(1000);
        // nothing polls the music's level any more
        Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        // Walks the main looper's queued messages through their private fields, because the public
        // API cannot list them.
        for (; m != null; m = ReflectionHelpers.getField(m, "next")) {
            assertFalse(m.getCallback() instanceof MassageTabFragment.AudioDataTransmitRunnable);
        }
    }

    @Test
    public void playbackSkipsATrackWithNoMediaRowAndOutlivesTheMediaServer() {
        // rows 1 and 2 are Night Drive (4 s) and Blue Hour; row 9 is gone, as when its file is deleted
        MusicPlaybackService service = Robolectric.setupService(MusicPlaybackService.class);
        service.setMusicItems(new long[] {1, 9, 2});
        service.play();
        // 4.5 s passes the 4-second Night Drive; the missing id 9 is skipped, so Blue Hour plays
        // next.
        idle(4500);
        assertTrue(service.isPlaying());
        assertEquals("Blue Hour", service.getTrackName());

        // the media server dies: play, stop and destroy go on with a new player (a released one
        // throws, as on a phone)
        ShadowMediaPlayer player = shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "mMediaPlayer"));
        // From here on, calls on a released player throw, so the service must create a new player
        // instead of reusing the old one.
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Reports that the media server died; the service must stop playing and still accept play,
        // stop and destroy afterwards.
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertFalse(service.isPlaying());
        service.play();
        assertTrue(service.isPlaying());
        service.stop();
        service.onDestroy();
    }
}
