// Stand-in for the host UI framework's check box.
package com.tencent.mtt.uifw2.base.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.CheckBox;

public class QBCheckBox extends CheckBox {
    public QBCheckBox(Context context) {
        super(context);
    }

    /** The width of the box with its padding. */
    public int getBoxWidth() {
        Drawable box = getButtonDrawable();
        return (box != null ? box.getIntrinsicWidth() : 0) + getPaddingLeft() + getPaddingRight();
    }
}
