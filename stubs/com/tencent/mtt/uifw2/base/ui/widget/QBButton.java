// Stand-in for the host UI framework's button: a clickable QBTextView.
package com.tencent.mtt.uifw2.base.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class QBButton extends QBTextView {
    public QBButton(Context context) {
        super(context);
        setClickable(true);
        setFocusable(true);
    }

    /** Normal, disabled and selected drawables, a colour used when there is no normal drawable, the pressed
     * drawable, and the alpha (0-255) of the disabled look. */
    public void setBackgroundIds(int normalId, int disabledId, int selectedId, int colorId, int pressedId, int alpha) {
        StateListDrawable d = new StateListDrawable();
        Drawable normal = QBResources.background(getContext(), normalId, colorId);
        if (pressedId != 0) {
            d.addState(new int[] {android.R.attr.state_pressed}, QBResources.getDrawable(getContext(), pressedId));
        }
        if (selectedId != 0) {
            d.addState(new int[] {android.R.attr.state_selected}, QBResources.getDrawable(getContext(), selectedId));
        }
        Drawable disabled = disabledId != 0 ? QBResources.getDrawable(getContext(), disabledId)
                : normal != null && normal.getConstantState() != null ? normal.getConstantState().newDrawable().mutate() : null;
        if (disabled != null) {
            disabled.setAlpha(alpha);
            d.addState(new int[] {-android.R.attr.state_enabled}, disabled);
        }
        if (normal != null) {
            d.addState(new int[0], normal);
        }
        setBackground(d);
    }
}
