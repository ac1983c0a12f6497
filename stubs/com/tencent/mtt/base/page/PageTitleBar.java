// Stand-in for the host browser's page title bar: a horizontal bar with a left button, a title and a right
// button line, built by the create... methods in that order.
package com.tencent.mtt.base.page;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.tencent.mtt.uifw2.base.ui.widget.QBIconTextView;
import com.tencent.mtt.uifw2.base.ui.widget.QBLinearLayout;
import com.tencent.mtt.uifw2.base.ui.widget.QBResources;
import com.tencent.mtt.uifw2.base.ui.widget.QBTextView;

public class PageTitleBar extends QBLinearLayout {
    public IconButton leftButton;
    public QBIconTextView titleView;
    public QBLinearLayout rightLayout;
    /** Horizontal padding of the buttons, 8dp. */
    public int padding;

    public PageTitleBar(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The host's bars are opaque, so what lies below (the reader's text) does not show through.
        setBackgroundColor(0xFFF7F7F7);
        padding = (int) (8 * context.getResources().getDisplayMetrics().density);
    }

    /** A button (icon and text) at the left of the bar. */
    public IconButton creatBtnLine(String text, int iconId, View.OnClickListener listener, int id) {
        IconButton button = new IconButton(getContext());
        button.setId(id);
        button.setText(text);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setCompoundDrawablesWithIntrinsicBounds(QBResources.getDrawable(getContext(), iconId), null, null, null);
        button.setPadding(padding, 0, padding, 0);
        button.setOnClickListener(listener);
        addView(button, new LinearLayout.LayoutParams(-2, -1));
        return button;
    }

    /** The title, taking the room between the left button and the right line. */
    public QBIconTextView createTitleView(String text, int textSize, int maxLines, int id) {
        QBIconTextView title = new QBIconTextView(getContext());
        title.setId(id);
        title.setGravity(Gravity.CENTER);
        title.setText(text);
        if (textSize > 0) {
            title.setTextSize(textSize);
        }
        title.textView.setMaxLines(Math.max(1, maxLines));
        addView(title, new LinearLayout.LayoutParams(0, -1, 1f));
        return title;
    }

    /** A line of buttons at the right of the bar, holding one icon button to start with. */
    public QBLinearLayout createRightButtonLine(String text, int iconId, View.OnClickListener listener, int id) {
        QBLinearLayout line = new QBLinearLayout(getContext());
        line.setGravity(Gravity.CENTER_VERTICAL);
        IconButton button = new IconButton(getContext());
        button.setId(id);
        button.setText(text);
        button.setCompoundDrawablesWithIntrinsicBounds(QBResources.getDrawable(getContext(), iconId), null, null, null);
        button.setOnClickListener(listener);
        line.addView(button, new LinearLayout.LayoutParams(-2, -1));
        addView(line, new LinearLayout.LayoutParams(-2, -1));
        return line;
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /** A text button with an optional red dot at its top right. */
    public static class IconButton extends QBTextView {
        boolean topRightIcon;

        public IconButton(Context context) {
            super(context);
        }

        public void showTopRightIcon(boolean show) {
            topRightIcon = show;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (topRightIcon) {
                QBResources.drawTopRightDot(canvas, this, 0, getPaddingRight());
            }
        }
    }
}
