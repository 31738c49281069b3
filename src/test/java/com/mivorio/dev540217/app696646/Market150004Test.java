package com.mivorio.dev540217.app696646;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Market150004Test {
    @Test
    public void opensStoreThenWebFallback() {
        Application app = RuntimeEnvironment.getApplication();
        new Market150004().runIntent(app);
        assertEquals("market://details?id=com.mivorio.dev540217.app696646",
                shadowOf(app).getNextStartedActivity().getDataString());

        // No store app: only a browser handles the http link.
        String web = "http://play.google.com/store/apps/details?id=com.mivorio.dev540217.app696646";
        // A resolve entry makes the package manager report a browser for the http VIEW intent and
        // nothing else.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, as it would on a device without the store app.
        shadowOf(app).checkActivities(true);
        new Market150004().runIntent(app);
        assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
    }
}
