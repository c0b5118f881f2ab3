package com.ralrelio.chip8;

import static com.ralrelio.chip8.MainActivityTest.key;
import static com.ralrelio.chip8.MainActivityTest.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ROMPickerActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Load, then picks the named entry in the picker and hands its answer back. */
    private void pick(String name) {
        activity.findViewById(R.id.button_load).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ROMPickerActivity picker = Robolectric.buildActivity(ROMPickerActivity.class, request).setup().get();
        ListView list = picker.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
        }
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private int textColor(String label) {
        return key(activity, label).getCurrentTextColor();
    }

    @Test
    public void bundledGameRunsWithItsKeyHintsUnlessHintsAreOff() {
        int accent = activity.getResources().getColor(R.color.colorAccentLight);
        int black = activity.getResources().getColor(android.R.color.black);
        pick("Pong (1 player).ch8");
        step(activity, 5);
        assertTrue(activity.machine.getScreen().getPixel(2, 13)); // the paddle
        assertEquals(accent, textColor("1"));
        assertEquals(accent, textColor("4"));
        assertEquals(black, textColor("2"));

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("hintsPreference", false).commit();
        controller.pause().resume();
        assertEquals(black, textColor("1"));
    }

    @Test
    public void deviceFileRunsAndAnEmptyOneShowsTheLoadError() throws IOException {
        File folder = activity.getExternalFilesDir(null);
        new File(folder, "empty.ch8").createNewFile();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "dot.ch8"))) {
            out.write(new byte[]{(byte) 0xA2, 0x04, (byte) 0xD0, 0x01, (byte) 0x80});
        }
        pick("empty.ch8");
        assertEquals(activity.getString(R.string.load_error), ShadowToast.getTextOfLatestToast());
        pick("dot.ch8");
        step(activity, 2);
        assertTrue(activity.machine.getScreen().getPixel(0, 0));
    }
}
