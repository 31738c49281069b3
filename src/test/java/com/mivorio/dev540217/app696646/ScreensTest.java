/*
 * Runs one Robolectric test per screen class listed in screens(). Each run opens that screen
 * through ScreenTestSupport and checks the list against the screen's own string-array resources.
 * It then taps a row and expects the support's AudioService to play that title. Finally it opens
 * the info dialog from the list and compares its title and description with the arrays. The arrays
 * are found by the names "<screen>_track_titles" and "<screen>_track_descriptions", so every
 * listed screen needs both.
 */
package com.mivorio.dev540217.app696646;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Every sound-list screen but 267 (Audio218267Test): the written ones go through their own callback files. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * The name pattern "{0}" labels each run with its screen's class name, so a failure shows
	 * which screen broke.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Each row holds one value, the simple class name passed to the constructor; a name with
		// no matching class in this package fails in Class.forName.
		return Arrays.asList(new Object[][] { { "Audio218265" }, { "Audio218269" }, { "Audio218272" },
				{ "Audio218274" }, { "Audio218277" }, { "Audio218279" }, { "Audio218281" }, { "Audio218283" },
				{ "Audio218284" }, { "Audio218286" }, { "Audio218288" }, { "Audio218290" }, { "Audio218292" },
				{ "Audio218295" }, { "Audio218297" }, { "Audio218299" }, { "Audio218301" }, { "Audio218302" },
				{ "Audio218304" }, { "Audio218307" }, { "Audio218310" }, { "Audio218312" }, { "Audio218314" },
				{ "Audio218315" }, { "Audio218316" }, { "Audio218318" }, { "Audio218320" }, { "Audio218322" },
				{ "Audio218323" }, { "Audio218325" }, { "Audio218328" } });
	}

	private final String name;

	public ScreensTest(String name) {
		this.name = name;
	}

	@Test
	public void opensWithItsTracksPlaysATappedRowAndShowsItsInfo() throws Exception {
		ScreenTestSupport support = new ScreenTestSupport();
		// Builds the full class name from this test's package, for example "Audio218265" becomes
		// com.mivorio.dev540217.app696646.Audio218265; asSubclass throws ClassCastException if
		// that class is not an Activity.
		Activity screen = support.openFromLauncher(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class));
		String[] titles = array(screen, "titles");
		assertEquals(titles.length, ScreenTestSupport.list(screen).getAdapter().getItemCount());
		assertEquals(titles[1], ScreenTestSupport.rowText(screen, 1));

		support.tapRow(screen, 1);
		assertEquals(AudioService.PlaybackState.Playing, support.audioService.getState());
		assertEquals(titles[1], support.audioService.getCurrentItem().title);

		// The asset's title tag (265, 310, 312, 314 and 328 title the info dialog from the tags).
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// The metadata must be registered before the dialog opens, because the screens that title
		// the dialog from tags read them at that point; the transform maps every file descriptor
		// to the same "asset" key.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, titles[0]);
		support.pickContextItem(screen, 0, 6);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(titles[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals(array(screen, "descriptions")[0], ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	/**
	 * Looks up "<name>_track_<kind>" in this package's resources; getIdentifier returns 0 for a
	 * missing array, and getStringArray then throws Resources.NotFoundException.
	 */
	private String[] array(Activity screen, String kind) {
		return screen.getResources().getStringArray(
				screen.getResources().getIdentifier(name + "_track_" + kind, "array", screen.getPackageName()));
	}
}
