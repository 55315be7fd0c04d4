/*
 * Launches the app once, headlessly, and reports what it shows. The two local servers start first.
 * The activity is built and then the main looper is drained repeatedly for a fixed time. After
 * that, the window's root view is walked for text and drawn into a bitmap. The screen size comes
 * from the @Config qualifiers, so the root has a known non-zero size when the bitmap is made.
 */
package com.appyet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appyet.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.FeedServer;
import standin.ForumServer;

/**
 * The app's start, with Robolectric as the Android host (run by the README's start command, not
 * by the tests): the stand-in servers start, MainActivity launches and loads, and the texts on
 * the screen are printed and the window saved to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class Start {

    @Test
    public void start() throws Exception {
        FeedServer.start();
        ForumServer.start();
        // setup() takes the activity through create, start, resume and making it visible before
        // returning it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The looper is polled against the wall clock for three seconds instead of being idled
        // once. A single idleMainLooper only runs what is already queued, while results from work
        // on other threads keep arriving later.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The decor view is the window's root, so both the walk and the drawing cover the toolbar
        // and drawer as well as the content.
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen texts:");
        print(root);
        // Bitmap.createBitmap throws on a zero width or height, so this relies on the root having
        // been laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect. The target folder
            // must already exist, or FileOutputStream throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved to " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth-first in child order. A view that is not VISIBLE is skipped together
     * with its whole subtree. Any TextView, including Button, prints its non-empty text.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
