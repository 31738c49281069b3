/*
 * Checks the WebViewClient of Website431189. tel: and mailto: links must be handed to other
 * activities as intents and must not load in the page, while an http link loads in the WebView.
 * The refresh menu item must reload the page once.
 */
package com.mivorio.dev540217.app696646;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    @Test
    public void routesLinksAndRefreshes() {
        Website431189 activity = Robolectric.buildActivity(Website431189.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webView1);
        ShadowWebView page = shadowOf(webView);
        WebViewClient client = page.getWebViewClient();
        // Keeps the page loaded at startup so the test can later show that the two handed-off
        // links did not replace it.
        String start = page.getLastLoadedUrl();

        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5551234"));
        // getNextStartedActivity removes the intent it returns, so the next call at the mailto
        // check sees only the mailto intent.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@example.com"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(start, page.getLastLoadedUrl()); // neither loads in the page

        // The return value is not asserted; only the URL the WebView then loads is checked.
        client.shouldOverrideUrlLoading(webView, "http://example.com/");
        assertEquals("http://example.com/", page.getLastLoadedUrl());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Exactly one reload is expected, counted from the single click on the refresh item.
        assertEquals(1, page.getReloadInvocations());
    }
}
