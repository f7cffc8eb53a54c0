// Stand-in for the supertooltips layer: makes tooltip views placed under their anchor views.
package com.spyhunter99.supertooltips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ToolTipRelativeLayout extends RelativeLayout {

    public ToolTipRelativeLayout(Context context) {
        super(context);
    }

    public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns a tooltip view laid out just below the anchor, at the anchor's left edge. The caller
     * adds it to this layout (addView) to show it.
     */
    public ToolTipView showToolTipForView(ToolTip toolTip, View anchor) {
        ToolTipView view = new ToolTipView(getContext(), toolTip);
        int[] layoutOnScreen = new int[2];
        int[] anchorOnScreen = new int[2];
        getLocationOnScreen(layoutOnScreen);
        anchor.getLocationOnScreen(anchorOnScreen);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = anchorOnScreen[0] - layoutOnScreen[0];
        params.topMargin = anchorOnScreen[1] - layoutOnScreen[1] + anchor.getHeight();
        view.setLayoutParams(params);
        return view;
    }
}
