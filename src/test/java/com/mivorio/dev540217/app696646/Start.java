/*
 * Runs by hand rather than as a check. It builds one activity under Robolectric with native
 * graphics and lets its services and main looper settle. It then prints the action bar title and
 * every visible non-empty text and WebView URL. Last, it draws the window's decor view into a
 * bitmap and writes that out as a PNG.
 */
package com.mivorio.dev540217.app696646;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start runner (not part of the default test run): launches the launcher, or the activity
 * that -Dstart.activity names, prints the texts on screen and saves the window as
 * target/start-Name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("start.activity", "Activity000");
        // A bare simple name is prefixed with this package, while a name containing a dot is used
        // as a full class name.
        if (!name.contains(".")) name = Start.class.getPackage().getName() + "." + name;
        // The host's part: a bound AudioService, and the services the screen starts are run.
        ScreenTestSupport host = new ScreenTestSupport();
        // setup() takes the activity through create, start, resume and becoming visible, so its
        // views exist and are attached.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
        host.settle();
        // The looper is idled after settle() so that work posted while the services ran has
        // updated the views before they are read.
        ShadowLooper.idleMainLooper();
        System.out.println("Action bar: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        View decor = activity.getWindow().getDecorView();
        print(decor);
        // The decor must already be laid out, since createBitmap rejects a width or height of
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The output folder comes from -DbuildDir and defaults to "target"; the file name uses the
        // activity's simple class name.
        File png = new File(System.getProperty("buildDir", "target"), "start-" + activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value 100 has no effect on PNG output, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first, and a view that is not VISIBLE is skipped together with all
     * its children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof WebView)
            System.out.println("  [page " + ((WebView) view).getUrl() + "]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
