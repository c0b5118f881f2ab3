/*
 * A SurfaceView that owns the emulator's render thread and paints the machine's pixels. The
 * surface callbacks drive that thread: surfaceCreated marks the view valid and starts it, and
 * surfaceDestroyed stops it and waits for it to finish. drawScreen is called from that thread. It
 * scales the machine's pixel grid to the view width, centres it vertically and takes its two
 * colours from the colour theme setting.
 */
package com.ralrelio.chip8;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ralrelio.chip8.emulation.VirtualMachine;

public class ScreenSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder holder;
    private GameThread gameThread;
    /**
     * True only between surfaceCreated and surfaceDestroyed; the render thread checks it before
     * locking the canvas.
     */
    boolean valid;
    VirtualMachine machine;

    public ScreenSurfaceView(Context context) {
        super(context);
        init();
    }

    public ScreenSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScreenSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScreenSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Each call makes a fresh GameThread, since a finished Thread cannot be restarted. During
     * construction machine is still null, so the thread gets it later through setMachine.
     */
    void init() {
        holder = getHolder();
        holder.addCallback(this);
        gameThread = new GameThread(this);
        gameThread.setPriority(Thread.NORM_PRIORITY + 2);
        gameThread.setMachine(machine);
        valid = false;
    }

    public boolean isValid() {
        return valid;
    }

    public void setMachine(VirtualMachine machine) {
        this.machine = machine;
        if (gameThread != null) gameThread.setMachine(machine);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        valid = true;
        gameThread.setRunning(true);
        // start throws if this thread object was already started, so init must have replaced it
        // since the last surfaceCreated.
        gameThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        valid = false;
        /* Shut down the thread */
        boolean retry = true;
        // Clears the flag first so the loop exits, then joins. InterruptedException is swallowed
        // and the join retried, so this returns only after the thread has stopped touching the
        // surface.
        gameThread.setRunning(false);
        while (retry) {
            try {
                gameThread.join();
                retry = false;
            } catch (InterruptedException e) {

            }
        }
    }

    public GameThread getThread() {
        return gameThread;
    }

    public void drawScreen(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        if (machine != null) {
            float width = machine.getScreen().getWidth();
            float height = machine.getScreen().getHeight();
            // Pixel size comes from the width alone. For example, a 1080 px wide view and a 64 px
            // machine width give 16.875. With a height of 32 the image is 540 px tall, so a 900 px
            // view gets yOffset = (900 - 540) / 2 = 180.
            float pixelSize = getMeasuredWidth() / width;

            /* Centre vertically */
            float yOffset = ((getMeasuredHeight() - pixelSize * height) / 2);

            /* Draw background */
            Paint p = new Paint();
            p.setColor(getBackgroundColor());
            // The themed background fills only the emulated area; the bands above and below stay
            // black from drawColor.
            canvas.drawRect(0, yOffset, getMeasuredWidth(), yOffset + (height * pixelSize), p);

            p = new Paint();
            p.setColor(getForegroundColor());
            // Amount inset on every side of each lit pixel; at 0 neighbouring pixels touch with no
            // gap.
            float pixelSlop = 0;
            for (int x=0;x<width;x++) {
                for (int y=0;y<height;y++) {
                    if (machine.getScreen().getPixel(x, y)) {
                        canvas.drawRect((x * pixelSize)+pixelSlop, (y * pixelSize) + yOffset + pixelSlop, ((x+1) * pixelSize)-pixelSlop, ((y+1) * pixelSize) + yOffset - pixelSlop, p);
                    }
                }
            }
        }
    }

    public int getBackgroundColor() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        // Themes are stored as strings "0" to "7"; any other value falls back to the same colour
        // as "0".
        String colorTheme = preferences.getString("colorThemePreference", "0");
        switch (colorTheme) {
            case "0":
                return Color.argb(0xFF, 15, 15, 15);
            case "1":
                return Color.argb(0xFF, 221, 221, 255);
            case "2":
                return Color.argb(0xFF, 0, 32, 0);
            case "3":
                return Color.argb(0xFF, 0, 0, 238);
            case "4":
                return Color.argb(0xFF, 67, 67, 231);
            case "5":
                return Color.argb(0xFF, 139, 149, 107);
            case "6":
                return Color.argb(0xFF, 3, 1, 2);
            case "7":
                return Color.argb(0xFF, 102, 34, 0);
            default:
                return Color.argb(0xFF, 15, 15, 15);
        }
    }

    public int getForegroundColor() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        // Read separately from getBackgroundColor, so each drawScreen call reads the preference
        // twice. Themes "0" and "1" use the same two colours with foreground and background
        // swapped.
        String colorTheme = preferences.getString("colorThemePreference", "0");
        switch (colorTheme) {
            case "0":
                return Color.argb(0xFF, 221, 221, 255);
            case "1":
                return Color.argb(0xFF, 15, 15, 15);
            case "2":
                return Color.argb(0xFF, 15, 221, 15);
            case "3":
                return Color.argb(0xFF, 238, 238, 238);
            case "4":
                return Color.argb(0xFF, 165, 165, 255);
            case "5":
                return Color.argb(0xFF, 31, 31, 31);
            case "6":
                return Color.argb(0xFF, 253, 0, 2);
            case "7":
                return Color.argb(0xFF, 170, 170, 0);
            default:
                return Color.argb(0xFF, 221, 221, 255);
        }
    }
}
