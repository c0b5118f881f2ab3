/*
 * Hosts the emulator screen and keypad. The constructor builds one VirtualMachine and registers
 * this activity as its sound listener. onCreate wires the hex keypad buttons to the machine's
 * keyboard and connects the reset, load, settings, quicksave and quickload buttons. Tapping the
 * screen toggles pause, and the bundled logo ROM starts at once. startProgram is the single path
 * that loads currentROM, whether from assets or an absolute file, with compatibility flags from
 * preferences, and then recolors hint keys. The tone generator lives only between onResume and
 * onPause.
 */
package com.ralrelio.chip8;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralrelio.chip8.emulation.Processor;
import com.ralrelio.chip8.emulation.VirtualMachine;
import com.ralrelio.chip8.util.SquareFrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class MainActivity extends AppCompatActivity implements Processor.ISoundListener {

    ScreenSurfaceView screen;
    /**
     * Key values (0x0–0xF) to tint for the current ROM; it is refilled from highlightHashmap on
     * each startProgram.
     */
    HashSet<Integer> highlightHashset = new HashSet<>();
    /**
     * Field initializer, so the table is built before the constructor body runs.
     */
    HashMap<String, Integer[]> highlightHashmap = getHighlightHashmap();

    Button resetButton;
    Button loadButton;
    Button settingsButton;
    Button saveButton;
    Button restoreButton;

    ToneGenerator toneGenerator;

    VirtualMachine machine;

    /**
     * A value starting with "/" is read as a file system path; anything else is opened as an asset
     * path such as "Chip-8 Games/Tank.ch8".
     */
    String currentROM;

    static final int PICK_ROM_REQUEST_CODE = 1;

    public MainActivity() {
        machine = new VirtualMachine();
        machine.getProcessor().setSoundListener(this);
    }

    /**
     * Each child of the row must be a SquareFrameLayout whose first child is a Button labelled
     * with a hex digit; any other layout fails the casts.
     */
    private void registerButtonsForRow(int rowId) {
        LinearLayout row = findViewById(rowId);
        for (int i=0;i<row.getChildCount();i++) {
            SquareFrameLayout key = (SquareFrameLayout) row.getChildAt(i);
            final Button button = (Button) key.getChildAt(0);
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            keyPressed(button, true);
                            break;
                        case MotionEvent.ACTION_UP:
                            keyPressed(button, false);
                            break;
                    }
                    // Returning false lets the Button's own touch handling run as well, so the
                    // button keeps getting the rest of the gesture, including ACTION_UP.
                    return false;
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        /* Screen */
        screen = findViewById(R.id.surfaceView);

        /* Listen to keyboard keys */
        registerButtonsForRow(R.id.row1);
        registerButtonsForRow(R.id.row2);
        registerButtonsForRow(R.id.row3);
        registerButtonsForRow(R.id.row4);

        // Passes the machine to the view, which forwards it to its render thread; the thread idles
        // until the machine reports it is loaded.
        screen.setMachine(machine);

        /* Program run button */
        resetButton = findViewById(R.id.button_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset just reloads currentROM from scratch through startProgram; it does nothing
                // before a program has been loaded.
                if (machine != null && machine.isLoaded()) {
                    MainActivity.this.startProgram();
                }
            }
        });

        loadButton = findViewById(R.id.button_load);
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, ROMPickerActivity.class);
                // The picker's answer comes back in onActivityResult under PICK_ROM_REQUEST_CODE.
                MainActivity.this.startActivityForResult(intent, PICK_ROM_REQUEST_CODE);
            }
        });

        settingsButton = findViewById(R.id.button_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SettingsActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });

        saveButton = findViewById(R.id.button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (machine != null) {
                    machine.quickSave();
                    Toast.makeText(MainActivity.this, getString(R.string.quicksave_succeeded), Toast.LENGTH_SHORT).show();
                }
            }
        });

        restoreButton = findViewById(R.id.button_restore);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (machine != null) {
                    // quickLoad's boolean return picks which toast is shown.
                    if (machine.quickLoad()) {
                        Toast.makeText(MainActivity.this, getString(R.string.quickload_succeeded), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.quickload_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        /* Allow pausing */
        screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                machine.togglePauseState();
            }
        });

        /* Start logo program */
        currentROM = "Chip8Logo.ch8";
        // The logo is an asset name without a leading "/", so getFileBytes opens it from assets.
        startProgram();

    }

    private void startProgram() {

        // Stops any tone still sounding from the previous program before the machine is reloaded.
        if (toneGenerator != null) toneGenerator.stopTone();
        machine.getScreen().setHighResolution(false); // Disable hires mode when starting the game.

        /* Load compatibility settings */
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isInCompatMode = preferences.getBoolean("compatPreference", false);
        boolean isInSuperChipCompatMode = preferences.getBoolean("compatSuperPreference", false);

        // Cleared before loading so hints from the previous ROM never carry over, and a failed
        // load leaves an empty set.
        highlightHashset.clear();

        // getFileBytes returns an empty array when the file can't be read; whether that loads is
        // left to loadProgram's return value.
        if (machine.loadProgram(getFileBytes(), isInCompatMode, isInSuperChipCompatMode)) {
            loadKeyHints();
            updateButtonsForRow(R.id.row1);
            updateButtonsForRow(R.id.row2);
            updateButtonsForRow(R.id.row3);
            updateButtonsForRow(R.id.row4);
            // start is called only while the processor reports it is not running, so reloading a
            // ROM reuses the processor that is already running.
            if (!machine.getProcessor().isRunning()) machine.getProcessor().start();
        } else {
            Toast.makeText(MainActivity.this, getString(R.string.load_error), Toast.LENGTH_LONG).show();
        }
    }

    private void loadKeyHints() {
        // Only asset ROMs can match the table; absolute paths picked from storage never get hints.
        if (!currentROM.startsWith("/")) {
            if (highlightHashmap.containsKey(currentROM)) {
                highlightHashset.addAll(Arrays.asList(highlightHashmap.get(currentROM)));
            }
        }
    }

    /**
     * Called after every load and in onResume, so a change to the hints setting made in the
     * settings screen shows on return.
     */
    private void updateButtonsForRow(int rowId) {
        LinearLayout row = findViewById(rowId);
        for (int i = 0;i<row.getChildCount();i++) {
            SquareFrameLayout key = (SquareFrameLayout) row.getChildAt(i);
            Button button = (Button) key.getChildAt(0);

            /* Update color */
            int value = Integer.parseInt(button.getText().toString(), 16);
            boolean shouldHighlight = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hintsPreference", true);
            if (isHighlighted(value) && shouldHighlight) {
                button.setTextColor(getResources().getColor(R.color.colorAccentLight));
            } else {
                button.setTextColor(getResources().getColor(android.R.color.black));
            }
        }
    }

    private boolean isHighlighted(int value) {
        return highlightHashset.contains(value);
    }

    /**
     * Reads the ROM one byte at a time into a list of values 0–255 and copies it to an int array.
     * If opening or reading throws IOException, it prints the trace and returns whatever was read
     * before the error, so an unopenable file yields an empty array.
     */
    private int[] getFileBytes() {
        ArrayList<Integer> program = new ArrayList<>();
        try {
            InputStream stream;
            if (currentROM.startsWith("/")) {
                stream = new FileInputStream(new File(currentROM));
            } else {
                stream = getAssets().open(currentROM);
            }
            // InputStream.read returns -1 at end of stream, which ends the loop.
            int octet = stream.read();
            while (octet != -1) {
                program.add(octet);
                octet = stream.read();
            }
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int[] list = new int[program.size()];
        for (int i = 0; i < program.size(); i++) {
            list[i] = program.get(i);
        }
        return list;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (toneGenerator != null) {
            // Released here because the generator holds a native audio resource; onResume creates
            // a fresh one.
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // If construction throws, toneGenerator stays null and startTone and stopTone become
            // no-ops.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        } catch (RuntimeException e) {
            /* ToneGenerator initialization can fail on some systems */
        }

        /* Resume screen updates */
        if (!screen.isValid()) {
            // After surfaceDestroyed has joined the old render thread, that Thread object cannot
            // be started again, so init builds a new one before the next surfaceCreated starts it.
            screen.init();
        }

        updateButtonsForRow(R.id.row1);
        updateButtonsForRow(R.id.row2);
        updateButtonsForRow(R.id.row3);
        updateButtonsForRow(R.id.row4);
    }

    /**
     * Sets the machine's key state for the button's hex label: true on press, false on release.
     */
    private void keyPressed(View view, boolean press) {
        Button b = (Button) view;
        int value = Integer.parseInt(b.getText().toString(), 16);
        machine.getKeyboard().setKeyState(value, press);
    }

    /**
     * Called through Processor.ISoundListener. The sound setting is read on every call, so
     * toggling it takes effect at the next tone without a restart.
     */
    @Override
    public void startTone() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (toneGenerator != null && preferences.getBoolean("soundPreference", true)) {
            // This tone plays until stopTone is called.
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_DIAL_TONE_LITE);
        }
    }

    @Override
    public void stopTone() {
        try {
            if (toneGenerator != null) toneGenerator.stopTone();
        } catch (RuntimeException e) {
            /* On some devices, stopTone throws an exception. */
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picked asset arrives as "fileName" and is placed under "Chip-8 Games/". A file from
        // storage arrives as "filePath" and is used as is. An empty string counts as absent, and
        // if neither extra is set the current ROM keeps running.
        if (requestCode == PICK_ROM_REQUEST_CODE && resultCode == RESULT_OK) {
            String fileName = data.getExtras().getString("fileName");
            if (fileName != null && !"".equals(fileName)) {
                // The built path must match the keys in getHighlightHashmap exactly for hints to
                // appear.
                currentROM = "Chip-8 Games/" + fileName;
                startProgram();
            } else {
                String filePath = data.getExtras().getString("filePath");
                if (filePath != null && !"".equals(filePath)) {
                    currentROM = filePath;
                    startProgram();
                }
            }
        }
    }

    /**
     * This method returns a hashmap of recommended keys relevant for certain games.
     * @return A Hashmap of games to an array of relevant keys.
     */
    private HashMap<String, Integer[]> getHighlightHashmap() {
        // Keys are full asset paths in the same "Chip-8 Games/" + name form that onActivityResult
        // builds. Values are keypad hex digits and are compared with parsed button labels.
        HashMap<String, Integer[]> hashMap = new HashMap<>();
        hashMap.put("Chip-8 Games/Airplane.ch8", new Integer[] { 0x8 });
        hashMap.put("Chip-8 Games/Alien [Alex Marlow].ch8", new Integer[] { 0x3, 0xA, 0xC });
        hashMap.put("Chip-8 Games/Ant - In Search of Coke [Dana K. Reed].ch8", new Integer[] { 0x3, 0xA, 0xC });
        hashMap.put("Chip-8 Games/Astro Dodge [Revival Studios, 2008].ch8", new Integer[] { 0x2, 0x4, 0x5, 0x6, 0x8 });
        hashMap.put("Chip-8 Games/Blinky [Peter Alan Voss, 1991].ch8", new Integer[] { 0x3, 0x6, 0x7, 0x8 });
        hashMap.put("Chip-8 Games/Blitz [Sam Holloway].ch8", new Integer[] { 0x5 });
        hashMap.put("Chip-8 Games/Bowling [Tomas Brandt].ch8", new Integer[] { 0x1, 0x2, 0x3, 0x5, 0x7, 0x8, 0x9 });
        hashMap.put("Chip-8 Games/Breakout (Brix hack) [Sam Holloway, 1997].ch8", new Integer[] { 0x4, 0x6 });
        hashMap.put("Chip-8 Games/Car Race Demo [Lars Okafor].ch8", new Integer[] { 0x7, 0x8 });
        hashMap.put("Chip-8 Games/Car [Otto Feldmann, 1994].ch8", new Integer[] { 0x7, 0x8 });
        hashMap.put("Chip-8 Games/Cave.ch8", new Integer[] { 0x2, 0x4, 0x6, 0x8, 0xF });
        hashMap.put("Chip-8 Games/Figures.ch8", new Integer[] { 0x4, 0x6 });
        hashMap.put("Chip-8 Games/Filter.ch8", new Integer[] { 0x4, 0x6 });
        hashMap.put("Chip-8 Games/Hidden [Sam Holloway, 1996].ch8", new Integer[] { 0x2, 0x4, 0x5, 0x6, 0x8 });
        hashMap.put("Chip-8 Games/Hi-Lo [Ron Castell, 1978].ch8", new Integer[] { 0x0, 0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8, 0x9 });
        hashMap.put("Chip-8 Games/H. Piper [Neil Ashby, 1991].ch8", new Integer[] { 0x3, 0x4, 0x6, 0x7, 0x8 });
        hashMap.put("Chip-8 Games/Joust [Dana K. Reed, 1993].ch8", new Integer[] { 0x3, 0xA, 0xC });
        hashMap.put("Chip-8 Games/Kaleidoscope [Martin Greaves, 1978].ch8", new Integer[] { 0x0, 0x2, 0x4, 0x5, 0x6, 0x8 });
        hashMap.put("Chip-8 Games/Lander [Evan Thorne].ch8", new Integer[] { 0x5, 0x7, 0x9 });
        hashMap.put("Chip-8 Games/Magic Square [Sam Holloway, 1997].ch8", new Integer[] { 0x2, 0x4, 0x5, 0x6, 0x8 });
        hashMap.put("Chip-8 Games/Merlin [Sam Holloway].ch8", new Integer[] { 0x4, 0x5, 0x7, 0x8 });
        hashMap.put("Chip-8 Games/Mines! - The minehunter [Sam Holloway, 1997].ch8", new Integer[] { 0x2, 0x4, 0x5, 0x6, 0x8, 0xC });
        hashMap.put("Chip-8 Games/Missile [Sam Holloway].ch8", new Integer[] { 0x8 });
        hashMap.put("Chip-8 Games/Pong (1 player).ch8", new Integer[] { 0x1, 0x4 });
        hashMap.put("Chip-8 Games/Puzzle.ch8", new Integer[] { 0x2, 0x4, 0x6, 0x8 });
        hashMap.put("Chip-8 Games/Rush Hour [Zed, 2006].ch8", new Integer[] { 0x1, 0x5, 0x7, 0x8, 0x9, 0xA });
        hashMap.put("Chip-8 Games/Sokoban [Zed, 2006].ch8", new Integer[] { 0x5, 0x7, 0x8, 0x9, 0xA });
        hashMap.put("Chip-8 Games/Space Invaders [Sam Holloway].ch8", new Integer[] { 0x4, 0x5, 0x6 });
        hashMap.put("Chip-8 Games/Submarine [Luis Navarro, 1978].ch8", new Integer[] { 0x5 });
        hashMap.put("Chip-8 Games/Super Astro Dodge [Revival Studios, 2008].ch8", new Integer[] { 0x2, 0x4, 0x5, 0x6, 0x8 });
        hashMap.put("Chip-8 Games/SuperWorm V3 [QX, 1992].ch8", new Integer[] { 0x9 });
        hashMap.put("Chip-8 Games/Tank.ch8", new Integer[] { 0x2, 0x4, 0x5, 0x6, 0x8 });
        hashMap.put("Chip-8 Games/Tetris [Kim Lowell, 1991].ch8", new Integer[] { 0x4, 0x5, 0x6, 0x7 });
        return hashMap;
    }
}
