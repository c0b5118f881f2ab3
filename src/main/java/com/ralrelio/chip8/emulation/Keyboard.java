package com.ralrelio.chip8.emulation;

/**
 * Sixteen keys, indices 0 to 15; any other index throws ArrayIndexOutOfBoundsException.
 */
public class Keyboard {
    //Keypad keys
    boolean keys[] = new boolean[16];

    //Keys are held for 4 processor cycles after being pressed
    int keyBuffer[] = new int[16];

    //Listener, currently only used when a key is released
    IKeyboardListener listener;

    public Keyboard() {
        resetKeys();
    }//ctor

    private void resetKeys() {
        for (int x = 0; x < keys.length; x++) {
            keys[x] = false;
            keyBuffer[x] = 0;
        }//for
    }//resetKeys

    public void setListener(IKeyboardListener listener) {
        this.listener = listener;
    }//setListener

    public void setKeyState(int key, boolean state) {
        boolean releasing = keys[key] != state;

        if (state)
            keyBuffer[key] = 4;

        keys[key] = state;

        // Notifies only when a held key goes up; a press, or releasing a key already up, does not.
        if (!state && releasing && listener != null)
            listener.onKeyPressed(key);
    }//setKeyState

    public boolean getKeyState(int key) {
        // Reading consumes the latch, so a second read before the next refresh returns false
        // unless the key was pressed again.
        boolean retVal = keyBuffer[key] != 0;
        keyBuffer[key] = 0; //reset buffer each time it's read
        return retVal;
    }//getKeyState

    /**
     * A held key is set to 4 and then decays to 3, so it reads true every tick. After release it
     * reads true until the third refresh.
     */
    public void refreshKeyStates() { //Called at beginning of processor tick
        for (int x = 0; x < 16; x++) { //process each key in array

            //If key has been pressed currently, put 4 into buffer
            //else do nothing (let it decay)
            keyBuffer[x] = (keys[x]) ? 4 : keyBuffer[x];

            //If key has been pressed recently
            if (keyBuffer[x] > 0)
                keyBuffer[x]--; //decay by 1
        }//for
    }//refreshKeyStates

    interface IKeyboardListener {
        void onKeyPressed(int key);
    }//IKeyboardListener

}//Keyboard
