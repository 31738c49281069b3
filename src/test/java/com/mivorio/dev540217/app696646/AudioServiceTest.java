/*
 * Checks how the audio service plays a two-track playlist of assets, Beep then Hum. The bind
 * helper creates the service, reaches the instance behind its binder and hands it a playlist with
 * the chosen repeat mode, while ShadowMediaPlayer makes every source last one second. Commands go
 * in through onStartCommand with a track index, and the main looper's clock is advanced by hand so
 * positions and track ends can be tested. The tests compare the sequence of state and now-playing
 * broadcasts, or the state, text and position once a track has ended.
 */
package com.mivorio.dev540217.app696646;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /** Bound as a screen binds it, holding two asset sounds (Beep, Hum); every sound lasts 1 s. */
    static <T extends AudioService> T bind(Class<T> type, Playlist.RepeatMode repeatMode) {
        // MediaInfo(1000, 0): one second long, prepared without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent intent = new Intent("com.mivorio.dev540217.app696646.audio.action.START");
        T service = Robolectric.buildService(type, intent).create().get();
        // The binder holds a reference to the service; the playlist is set through that instance,
        // the same one the test drives.
        AudioService bound = (AudioService) ((ServiceBinder) service.onBind(intent)).serviceRef.get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio218267/playlist_696646_540217_218267", "Sounds");
        expander.repeatMode = repeatMode;
        bound.setPlaylist(expander.addTracks(new String[] {"beep.wav", "hum.wav"}, new String[] {"Beep", "Hum"},
                new String[] {"", ""}, new String[] {"asset", "asset"}).build());
        return service;
    }

    static void send(AudioService service, String action, int index) {
        // Start id 1 for every command; the index extra chooses the track.
        service.onStartCommand(new Intent(action).putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", index), 0, 1);
        // idle(0) runs what is already due without moving the clock.
        idle(0);
    }

    static void idle(int ms) {
        // idleFor advances the main looper's clock, so idle(1000) carries a one-second track to
        // its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The states and now-playing texts broadcast so far. */
    private static List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Only default-category broadcasts count; each gives its state extra if it has one,
            // otherwise its now-playing text, and a broadcast with neither yields null.
            if (i.hasCategory(Intent.CATEGORY_DEFAULT))
                sent.add(i.getStringExtra(i.hasExtra(AudioService.EXTRA_STATE) ? AudioService.EXTRA_STATE : AudioService.EXTRA_NOW_PLAYING_TEXT));
        }
        // Removes every null, not just the first.
        sent.removeAll(Arrays.asList((String) null));
        return sent;
    }

    @Test
    public void playsPausesResumesAndStops() {
        AudioService service = bind(AudioService.class, Playlist.RepeatMode.OFF);
        send(service, service.getPlayAction(), 1);
        // Playing index 1 announces the title Hum before the Preparing and Playing states.
        assertEquals(Arrays.asList("Hum", "Preparing", "Playing"), sent());
        idle(300);
        send(service, service.getPauseAction(), 1);
        send(service, service.getPlayAction(), 1);
        // The 300 ms played before the pause survive the pause and resume.
        assertEquals(300, service.getPosition());
        send(service, service.getStopAction(), 1);
        assertEquals(Arrays.asList("Hum", "Preparing", "Playing", "Paused", "Playing", "Stopped"), sent());
    }

    /** State, now-playing text and position once the track at index has played to its end. */
    private static String afterEnd(Playlist.RepeatMode mode, int index) {
        AudioService service = bind(AudioService.class, mode);
        send(service, service.getPlayAction(), index);
        idle(1000);
        return service.getState() + " " + service.getNowPlayingText() + " " + service.getPosition();
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        // OFF from Beep moves on to Hum at position 0; OFF from Hum, the last track, stops with
        // position -1.
        assertEquals("Playing Hum 0", afterEnd(Playlist.RepeatMode.OFF, 0));
        assertEquals("Stopped Hum -1", afterEnd(Playlist.RepeatMode.OFF, 1));
        // ONE_TRACK restarts Hum, while ALL_TRACKS wraps from the last track back to Beep.
        assertEquals("Playing Hum 0", afterEnd(Playlist.RepeatMode.ONE_TRACK, 1));
        assertEquals("Playing Beep 0", afterEnd(Playlist.RepeatMode.ALL_TRACKS, 1));
    }
}
