// Stand-in for Glide's obfuscated com.bumptech.glide.d.a (GlideModule), as GlideConfiguration uses it.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    void a(GlideBuilder builder);
}
