package com.mivorio.dev540217.app696646;

/**
 * The largest bitmap a hardware canvas accepts, as MaxTextureSizeLinearLayout records it on its
 * first draw when that draw is hardware-accelerated. Both stay 0 until then.
 */
public final class TextureLimits {
	public static int maxTextureWidth;
	public static int maxTextureHeight;

	private TextureLimits() {
	}
}
