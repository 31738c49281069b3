// Stand-in for the support library's obfuscated android.support.v4.view.g (MenuItemCompat): the
// refresh item's action view (a ProgressBar declared in the menu) is expanded and collapsed.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    /** Starts the refresh spinner. */
    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }

    /** Stops the refresh spinner. */
    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }
}
