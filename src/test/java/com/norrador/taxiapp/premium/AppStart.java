/*
 * Launches SplashActivity under Robolectric with the MAIN intent the launcher sends, lets the main
 * looper run three simulated seconds, then builds whichever activity the splash started from that
 * same intent. It prints the screen's class name and texts, then draws the window's decor view
 * into a bitmap and saves it as a PNG under target.
 */
package com.norrador.taxiapp.premium;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.norrador.taxiapp.premium.activity.SplashActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches the app as the launcher does, lets the flow reach its next
 * screen, prints that screen's texts and writes a picture of it to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends JobTestBase
{
    @Test
    public void start() throws Exception
    {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Runs every main-looper task due within three simulated seconds, so a start the splash
        // posts with a delay up to that long has happened before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Null if the splash started nothing, in which case the next line fails.
        Intent next = shadowOf(splash).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(cls, next).setup().get();
        waitFor(() -> true);
        System.out.println("Screen: " + cls.getSimpleName());
        System.out.println(screenText(screen));

        View root = screen.getWindow().getDecorView();
        // A window not yet laid out measures 0 by 0, and createBitmap rejects a zero size, so each
        // side is at least 1 pixel.
        Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }
}
