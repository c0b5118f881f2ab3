/*
 * Runs the emulation loop on its own thread. While running is set it spins, and each time enough
 * wall-clock time has passed it steps the processor once and refreshes key states. It then
 * decrements both timers at a fixed rate and repaints the owning view's surface when needed. The
 * view hands it the machine through setMachine and switches it on and off through setRunning.
 * Until a loaded machine is present, each pass does nothing.
 */
package com.ralrelio.chip8;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.preference.PreferenceManager;

import com.ralrelio.chip8.emulation.VirtualMachine;

public class GameThread extends Thread {

    private ScreenSurfaceView view;
    /**
     * Volatile because setRunning is called from another thread while run polls this flag;
     * clearing it ends the loop at its next check.
     */
    private volatile boolean running = false;

    private VirtualMachine machine;

    /**
     * Wall-clock millis of the last instruction step and the last timer decrement; both start at 0
     * so the first pass fires at once.
     */
    private long lastTime;
    private long lastDelayTime;

    /**
     * Cleared by setRunning so the first step after a start paints even if the screen is not
     * dirty.
     */
    private boolean hasDrawn;

    public GameThread(ScreenSurfaceView view) {
        this.view = view;
        lastTime = 0;
        lastDelayTime = 0;
    }

    void setRunning(boolean run) {
        running = run;
        hasDrawn = false;
    }

    @Override
    public void run() {
        while (running) {
            // Run at 500 instructions/sec in normal mode or 1000 instructions/sec in high resolution mode, scaled by the speed setting
            if (machine != null && machine.isLoaded()) {
                // Calculate what instruction frequency we should be running at
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
                String speedPreferenceString = preferences.getString("speedPreference", "1.0");
                float speedPreference = Float.valueOf(speedPreferenceString);
                int computedSpeed = machine.getScreen().isInHighResolutionMode()
                        ? VirtualMachine.CLOCK_SPEED_HI_RES : VirtualMachine.CLOCK_SPEED;
                // The interval in ms is (1000 / clock constant) / speed: a constant of 500 at
                // speed 2.0 gives 1 ms. Elapsed time is in whole milliseconds, so any interval
                // under 1 ms still lets at most one step through per millisecond tick.
                if ((System.currentTimeMillis() - lastTime) >= (1000.0 / computedSpeed) / speedPreference) {
                    lastTime = System.currentTimeMillis();
                    synchronized (this) {
                        machine.getProcessor().process();
                        machine.getKeyboard().refreshKeyStates();

                        /* Decrement timers at 60Hz rate */
                        if (System.currentTimeMillis() - lastDelayTime >= 1000.0 / VirtualMachine.REGISTER_DECAY_SPEED) {
                            machine.getProcessor().decrementSoundTimer();
                            machine.getProcessor().decrementDelayTimer();
                            lastDelayTime = System.currentTimeMillis();
                        }

                        /* Draw to screen */
                        if (view.isValid()) {

                            /* Only redraw if changes have been made or a forced redraw is required */
                            if (machine.getScreen().isDirty() || !hasDrawn) {
                                // lockCanvas returns null when the surface is not available; then
                                // nothing is posted and hasDrawn keeps its value, so a pending
                                // forced paint is retried on the next step.
                                Canvas canvas = view.getHolder().lockCanvas();
                                if (canvas != null) {
                                    synchronized (view.getHolder()) {
                                        view.drawScreen(canvas);
                                    }
                                    view.getHolder().unlockCanvasAndPost(canvas);

                                    hasDrawn = true;
                                }
                            }

                            /* Reset dirty flag */
                            machine.getScreen().resetDirtyFlag();
                        }
                    }
                }
            }
        }
    }

    public void setMachine(VirtualMachine machine) {
        this.machine = machine;
    }

    public boolean isRunning() {
        return running;
    }
}
