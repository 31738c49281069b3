package com.mivorio.dev540217.app696646;

/**
 * STAND-IN for the ad network's settings (not rebuilt): only the placement names the callers pass.
 */
public final class AdSettings {
	public enum Placement {
		CONTENT
	}

	private AdSettings() {
	}
}
