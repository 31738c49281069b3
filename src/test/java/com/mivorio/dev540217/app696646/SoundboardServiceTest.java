/*
 * Checks how SoundboardService reacts to play intents sent through the AudioServiceTest helpers. A
 * second play of the same sound restarts it at zero, while an action string that differs from
 * getPlayAction() changes nothing.
 */
package com.mivorio.dev540217.app696646;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    @Test
    public void playWhilePlayingRestartsTheSound() {
        SoundboardService service = AudioServiceTest.bind(SoundboardService.class, Playlist.RepeatMode.OFF);
        AudioServiceTest.send(service, service.getPlayAction(), 0);
        // Advancing 400 ms gives a non-zero position, so the reset to 0 on the next play is
        // visible.
        AudioServiceTest.idle(400);
        AudioServiceTest.send(service, service.getPlayAction(), 0);
        assertEquals(0, service.getPosition());
        assertEquals("Beep (playing)", service.getNowPlayingText());
    }

    @Test
    public void unknownActionDoesNothing() {
        SoundboardService service = AudioServiceTest.bind(SoundboardService.class, Playlist.RepeatMode.OFF);
        AudioServiceTest.send(service, service.getPlayAction(), 0);
        AudioServiceTest.idle(400);
        // The index 1 would select another sound if the action were handled, so an unchanged state
        // and position show that it was ignored.
        AudioServiceTest.send(service, "com.mivorio.dev540217.app696646.audio.action.PLAY", 1);
        // Joining state and position lets one assertion cover both; 400 is the time advanced at
        // the previous idle.
        assertEquals(AudioService.PlaybackState.Playing + " 400", service.getState() + " " + service.getPosition());
    }
}
