/*
 * Provides a button that looks pushed in while touched. Touch-down swaps in the bottom padding
 * from key_padding_bottom_pressed and may give a keyboard-tap vibration, and release restores
 * key_padding_bottom. The padding changes before the event reaches Button, which still handles the
 * touch as usual.
 */
package com.ralrelio.chip8.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.widget.Button;

import com.ralrelio.chip8.R;

public class PushdownButton extends Button {

    public PushdownButton(Context context) {
        super(context);
    }//ctor

    public PushdownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }//ctor

    public PushdownButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }//ctor

    /**
     * The four-argument Button constructor exists only from Lollipop, and the annotation marks
     * that this form needs that API level.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PushdownButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }//ctor

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch-down applies key_padding_bottom_pressed and release applies key_padding_bottom.
        // Other actions, such as move or cancel, leave the padding unchanged.
        if (event.getAction() == MotionEvent.ACTION_UP)
            setPadding(
                    getPaddingLeft(),
                    getPaddingTop(),
                    getPaddingRight(),
                    getResources().getDimensionPixelSize(R.dimen.key_padding_bottom));

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setPadding(
                    getPaddingLeft(),
                    getPaddingTop(),
                    getPaddingRight(),
                    getResources().getDimensionPixelSize(R.dimen.key_padding_bottom_pressed));

            // The setting is read from the default shared preferences on every press, and when no
            // value is stored the default of true turns feedback on.
            if (PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getBoolean("hapticPreference", true)) {
                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            }//if
        }//if

        // Every event is passed on, whatever its action, so Button's own pressed-state and click
        // handling keep working, and its result is returned unchanged.
        return super.onTouchEvent(event);
    }//onTouchEvent
}//PushdownButton
