package com.ralrelio.chip8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralrelio.chip8.emulation.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    // Draws a diagonal: (0,0), then (1,1), ...
    static final int[] DIAGONAL = {0xA208, 0xD001, 0x7001, 0x1202, 0x8000};

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Hands MainActivity the picker's answer for a device file holding these words. */
    static void runProgram(MainActivity activity, int... words) throws IOException {
        File file = new File(activity.getExternalFilesDir(null), "test.ch8");
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int word : words) {
                out.write(word >> 8);
                out.write(word);
            }
        }
        activity.onActivityResult(MainActivity.PICK_ROM_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("filePath", file.getAbsolutePath()));
    }

    static void step(MainActivity activity, int count) {
        for (int i = 0; i < count; i++) activity.machine.getProcessor().process();
    }

    static Button key(MainActivity activity, String label) {
        for (int row : new int[]{R.id.row1, R.id.row2, R.id.row3, R.id.row4}) {
            ViewGroup keys = activity.findViewById(row);
            for (int i = 0; i < keys.getChildCount(); i++) {
                Button button = (Button) ((ViewGroup) keys.getChildAt(i)).getChildAt(0);
                if (button.getText().toString().equals(label)) return button;
            }
        }
        throw new AssertionError("no key " + label);
    }

    /** Creates or destroys the surface, as a device's window manager would. */
    static void surface(ScreenSurfaceView view, boolean create) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (create) callback.surfaceCreated(view.getHolder());
            else callback.surfaceDestroyed(view.getHolder());
        }
    }

    private Screen screen() {
        return activity.machine.getScreen();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private static void touch(Button key, int action) {
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    @Test
    public void startRunsTheBootProgramOnceTheSurfaceExists() throws InterruptedException {
        ScreenSurfaceView view = activity.findViewById(R.id.surfaceView);
        assertFalse(screen().getPixel(10, 22));
        surface(view, true);
        long end = System.currentTimeMillis() + 5000;
        while (!screen().getPixel(10, 22) && System.currentTimeMillis() < end) Thread.sleep(20);
        surface(view, false);
        assertTrue(screen().getPixel(10, 22)); // the logo's underline
    }

    @Test
    public void heldKeyReachesTheProgramWithPushdownAndHapticTap() throws IOException {
        runProgram(activity, 0xF00A, 0x300A, 0x1200, 0xF029, 0xD115, 0x120A);
        step(activity, 1);
        Button key = key(activity, "A");
        touch(key, MotionEvent.ACTION_DOWN);
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.key_padding_bottom_pressed), key.getPaddingBottom());
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(key).lastHapticFeedbackPerformed());
        step(activity, 3);
        assertFalse(screen().getPixel(0, 0));
        touch(key, MotionEvent.ACTION_UP);
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.key_padding_bottom), key.getPaddingBottom());
        step(activity, 3);
        assertTrue(screen().getPixel(0, 0)); // the font's A, drawn once key A went up

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("hapticPreference", false).commit();
        Button other = key(activity, "1");
        touch(other, MotionEvent.ACTION_DOWN);
        assertEquals(-1, shadowOf(other).lastHapticFeedbackPerformed());
    }

    @Test
    public void resetRunsTheProgramFromItsStart() throws IOException {
        runProgram(activity, DIAGONAL);
        step(activity, 5);
        assertTrue(screen().getPixel(1, 1));
        click(R.id.button_reset);
        step(activity, 2);
        assertTrue(screen().getPixel(0, 0));
        assertFalse(screen().getPixel(1, 1));
    }

    @Test
    public void quickSaveAndRestore() throws IOException {
        runProgram(activity, DIAGONAL);
        click(R.id.button_restore);
        assertEquals(activity.getString(R.string.quickload_failed), ShadowToast.getTextOfLatestToast());
        step(activity, 2);
        click(R.id.button_save);
        assertEquals(activity.getString(R.string.quicksave_succeeded), ShadowToast.getTextOfLatestToast());
        step(activity, 3);
        assertTrue(screen().getPixel(1, 1));
        click(R.id.button_restore);
        assertEquals(activity.getString(R.string.quickload_succeeded), ShadowToast.getTextOfLatestToast());
        assertTrue(screen().getPixel(0, 0));
        assertFalse(screen().getPixel(1, 1));
    }

    @Test
    public void tapOnTheScreenPausesAndResumes() throws IOException {
        runProgram(activity, DIAGONAL);
        click(R.id.surfaceView);
        step(activity, 2);
        assertFalse(screen().getPixel(0, 0));
        click(R.id.surfaceView);
        step(activity, 2);
        assertTrue(screen().getPixel(0, 0));
    }

    @Test
    public void toneWhileTheSoundTimerRunsUnlessSoundIsOff() throws IOException {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("soundPreference", false).commit();
        runProgram(activity, 0x6A0F, 0xFA18, 0x1204);
        step(activity, 2);
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("soundPreference", true).commit();
        click(R.id.button_reset);
        step(activity, 2);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }
}
