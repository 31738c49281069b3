package com.mivorio.dev540217.app696646;

/**
 * When an interstitial helper runs its pending action, as its getState() returns it.
 */
public final class InterstitialState {
	public static final int RUN_BEFORE_SHOW = 0;
	public static final int RUN_AFTER_SHOW = 1;
	public static final int RUN_ON_FINISH = 2;
	public static final int RUN_ON_CLOSE = 3;

	private InterstitialState() {
	}
}
