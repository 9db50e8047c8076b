package com.dorvezo.lcdclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.android.vending.billing.StoreBillingService;
import com.dorvezo.lcdclock.app.LauncherActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        final Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                StoreBillingService.bindIntent(),
                new ComponentName(StoreBillingService.STORE_PACKAGE,
                        StoreBillingService.class.getName()),
                new StoreBillingService(application));

        final LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class)
                .setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        final View window = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        final File file = new File("target/launcher.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The clock screen is in " + file.getAbsolutePath());
    }
}
