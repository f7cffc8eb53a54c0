/*
 * Counts a number shown in a text view from a start value to a target, writing each step into a
 * format string with US digit grouping. animateText resets the state and schedules a Handler
 * runnable. Each tick interpolates linearly by elapsed time, clamps toward the target and reposts
 * itself until the shown value equals the target.
 */
package com.tordazo.lifelinebase;

import android.content.Context;
import android.os.Handler;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.text.NumberFormat;
import java.util.Locale;

public class RollupTextview extends AppCompatTextView {
    /**
     * Character delay in milliseconds.
     */
    private long mDelay = 50;
    /**
     * animateText removes any pending tick before posting, so a restart keeps a single chain of
     * ticks.
     */
    private final Handler mHandler = new Handler();
    private int mTargetValue;
    private int mCurrentValue;
    private String mText;
    private long mDuration;
    private long  mElapsedTime;
    private int mStartValue;

    public RollupTextview(Context context) {
        super(context);
    }

    public RollupTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * txt needs one format slot for a string, since the number is inserted already grouped, e.g.
     * 1234567 as "1,234,567".
     */
    public void animateText(String txt, int targetValue, int startValue, long duration) {
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        mText = txt;
        mTargetValue = targetValue;
        mStartValue = startValue;
        mCurrentValue = startValue;
        mDuration = duration;
        mElapsedTime = 0;

        setText(String.format(mText, NumberFormat.getNumberInstance(Locale.US).format(mStartValue)));
        mHandler.removeCallbacks(runnable);
        mHandler.postDelayed(runnable, mDelay);
    }

    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            int displacement = mTargetValue - mCurrentValue;
            if (displacement != 0) {
                // E.g. start 0, target 1000, duration 500, delay 50: ticks show 0, 100, 200 and so
                // on, reaching 1000 when elapsed is 500.
                long newValue = (long) mStartValue + (long) ((float) mElapsedTime / mDuration * (mTargetValue - mStartValue));
                // Clamp so the value never overshoots the target in either direction
                if (mTargetValue > mStartValue) {
                    mCurrentValue = (int) Math.min(mTargetValue, newValue);
                } else {
                    mCurrentValue = (int) Math.max(mTargetValue, newValue);
                }
                
                mElapsedTime += mDelay;

                // Forces the target once time runs out; a zero duration gives NaN progress, which
                // casts to 0 and then jumps to the target.
                if (mElapsedTime > mDuration) {
                    mCurrentValue = mTargetValue;
                }
                setText(String.format(mText, NumberFormat.getNumberInstance(Locale.US).format(mCurrentValue)));

                // Reposts after the target is reached too; the next tick sees zero displacement
                // and stops.
                mHandler.postDelayed(runnable, mDelay);
            }
        }
    };

    /**
     * Sets both the tick interval and the time added per tick, so total time stays near the
     * duration.
     */
    public void setCharacterDelay(long millis) {
        mDelay = millis;
    }
}
