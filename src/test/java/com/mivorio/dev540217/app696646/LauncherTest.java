/*
 * Checks the launcher screen: its list of sections against the class-name array, the title of the
 * web page's row, and that tapping the row opens a web page screen. The intent the click starts is
 * used to build that screen, whose WebView must load the bundled index page from the assets.
 */
package com.mivorio.dev540217.app696646;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void listsSectionsAndOpensTheWebPage() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.sections);
        List<String> names = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes));
        // The array has one more entry than the list, e.g. four names give three rows.
        assertEquals(names.size() - 1, list.getCount()); // the launcher itself comes first
        // A class at array index 5 sits at list position 4.
        int web = names.indexOf(Website431189.class.getName()) - 1;
        assertEquals("Web Page", list.getItemAtPosition(web));

        shadowOf(list).performItemClick(web);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Website431189 page = Robolectric.buildActivity(Website431189.class, intent).setup().get();
        assertEquals("file:///android_asset/Website431189/index.html",
                shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
    }
}
