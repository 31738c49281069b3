package com.mivorio.dev540217.app696646;

/**
 * The largest bitmap a hardware canvas accepts, as MaxTextureSizeLinearLayout records it on its
 * first hardware-accelerated draw. Both stay 0 until then.
 */
public final class TextureLimits {
	public static int maxTextureWidth;
	public static int maxTextureHeight;

	private TextureLimits() {
	}
}
