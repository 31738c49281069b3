package com.mivorio.dev540217.app696646;

import android.app.Dialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class G8ProbeTest {
	@Test
	public void probe() {
		ScreenTestSupport support = new ScreenTestSupport();
		Audio218267 screen = support.openFromLauncher(Audio218267.class);
		support.pickContextItem(screen, 0, 6);
		for (Dialog d : ShadowDialog.getShownDialogs())
			System.out.println("G8PROBE " + d.getClass().getSimpleName() + " showing=" + d.isShowing() + " " + System.identityHashCode(d));
	}
}
