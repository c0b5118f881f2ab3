package com.ralrelio.chip8;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric: runs MainActivity, creates its surface as a device's
 * window manager would, lets it run, and writes the window with the emulator screen to a PNG.
 * The default test run leaves it out; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ScreenSurfaceView view = activity.findViewById(R.id.surfaceView);
        MainActivityTest.surface(view, true);

        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        // Robolectric's holder hands out no canvas, so the screen is painted where the surface is.
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        int[] location = new int[2];
        view.getLocationInWindow(location);
        canvas.translate(location[0], location[1]);
        canvas.clipRect(0, 0, view.getWidth(), view.getHeight());
        view.drawScreen(canvas);
        File png = new File("target/chip8-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        controller.pause();
        MainActivityTest.surface(view, false);
        controller.stop().destroy();
        System.out.println("Main screen: " + png.getAbsolutePath());
    }
}
