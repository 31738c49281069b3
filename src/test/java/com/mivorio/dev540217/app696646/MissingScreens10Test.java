package com.mivorio.dev540217.app696646;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class MissingScreens10Test {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Audio218265" }, { "Audio218272" }, { "Audio218281" },
				{ "Audio218284" }, { "Audio218288" }, { "Audio218295" } });
	}

	private final String name;

	public MissingScreens10Test(String name) {
		this.name = name;
	}

	@Test
	public void opensFromTheLauncherPlaysATappedRowAndShowsItsInfo() throws Exception {
		ScreenTestSupport support = new ScreenTestSupport();
		Activity screen = support.openFromLauncher(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class));
		String[] titles = array(screen, "titles");
		assertEquals(titles.length, ScreenTestSupport.list(screen).getAdapter().getItemCount());
		assertEquals(titles[1], ScreenTestSupport.rowText(screen, 1));

		support.tapRow(screen, 1);
		assertEquals(AudioService.PlaybackState.Playing, support.audioService.getState());
		assertEquals(titles[1], support.audioService.getCurrentItem().title);

		support.pickContextItem(screen, 0, 6);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// 265 keeps 312's code, which titles the dialog from the file's tags; the test sounds carry none.
		String title = name.equals("Audio218265") ? screen.getString(R.string.track_has_no_title) : titles[0];
		assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals(array(screen, "descriptions")[0], ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	private String[] array(Activity screen, String kind) {
		return screen.getResources().getStringArray(
				screen.getResources().getIdentifier(name + "_track_" + kind, "array", screen.getPackageName()));
	}
}
