package com.ralrelio.chip8;

import static com.ralrelio.chip8.MainActivityTest.runProgram;
import static com.ralrelio.chip8.MainActivityTest.step;
import static com.ralrelio.chip8.MainActivityTest.surface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.ralrelio.chip8.emulation.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {
    private MainActivity activity;
    private SettingsActivity settings;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.button_settings).performClick();
        settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private Screen screen() {
        return activity.machine.getScreen();
    }

    @Test
    public void opensWithTheSevenPreferences() {
        assertEquals(7, settings.getPreferenceScreen().getPreferenceCount());
        assertEquals("1.0", ((ListPreference) settings.findPreference("speedPreference")).getValue());
        assertEquals("0", ((ListPreference) settings.findPreference("colorThemePreference")).getValue());
        for (String key : new String[]{"compatPreference", "compatSuperPreference"}) {
            assertFalse(((CheckBoxPreference) settings.findPreference(key)).isChecked());
        }
        for (String key : new String[]{"hintsPreference", "hapticPreference", "soundPreference"}) {
            assertTrue(((CheckBoxPreference) settings.findPreference(key)).isChecked());
        }
    }

    @Test
    public void colorThemeReachesDrawScreen() {
        ((ListPreference) settings.findPreference("colorThemePreference")).setValue("2");
        step(activity, 100); // the boot logo
        ScreenSurfaceView view = activity.findViewById(R.id.surfaceView);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.drawScreen(new Canvas(bitmap));
        float pixelSize = view.getWidth() / 64f;
        float yOffset = (view.getHeight() - pixelSize * 32) / 2;
        assertEquals(Color.rgb(15, 221, 15), bitmap.getPixel((int) (10.5f * pixelSize), (int) (yOffset + 22.5f * pixelSize)));
        assertEquals(Color.rgb(0, 32, 0), bitmap.getPixel((int) (0.5f * pixelSize), (int) (yOffset + 0.5f * pixelSize)));
    }

    @Test
    public void compatibilitySwitchesReachTheProcessor() throws IOException {
        ((CheckBoxPreference) settings.findPreference("compatPreference")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("compatSuperPreference")).setChecked(true);
        runProgram(activity, 0x6103, 0x8016, 0xF029, 0xD225); // V0 = V1 >> 1, then its digit
        step(activity, 4);
        assertFalse(screen().getPixel(0, 0));
        assertTrue(screen().getPixel(2, 0));
        runProgram(activity, 0x6204, 0xB206, 0x0000, 0x1206, 0x0000, 0xD225); // B206 jumps to 0x206 + V2
        step(activity, 3);
        assertTrue(screen().getPixel(4, 4));
    }

    @Test
    public void slowSpeedReachesTheGameThread() throws IOException, InterruptedException {
        ((ListPreference) settings.findPreference("speedPreference")).setValue("0.25");
        // 300 instructions, then a dot: 0.6 s at speed 1, 2.4 s at 0.25
        runProgram(activity, 0x6064, 0x70FF, 0x3000, 0x1202, 0xA20E, 0xD001, 0x120C, 0x8000);
        ScreenSurfaceView view = activity.findViewById(R.id.surfaceView);
        surface(view, true);
        Thread.sleep(1200);
        boolean drawnEarly = screen().getPixel(0, 0);
        long end = System.currentTimeMillis() + 10000;
        while (!screen().getPixel(0, 0) && System.currentTimeMillis() < end) Thread.sleep(20);
        surface(view, false);
        assertFalse(drawnEarly);
        assertTrue(screen().getPixel(0, 0));
    }
}
