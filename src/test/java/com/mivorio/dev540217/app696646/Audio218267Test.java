/*
 * Robolectric tests of the Audio218267 screen, which ScreenTestSupport opens from the launcher
 * before each test. openScreen also reads the screen's title array, so tests can compare rows,
 * dialogs and shared text with the resources. Tests tap rows, click mode indicators and pick
 * context-menu or options items. They then check the bound AudioService, shared preferences,
 * broadcasts, bound connections and started activities. settle is called after steps whose effects
 * come later.
 */
package com.mivorio.dev540217.app696646;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio218267Test {
	private ScreenTestSupport support;
	private Audio218267 screen;
	private String[] titles;

	@Before
	public void openScreen() {
		support = new ScreenTestSupport();
		screen = support.openFromLauncher(Audio218267.class);
		titles = screen.getResources().getStringArray(R.array.Audio218267_track_titles);
	}

	@Test
	public void launcherOpensTheScreenWithItsTracksThroughTheManager() {
		// One row per title entry, and row 1 shows the second title.
		assertEquals(titles.length, ScreenTestSupport.list(screen).getAdapter().getItemCount());
		assertEquals(titles[1], ScreenTestSupport.rowText(screen, 1));
		// Its section is expandable: the manager expanded the arrays and saved the file.
		assertEquals(PlaylistStatus.SAVED, Audio218267_PlaylistManager.readStatus(screen));
	}

	@Test
	public void tappingARowPlaysThatTrack() {
		support.tapRow(screen, 1);
		// The tapped track plays, and the pause button replaces the play button.
		assertEquals(AudioService.PlaybackState.Playing, support.audioService.getState());
		assertEquals(titles[1], support.audioService.getCurrentItem().title);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void indicatorsCycleTheModesAndKeepThem() {
		// One shuffle click from the default gives SHUFFLE; two repeat clicks give ALL_TRACKS, and
		// a third wraps to OFF.
		screen.findViewById(R.id.indicator_shuffle).performClick();
		screen.findViewById(R.id.indicator_repeat).performClick();
		screen.findViewById(R.id.indicator_repeat).performClick();
		// The modes are kept by enum name in the preferences file named after AudioActivity.
		android.content.SharedPreferences preferences = screen.getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", 0);
		assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("OFF", preferences.getString("REPEAT_MODE", null));
	}

	@Test
	public void infoItemShowsTheTrackInfoDialog() {
		// Context item 6 on row 0 opens the dialog with that track's title and description from
		// the arrays.
		support.pickContextItem(screen, 0, 6);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(titles[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		String description = screen.getResources().getStringArray(R.array.Audio218267_track_descriptions)[0];
		assertEquals(description, ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void aScreenStoppedAfterTheServiceLeftReleasesItsBinding() {
		// Connections bound before the second screen are recorded, so that removeAll leaves only
		// that screen's own binding; there must be exactly one.
		List<ServiceConnection> earlier = new ArrayList<>(shadowOf(support.app).getBoundServiceConnections());
		ActivityController<Audio218267> controller = Robolectric.buildActivity(Audio218267.class).setup();
		support.settle();
		List<ServiceConnection> own = new ArrayList<>(shadowOf(support.app).getBoundServiceConnections());
		own.removeAll(earlier);
		assertEquals(1, own.size());
		// The service leaving is simulated directly; stopping the screen afterwards must still
		// unbind that same connection.
		own.get(0).onServiceDisconnected(null);
		controller.stop();
		assertTrue(shadowOf(support.app).getUnboundServiceConnections().contains(own.get(0)));
	}

	@Test
	public void theScreensReceiversTakeNoOtherAppsBroadcasts() {
		List<ShadowApplication.Wrapper> own = new ArrayList<>();
		// Only receivers whose classes are nested in Audio218267 count; there must be three, each
		// registered with RECEIVER_NOT_EXPORTED.
		for (ShadowApplication.Wrapper wrapper : shadowOf(support.app).getRegisteredReceivers())
			if (wrapper.broadcastReceiver.getClass().getName().startsWith(Audio218267.class.getName() + "$"))
				own.add(wrapper);
		assertEquals(3, own.size());
		for (ShadowApplication.Wrapper wrapper : own)
			assertEquals(Context.RECEIVER_NOT_EXPORTED, wrapper.flags & Context.RECEIVER_NOT_EXPORTED);
	}

	@Test
	public void refreshExpandsThePlaylistAgain() {
		String expanded = "com.mivorio.dev540217.app696646.Audio218267.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		// Counts PLAYLIST_EXPANDED broadcasts before and after Refresh; exactly one more must
		// appear, and the playlist must keep one track per title.
		long before = shadowOf(support.app).getBroadcastIntents().stream().filter(i -> expanded.equals(i.getAction())).count();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		support.settle();
		assertEquals(before + 1, shadowOf(support.app).getBroadcastIntents().stream().filter(i -> expanded.equals(i.getAction())).count());
		assertEquals(titles.length, Audio218267_PlaylistManager.getCurrentPlaylist().size());
	}

	@Test
	public void shareSendsTheTrackTitle() {
		// Context item 4 shares the track as an ACTION_SEND whose text is listening_to filled with
		// the title.
		support.pickContextItem(screen, 1, 4);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(screen.getString(R.string.listening_to, titles[1]), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareOfAnUntitledTrackNamesItsLocation() {
		AudioItem track = Audio218267_PlaylistManager.getCurrentPlaylist().getItem(0);
		// The track is changed on the manager's current playlist, which the screen's share reads,
		// so an empty title makes it use the uri.
		track.title = "";
		support.pickContextItem(screen, 0, 4);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(screen.getString(R.string.listening_to, track.uri), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setRingtoneServiceSetsTheRingtone() {
		// External storage is marked mounted before the service copies the track.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Playlist playlist = Audio218267_PlaylistManager.getCurrentPlaylist();
		Intent intent = new Intent(screen, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_ITEM", playlist.getItem(0));
		// The playlist's folder is passed so that the service opens the asset under it.
		intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		screen.startService(intent);
		support.settle();
		// Success means both the RINGTONE_SET broadcast and a stored default ringtone uri.
		assertTrue(shadowOf(support.app).getBroadcastIntents().stream().anyMatch(
				i -> "com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET".equals(i.getAction())));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}
}
