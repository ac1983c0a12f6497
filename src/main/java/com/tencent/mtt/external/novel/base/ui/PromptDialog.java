/*
 * Lays out a rounded card over a half-transparent dark backdrop, with the non-empty texts stacked
 * above a right-aligned row of cancel and confirm buttons. The public fields are read only by
 * build, which rebuilds the card from scratch, so fields changed later take effect only on the
 * next build. Confirm hands the prompt to clickListener and leaves it shown; cancel goes through
 * cancel(), which calls the listener copied in by build and then removes the prompt.
 */
package com.tencent.mtt.external.novel.base.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.R;

/**
 * A confirm prompt (title, message, detail, cancel and confirm buttons) shown as a view. The
 * confirm button calls clickListener with the prompt itself; cancel calls cancelListener.
 * Fill the fields, then build().
 */
public class PromptDialog extends NovelWaitingView {
    public static final int ID_CONFIRM = 100;
    public static final int ID_CANCEL = 101;

    public String title;
    public String message;
    public String detail;
    public String confirmText;
    public View.OnClickListener clickListener;
    public DialogInterface.OnCancelListener cancelListener;
    /**
     * Any caller value kept with the prompt; the constructor stores its string argument here.
     */
    public Object tag;

    public PromptDialog(Context context, String tag) {
        super(context);
        this.tag = tag;
        // Clickable, so taps on the backdrop are consumed here and neither pass through nor cancel
        // the prompt.
        setClickable(true);
        setBackgroundColor(0x80000000);
    }

    public void build() {
        // Clears an earlier card so that repeated builds replace it instead of stacking.
        removeAllViews();
        // Copied so that both the cancel button and an outside cancel() reach cancelListener.
        onCancelListener = cancelListener;
        Context ctx = getContext();
        int pad = ResourceUtils.getDimensionPixelSize(R.dimen.novel_share_dialog_margin);
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(pad, pad, pad, pad / 2);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ResourceUtils.getColor(R.color.novel_page_bg));
        bg.setCornerRadius(pad / 2f);
        card.setBackground(bg);
        addText(card, title, 18, true);
        addText(card, message, 15, false);
        addText(card, detail, 15, false);

        LinearLayout buttons = new LinearLayout(ctx);
        buttons.setGravity(Gravity.END);
        buttons.addView(makeButton(ResourceUtils.getString(R.string.novel_cancel), ID_CANCEL, R.color.novel_text_secondary));
        buttons.addView(makeButton(TextUtils.isEmpty(confirmText) ? ResourceUtils.getString(R.string.novel_confirm) : confirmText,
                ID_CONFIRM, R.color.novel_button_text_normal));
        card.addView(buttons, new LinearLayout.LayoutParams(-1, -2));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
        // The card spans the width less two paddings on each side and sits centred vertically.
        lp.leftMargin = lp.rightMargin = pad * 2;
        addView(card, lp);
    }

    private void addText(LinearLayout card, String text, int sp, boolean bold) {
        // Null or empty texts add no line, so a prompt without a detail leaves no gap for it.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(ResourceUtils.getColor(R.color.novel_dialog_text));
        if (bold) {
            tv.getPaint().setFakeBoldText(true);
        }
        tv.setPadding(0, 0, 0, ResourceUtils.getDimensionPixelSize(R.dimen.novel_dialog_margin));
        card.addView(tv, new LinearLayout.LayoutParams(-1, -2));
    }

    private TextView makeButton(String text, final int id, int colorRes) {
        TextView b = new TextView(getContext());
        // The ids let the buttons be found by ID_CONFIRM and ID_CANCEL; the click handler itself
        // tests the captured id.
        b.setId(id);
        b.setText(text);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setTextColor(ResourceUtils.getColor(colorRes));
        b.setGravity(Gravity.CENTER);
        int pad = ResourceUtils.getDimensionPixelSize(R.dimen.novel_title_button_padding);
        b.setPadding(pad, pad, pad, pad);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm does not dismiss: the prompt stays until the listener or the caller
                // removes it.
                if (id == ID_CONFIRM) {
                    if (clickListener != null) {
                        clickListener.onClick(PromptDialog.this);
                    }
                } else {
                    cancel();
                }
            }
        });
        return b;
    }
}
