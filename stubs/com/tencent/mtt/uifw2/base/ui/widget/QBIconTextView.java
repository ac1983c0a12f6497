// Stand-in for the host UI framework's icon-and-text view: a LinearLayout holding a text view with an optional
// icon beside the text and a red dot at the top right.
package com.tencent.mtt.uifw2.base.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.widget.LinearLayout;

public class QBIconTextView extends QBLinearLayout {
    public final QBTextView textView;
    boolean topRightIcon;

    public QBIconTextView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setWillNotDraw(false);
        textView = new QBTextView(context);
        textView.setMaxLines(1); // one line, cut at its end: no scrolling, so it draws in a bar that is not in a window too
        textView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        addView(textView, new LinearLayout.LayoutParams(-2, -2));
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    /** Pixels. */
    public void setTextSize(float px) {
        textView.setTextSize(px);
    }

    public void setTextColorNormalPressIds(int normalId, int pressedId, int disabledId, int alpha) {
        textView.setTextColorIds(normalId, pressedId, disabledId, alpha);
    }

    /** The icon after the text (normal, pressed, disabled images and mask colour); all 0 removes it. */
    public void setDrawableIds(int normalId, int pressedId, int disabledId, int maskColorId) {
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                QBResources.states(getContext(), QBResources.getDrawable(getContext(), normalId), pressedId), null);
    }

    public void setDrawablePadding(int px) {
        textView.setCompoundDrawablePadding(px);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textView.setEnabled(enabled);
    }

    public void showTopRightIcon(boolean show) {
        topRightIcon = show;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (topRightIcon) {
            QBResources.drawTopRightDot(canvas, this, 0, getPaddingRight());
        }
    }
}
