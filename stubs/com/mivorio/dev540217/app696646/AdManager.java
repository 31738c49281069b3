package com.mivorio.dev540217.app696646;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network, which is not rebuilt: no ad is ever loaded or shown.
 * It only keeps the calls of the screens and of InterstitialHelperBase working.
 */
public final class AdManager {
	private AdManager() {
	}

	/** Stand-in: leaves the content ad layout empty. */
	public static void showBanner(Activity activity, LinearLayout contentAdLayout) {
	}

	/** Stand-in: leaves the content ad layout empty. */
	public static void showBanner(Activity activity, LinearLayout contentAdLayout, AdSettings.Placement placement) {
	}

	/** Stand-in: there is no ad to refresh. */
	public static void resume() {
	}

	/** Stand-in: there is no ad state to reset after an interstitial. */
	public static void onInterstitialFinished() {
	}
}
