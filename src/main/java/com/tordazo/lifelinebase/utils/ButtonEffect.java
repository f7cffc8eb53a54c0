package com.tordazo.lifelinebase.utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Press feedback for buttons: the view shrinks and dims slightly while touched. The touch is not
 * consumed, so the view's click listener still fires.
 */
public class ButtonEffect {

    private static final float PRESSED_SCALE = 0.94f;
    private static final float PRESSED_ALPHA = 0.8f;
    private static final long DURATION = 80;

    public static void pressEffect(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).alpha(PRESSED_ALPHA).setDuration(DURATION).start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(DURATION).start();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }
}
