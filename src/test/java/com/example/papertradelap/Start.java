/*
 * Relies on NATIVE graphics mode so that drawing the decor view into a Canvas yields real pixels
 * rather than blank ones.
 */
package com.example.papertradelap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.example.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start, as its host starts it: the stand-in server running, MainActivity created by
 * Robolectric, and the screen it shows saved to target/start.png. Run it with
 * {@code mvn -q test -Dtest=Start}; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Runs pending main-looper work so that posted UI changes appear before drawing.
        TestSupport.idle();
        View screen = activity.getWindow().getDecorView();
        // The bitmap is sized from the laid-out decor view, and createBitmap throws if either size
        // is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream fails.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved the start screen to target/start.png");
    }
}
