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

/** The screens written from a template (299, 301, 307, 315, 316, 328); info goes through their own callback files. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MissingScreens11Test {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Audio218299" }, { "Audio218301" }, { "Audio218307" },
				{ "Audio218315" }, { "Audio218316" }, { "Audio218328" } });
	}

	private final String name;

	public MissingScreens11Test(String name) {
		this.name = name;
	}

	@Test
	public void opensWithItsTracksPlaysATappedRowAndShowsItsInfo() throws Exception {
		ScreenTestSupport support = new ScreenTestSupport();
		Activity screen = support.openFromLauncher(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class));
		String[] titles = array(screen, "titles");
		assertEquals(titles.length, ScreenTestSupport.list(screen).getAdapter().getItemCount());
		assertEquals(titles[1], ScreenTestSupport.rowText(screen, 1));

		support.tapRow(screen, 1);
		assertEquals(AudioService.PlaybackState.Playing, support.audioService.getState());
		assertEquals(titles[1], support.audioService.getCurrentItem().title);

		// The asset's title tag (only 328's info dialog takes its title from the tags).
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, titles[0]);
		support.pickContextItem(screen, 0, 6);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(titles[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals(array(screen, "descriptions")[0], ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	private String[] array(Activity screen, String kind) {
		return screen.getResources().getStringArray(
				screen.getResources().getIdentifier(name + "_track_" + kind, "array", screen.getPackageName()));
	}
}
