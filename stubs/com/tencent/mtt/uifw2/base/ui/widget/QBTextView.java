// Stand-in for the host UI framework's text view: a TextView whose set...Id(s) setters take resource ids and whose
// setTextSize(float) takes pixels (the callers pass dimension values).
package com.tencent.mtt.uifw2.base.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.widget.TextView;

public class QBTextView extends TextView {
    public QBTextView(Context context) {
        super(context);
    }

    @Override
    public void setTextSize(float px) {
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }

    public void setTextColorId(int colorId) {
        setTextColor(QBResources.getColor(getContext(), colorId));
    }

    public void setTextColorNormalId(int colorId) {
        setTextColorId(colorId);
    }

    public void setTextColorNormalIds(int colorId) {
        setTextColorId(colorId);
    }

    /** A colour state list resource. */
    public void setTextColorStateId(int colorListId) {
        setTextColor(getResources().getColorStateList(colorListId, getContext().getTheme()));
    }

    public void setTextColorIds(int normalId, int pressedId) {
        setTextColorIds(normalId, pressedId, 0, 255);
    }

    /** Normal, pressed and disabled colours; alpha (0-255) is applied to the disabled one. */
    public void setTextColorIds(int normalId, int pressedId, int disabledId, int alpha) {
        setTextColor(QBResources.textColors(getContext(), normalId, pressedId, disabledId, alpha));
    }

    public void setBackgroundIds(int drawableId, int colorId) {
        setBackground(QBResources.background(getContext(), drawableId, colorId));
    }

    /** Normal and pressed backgrounds, each a drawable or a colour. */
    public void setBackgroundIds(int normalDrawableId, int normalColorId, int pressedDrawableId, int pressedColorId) {
        StateListDrawable d = new StateListDrawable();
        Drawable pressed = QBResources.background(getContext(), pressedDrawableId, pressedColorId);
        if (pressed != null) {
            d.addState(new int[] {android.R.attr.state_pressed}, pressed);
        }
        Drawable normal = QBResources.background(getContext(), normalDrawableId, normalColorId);
        d.addState(new int[0], normal != null ? normal : new ColorDrawable(0));
        setBackground(d);
    }

    public void setUseBoldText(boolean bold) {
        setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    /** The host's title style: bold and on one line. */
    public void setUseTitleStyle(boolean title) {
        setUseBoldText(title);
        setSingleLine(title);
    }
}
