package com.mivorio.dev540217.app696646;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
    public final void a(GlideBuilder b) {
        // Requests ARGB_8888 decoding, at four bytes per pixel.
        b.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
