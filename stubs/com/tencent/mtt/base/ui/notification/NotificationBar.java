// Stand-in for the host browser's notification bar: shows its title and action text at the bottom of the top
// activity for the given time and passes a click on to the listener.
package com.tencent.mtt.base.ui.notification;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mtt.base.functionwindow.FunctionWindowManager;
import com.tencent.mtt.base.ui.Toaster;

public class NotificationBar {
    final String title;
    final String action;
    final int durationMs;
    View.OnClickListener listener;
    View barView;

    public NotificationBar(String title, String action, int durationMs) {
        this.title = title;
        this.action = action;
        this.durationMs = durationMs;
    }

    public void setOnActionClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public void show() {
        Activity activity = FunctionWindowManager.getInstance().getTopActivity();
        if (activity == null) {
            Toaster.showText(title + (action != null ? action : ""), 1);
            return;
        }
        final ViewGroup content = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        LinearLayout bar = new LinearLayout(activity);
        bar.setBackgroundColor(0xE0333333);
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
        bar.setPadding(pad, pad, pad, pad);
        TextView titleView = new TextView(activity);
        titleView.setTextColor(Color.WHITE);
        titleView.setText(title);
        bar.addView(titleView);
        TextView actionView = new TextView(activity);
        actionView.setTextColor(0xFF4CA6FF);
        actionView.setText(action);
        bar.addView(actionView);
        bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                content.removeView(barView);
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        barView = bar;
        content.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        bar.postDelayed(new Runnable() {
            @Override
            public void run() {
                content.removeView(barView);
            }
        }, durationMs);
    }
}
