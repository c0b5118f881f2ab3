package com.ralrelio.chip8.emulation;

import java.util.Arrays;

/**
 * Adapter class for adapting the 1-bit representation of the screen
 * which requires XOR'ing with the screen rather than setting a pixel
 */
public class Screen {
    private static int SIZE_X = 64;
    private static int SIZE_Y = 32;

    private static int EXTENDED_SIZE_X = 128;
    private static int EXTENDED_SIZE_Y = 64;

    /**
     * Indexed [x][y]. Dimensions always match the current mode, because setHighResolution and load
     * change both together.
     */
    private boolean pixels[][];
    private boolean isDirty;

    private boolean highResEnabled;

    //save state information
    boolean isSaved;
    private boolean saved_highResEnabled;
    private boolean saved_pixels[][];

    public Screen() {
        pixels = new boolean[SIZE_X][SIZE_Y];
        isDirty = false;
        highResEnabled = false;
        this.clearIsSaved();
    }//ctor

    /**
     * Makes load return false until the next save; the saved pixels themselves are kept.
     */
    public void clearIsSaved() {
        isSaved = false;
    }

    /**
     * Toggles a pixel to the new value
     *
     * @param x
     * @param y
     * @param isOn
     * @return true if this action caused a pixel to be turned off, else false
     */
    boolean togglePixel(int x, int y, boolean isOn) {
        // XOR means isOn false never changes a pixel, and the result is true only when isOn true
        // hits a pixel that was on. There is no bounds check here, unlike getPixel, so callers
        // must pass in-range coordinates.
        boolean didTurnOffPixel;
        boolean startValue = pixels[x][y];

        pixels[x][y] = pixels[x][y] ^ isOn;

        didTurnOffPixel = startValue != pixels[x][y] && !pixels[x][y];

        // Dirty only on an actual change, so a draw that alters nothing does not force a redraw.
        if (startValue != pixels[x][y])
            isDirty = true;

        return didTurnOffPixel;
    }//togglePixel

    /**
     * Gets a pixel value
     *
     * @param x
     * @param y
     * @return true if pixel was on, else false
     */
    public boolean getPixel(int x, int y) {
        // Any out-of-range coordinate, negative included, reads as off instead of throwing.
        boolean isOn = false; //default value if x,y out of bounds for pixels[][]

        try {
            isOn = pixels[x][y];
        } catch (ArrayIndexOutOfBoundsException exc) {
            //ignore, return false value
        }

        return isOn;
    }//getPixel

    /**
     * Determines is all pixels are off
     *
     * @return true if all pixels are off, else false
     */
    boolean isCleared() {
        for (int y = 0; y < ((highResEnabled) ? EXTENDED_SIZE_Y : SIZE_Y); y++)
            for (int x = 0; x < ((highResEnabled) ? EXTENDED_SIZE_X : SIZE_X); x++)
                if (pixels[x][y])
                    return false;

        return true;
    }//isCleared

    /**
     * Clears all pixel values to false
     */
    public void clear() {
        for (int y = 0; y < ((highResEnabled) ? EXTENDED_SIZE_Y : SIZE_Y); y++)
            for (int x = 0; x < ((highResEnabled) ? EXTENDED_SIZE_X : SIZE_X); x++)
                pixels[x][y] = false;

        // Set even if the screen was already blank, so a clear always triggers a redraw.
        isDirty = true;
    }

    public void resetDirtyFlag() {
        if (isDirty)
            isDirty = false;
    }//resetDirtyFlag

    public boolean isDirty() {
        return isDirty;
    }

    public int getWidth() {
        return (highResEnabled) ? EXTENDED_SIZE_X : SIZE_X;
    }

    public int getHeight() {
        return (highResEnabled) ? EXTENDED_SIZE_Y : SIZE_Y;
    }

    public void setHighResolution(boolean highResEnabled) {
        // Switching modes discards the picture, and the new buffer starts all off. Calling with
        // the current mode keeps the pixels.
        if (highResEnabled != this.highResEnabled) {
            this.highResEnabled = highResEnabled;

            //Reallocate the pixel buffer for the new resolution
            pixels = new boolean[(highResEnabled)
                    ? EXTENDED_SIZE_X
                    : SIZE_X][(highResEnabled)
                    ? EXTENDED_SIZE_Y
                    : SIZE_Y];
        }//if
    }//setHighResolution

    /**
     * Scrolls Screen down the given number of pixels
     *
     * @param numPixelsToScroll
     */
    public void scrollDown(int numPixelsToScroll) {
        //Scroll Pixels
        for (int y = ((highResEnabled) ? EXTENDED_SIZE_Y : SIZE_Y) - 1; y >= 0; y--)
            for (int x = 0; x < ((highResEnabled) ? EXTENDED_SIZE_X : SIZE_X); x++)
                if (y + numPixelsToScroll < ((highResEnabled) ? EXTENDED_SIZE_Y : SIZE_Y))
                    pixels[x][y + numPixelsToScroll] = pixels[x][y];

        //Clear top most rows
        for (int y = 0; y < numPixelsToScroll; y++)
            for (int x = 0; x < ((highResEnabled) ? EXTENDED_SIZE_X : SIZE_X); x++)
                pixels[x][y] = false;

        isDirty = true;
    }//scrollDown

    /**
     * Scrolls Screen right 4 pixels
     */
    public void scrollRight() { //Scroll Pixels
        // Walks right to left so each column is copied before it is overwritten. The start x =
        // width-4 fails the bound check, so columns 0..width-5 land in 4..width-1.
        for (int y = 0; y < ((highResEnabled) ? EXTENDED_SIZE_Y : SIZE_Y); y++)
            for (int x = ((highResEnabled) ? EXTENDED_SIZE_X : SIZE_X) - 4;
                 x >= 0;
                 x--)
                if (x + 4 < ((highResEnabled) ? EXTENDED_SIZE_X : SIZE_X))
                    pixels[x + 4][y] = pixels[x][y];

        //Clear left most columns
        for (int y = 0; y < ((highResEnabled) ? EXTENDED_SIZE_Y : SIZE_Y); y++)
            for (int x = 0; x < 4; x++)
                pixels[x][y] = false;

        isDirty = true;
    }//scrollRight

    /**
     * Scrolls Screen left 4 pixels
     */
    public void scrollLeft() {
        //Scroll Pixels
        for (int y = 0; y < ((highResEnabled) ? EXTENDED_SIZE_Y : SIZE_Y); y++)
            for (int x = 4; x < ((highResEnabled) ? EXTENDED_SIZE_X : SIZE_X); x++)
                pixels[x - 4][y] = pixels[x][y];

        //Clear right most columns
        for (int y = 0; y < ((highResEnabled) ? EXTENDED_SIZE_Y : SIZE_Y); y++)
            for (int x = ((highResEnabled) ? EXTENDED_SIZE_X : SIZE_X) - 4;
                 x < ((highResEnabled) ? EXTENDED_SIZE_X : SIZE_X);
                 x++)
                pixels[x][y] = false;

        isDirty = true;
    }//scrollLeft

    public boolean isInHighResolutionMode() {
        return this.highResEnabled;
    }//isInHighResolutionMode

    public void save() {
        saved_highResEnabled = highResEnabled;
        // Copied so later drawing cannot alter the snapshot.
        saved_pixels = deepCopy(pixels);
        isSaved = true;
    }//save

    public boolean load() {
        boolean didLoadSuccessfully = true;

        // Mode and pixels are restored together so the array size matches the mode. Copying again
        // lets the same snapshot be loaded more than once. With no snapshot nothing changes and
        // false is returned.
        if (isSaved) {
            highResEnabled = saved_highResEnabled;
            isDirty = true;
            pixels = deepCopy(saved_pixels);
        } else {
            didLoadSuccessfully = false;
        }//if-else

        return didLoadSuccessfully;
    }//load

    public static boolean[][] deepCopy(boolean[][] original) {
        if (original == null) {
            return null;
        }

        // Each column is copied separately, and columns may differ in length. A null outer array
        // gives null.
        final boolean[][] result = new boolean[original.length][];
        for (int i = 0; i < original.length; i++) {
            result[i] = Arrays.copyOf(original[i], original[i].length);
        }
        return result;
    }//deepCopy

}//Screen
