/*
 * Wires one Keyboard and one Screen into a Processor and exposes all three, so outside code and
 * the processor act on the same keyboard and screen objects. Loading a program initializes and
 * seeds the processor before copying the program in, while quick save, quick load and pause go
 * straight to the processor.
 */
package com.ralrelio.chip8.emulation;

/**
 * Represents a System
 */
public class VirtualMachine {
    public static final int CLOCK_SPEED = 500;
    public static final int CLOCK_SPEED_HI_RES = 1000;
    public static final int REGISTER_DECAY_SPEED = 60;

    private Keyboard keyboard;
    private Screen screen;
    Processor processor;

    private boolean loaded;

    public VirtualMachine() {
        keyboard = new Keyboard();
        screen = new Screen();
        processor = new Processor(keyboard, screen);
        loaded = false;
    }//ctor

    /**
     * Loads program into memory
     *
     * @param program
     */
    public boolean loadProgram(int[] program,
                               boolean isInCompatMode,
                               boolean isInSuperChipCompatMode) {
        // Initialization runs before the load so the new program starts from the processor's reset
        // state; seeding with the current clock time makes random results differ from run to run.
        processor.initialize();
        processor.setRandomSeed(System.currentTimeMillis());
        this.loaded = processor.loadProgram(program);

        processor.setIsInCompatMode(isInCompatMode);
        processor.setIsInSuperChipCompatMode(isInSuperChipCompatMode);

        // Clearing this flag makes Screen.load report failure until a new screen save is made.
        screen.clearIsSaved();

        return this.loaded;
    }//loadProgram

    public void quickSave() {
        processor.save();
    }//quickSave

    public boolean quickLoad() {
        return processor.load();
    }//quickLoad

    /**
     * Returns the state just set, so true means the processor is now paused.
     */
    public boolean togglePauseState() {
        boolean newPausedState = !processor.getPaused();

        processor.setPaused(newPausedState);

        return newPausedState;
    }//togglePauseState

    public Screen getScreen() {
        return screen;
    }

    public Keyboard getKeyboard() {
        return keyboard;
    }

    public Processor getProcessor() {
        return processor;
    }

    public boolean isLoaded() {
        return loaded;
    }

}//VirtualMachine
