// Stand-in for a supertooltips tooltip description: content view, colour, shadow and entry animation.
package com.spyhunter99.supertooltips;

import android.view.View;

public class ToolTip {
    /**
     * Only FROM_TOP here; the library also offers FROM_MASTER_VIEW and NONE.
     */
    public enum AnimationType {
        FROM_TOP
    }

    View contentView;
    int color;
    boolean shadow;
    AnimationType animationType;

    public ToolTip withShadow() {
        shadow = true;
        return this;
    }

    public ToolTip withContentView(View contentView) {
        this.contentView = contentView;
        return this;
    }

    public ToolTip withColor(int color) {
        this.color = color;
        return this;
    }

    public ToolTip withAnimationType(AnimationType animationType) {
        this.animationType = animationType;
        return this;
    }
}
