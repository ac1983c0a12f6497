/*
 * Lays out a settings row whose title takes all the width the switch leaves. The switch takes no
 * taps or focus, so the row's owner decides when toggle() runs. toggle flips the switch and
 * reports the new state, while setChecked only shows a state without telling anyone. setEnabled
 * greys the row and makes toggle do nothing.
 */
package com.tencent.mtt.external.novel.base.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.R;
import com.tencent.mtt.uifw2.base.ui.widget.QBSwitchButton;

/**
 * A settings row: a title and an on/off switch. toggle() (the user's tap) flips it and tells the
 * listener, with this row as the view; setChecked only shows a state.
 */
public class NovelSwitchItem extends LinearLayout {
    private final TextView titleView;
    private final QBSwitchButton switchButton;
    private QBSwitchButton.OnSwitchListener listener;

    public NovelSwitchItem(Context context, int style) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(ResourceUtils.getDimensionPixelSize(R.dimen.novel_switch_item_height));
        int pad = ResourceUtils.getDimensionPixelSize(R.dimen.shelf_margin_left);
        setPadding(pad, 0, pad, 0);
        setBackgroundColor(ResourceUtils.getColor(R.color.novel_page_bg));
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTextColor(ResourceUtils.getColor(R.color.novel_text_normal));
        addView(titleView, new LayoutParams(0, -2, 1));
        switchButton = new QBSwitchButton(context);
        // Not clickable, so a tap cannot flip the switch without going through toggle() and the
        // listener.
        switchButton.setClickable(false);
        switchButton.setFocusable(false);
        addView(switchButton, new LayoutParams(-2, -2));
    }

    /** Shows or hides the switch and sets who hears the user's changes. */
    public void setSwitch(boolean show, QBSwitchButton.OnSwitchListener listener) {
        switchButton.setVisibility(show ? View.VISIBLE : View.GONE);
        this.listener = listener;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setChecked(boolean checked) {
        switchButton.setChecked(checked);
    }


    /**
     * Ignored while the row is disabled. The listener gets the state after the flip, so a switch
     * that was off reports true.
     */
    public void toggle() {
        if (!isEnabled()) {
            return;
        }
        switchButton.setChecked(!switchButton.isChecked());
        if (listener != null) {
            listener.onSwitchChanged(this, switchButton.isChecked());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        switchButton.setEnabled(enabled);
        titleView.setEnabled(enabled);
        titleView.setTextColor(ResourceUtils.getColor(enabled ? R.color.novel_text_normal : R.color.novel_text_disabled));
    }
}
