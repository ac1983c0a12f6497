// Stand-in for the host browser's alert dialog: title, message or custom content, and two buttons whose view ids
// are 100 (positive) and 101 (negative); a click goes to the button click listener (the dialog stays open).
package com.tencent.mtt.base.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class QBAlertDialog extends Dialog implements View.OnClickListener {
    public static final int BTN_ID_POSITIVE = 100;
    public static final int BTN_ID_NEGATIVE = 101;

    final TextView titleView;
    final TextView messageView;
    final FrameLayout customContainer;
    View.OnClickListener buttonClickListener;

    QBAlertDialog(Context context, String title, String message, String positive, String negative) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);
        titleView = new TextView(context);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(18);
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        root.addView(titleView);
        messageView = new TextView(context);
        messageView.setPadding(0, pad / 2, 0, pad / 2);
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        root.addView(messageView);
        customContainer = new FrameLayout(context);
        root.addView(customContainer, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        addButton(buttons, negative, BTN_ID_NEGATIVE);
        addButton(buttons, positive, BTN_ID_POSITIVE);
        root.addView(buttons, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
    }

    private void addButton(LinearLayout row, String text, int id) {
        if (text == null) {
            return;
        }
        Button button = new Button(getContext());
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(this);
        row.addView(button);
    }

    public void setCustomContent(View view) {
        customContainer.removeAllViews();
        if (view != null) {
            customContainer.addView(view);
        }
    }

    public void setButtonClickListener(View.OnClickListener listener) {
        buttonClickListener = listener;
    }

    /** Without a listener a button just closes the dialog. */
    @Override
    public void onClick(View v) {
        if (buttonClickListener != null) {
            buttonClickListener.onClick(v);
        } else {
            dismiss();
        }
    }
}
