// Stand-in for Glide's com.bumptech.glide.GlideBuilder: only the decode-format field g.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    public DecodeFormat g;
}
