// Stand-in for the support library's obfuscated android.support.v7.c.a.b (AppCompatResources).
package android.support.v7.c.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.content.res.AppCompatResources;

public final class b {
    private b() {
    }

    public static ColorStateList a(Context context, int resId) {
        return AppCompatResources.getColorStateList(context, resId);
    }
}
