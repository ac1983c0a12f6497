// Stand-in for the host browser's native-page title bar: left button, centred title and right button built from a
// Config; each button's view id is its button type.
package com.tencent.mtt.base.nativepage;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.tencent.mtt.uifw2.base.ui.widget.QBLinearLayout;
import com.tencent.mtt.uifw2.base.ui.widget.QBResources;
import com.tencent.mtt.uifw2.base.ui.widget.QBTextView;

public class TitleBar extends QBLinearLayout {
    public static class Config {
        public int leftButtonType;
        public int rightButtonType;
        public int backgroundRes;
        public int rightIconRes;
        public String title;
        public String backText;
        public String rightText;
    }

    public QBTextView leftButton;
    public QBTextView titleView;
    public QBTextView rightButton;

    public TitleBar(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public TitleBar(Context context, Config config, View.OnClickListener listener) {
        this(context);
        if (config.backgroundRes != 0) {
            setBackgroundResource(config.backgroundRes);
        }
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        leftButton = new QBTextView(context);
        leftButton.setId(config.leftButtonType);
        leftButton.setText(config.backText);
        leftButton.setGravity(Gravity.CENTER_VERTICAL);
        leftButton.setPadding(pad, 0, pad, 0);
        leftButton.setOnClickListener(listener);
        addView(leftButton, new LinearLayout.LayoutParams(-2, -1));
        titleView = new QBTextView(context);
        titleView.setText(config.title);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        addView(titleView, new LinearLayout.LayoutParams(0, -1, 1f));
        rightButton = new QBTextView(context);
        rightButton.setId(config.rightButtonType);
        rightButton.setText(config.rightText);
        rightButton.setGravity(Gravity.CENTER_VERTICAL);
        rightButton.setPadding(pad, 0, pad, 0);
        rightButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                QBResources.getDrawable(context, config.rightIconRes), null);
        rightButton.setOnClickListener(listener);
        addView(rightButton, new LinearLayout.LayoutParams(-2, -1));
    }
}
