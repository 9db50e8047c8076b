package com.dorvezo.lcdclock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

import com.dorvezo.lcdclock.app.LauncherActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start under Robolectric, not a test: does the host's part (the store serves the
 * billing bind intent), starts LauncherActivity as Android does, lets the clock run and writes
 * what the window shows to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Clocks.registerStore();
        // Robolectric's clock starts in 1970: set it to the machine's time.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());

        final LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class)
                .setup().get();
        // Two seconds of main-looper time let at least one clock tick and the start-up messages
        // run before the capture.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        final View window = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory is absent.
        final File file = new File("target/launcher.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The clock screen is in " + file.getAbsolutePath());
    }
}
