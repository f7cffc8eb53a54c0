// Stand-in for a supertooltips tooltip view: the tooltip's content on its colour, sliding in from the top when shown.
package com.spyhunter99.supertooltips;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ToolTipView extends FrameLayout {
    private final ToolTip toolTip;

    ToolTipView(Context context, ToolTip toolTip) {
        super(context);
        this.toolTip = toolTip;
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (6 * density);
        setPadding(padding, padding, padding, padding);
        setBackgroundColor(toolTip.color);
        if (toolTip.shadow) {
            ViewCompat.setElevation(this, 4 * density);
        }
        if (toolTip.contentView != null) {
            addView(toolTip.contentView);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (toolTip.animationType == ToolTip.AnimationType.FROM_TOP) {
            setAlpha(0f);
            setTranslationY(-16 * getResources().getDisplayMetrics().density);
            animate().alpha(1f).translationY(0f).setDuration(200);
        }
    }

    /**
     * Detaches at once with no exit animation, unlike the library's remove, which animates the
     * tooltip out first.
     */
    public void remove() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
