/*
 * Builds a centred box holding a spinner, a text line and a tip line hidden until set, and colours
 * it by style. setup resolves the two colour arguments into stored text and background colours,
 * whose meaning depends on the style. applyColors paints from those stored values, so switchSkin
 * repaints without resolving defaults again.
 */
package com.tencent.mtt.external.novel.base.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.core.NovelPayContext;

/**
 * A loading view: a spinner with a text. Style 1 is a dark card in the middle of whatever it
 * covers (colours: text, card); style 0 fills its area (colours: area background, text).
 * A colour of -1 keeps the default.
 */
public class ProgressDialog extends NovelWaitingView {
    private final LinearLayout box;
    private final ProgressBar spinner;
    private final TextView textView;
    private final TextView tipView;
    private int style = 1;
    private int textColor;
    private int bgColor;

    public ProgressDialog(Context context, NovelPayContext novelContext) {
        super(context);
        // Clickable, so touches on the covered area stop here instead of reaching the views
        // beneath.
        setClickable(true);
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int pad = ResourceUtils.getDimensionPixelSize(R.dimen.novel_share_dialog_margin);
        box.setPadding(pad, pad, pad, pad);
        spinner = new ProgressBar(context);
        box.addView(spinner, new LinearLayout.LayoutParams(-2, -2));
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        box.addView(textView, new LinearLayout.LayoutParams(-2, -2));
        tipView = new TextView(context);
        tipView.setGravity(Gravity.CENTER);
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tipView.setVisibility(GONE);
        box.addView(tipView, new LinearLayout.LayoutParams(-2, -2));
        addView(box, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        // Starts as a card with the default loading text, the spinner shown and default colours.
        setup(1, ResourceUtils.getString(R.string.novel_loading), -1, -1, 1);
    }

    /** showSpinner: 0 hides the spinner, anything else shows it. */
    public void setup(int style, String text, int firstColor, int secondColor, int showSpinner) {
        this.style = style;
        // Style 0 reads firstColor as the area background and secondColor as the text; other
        // styles read them the other way round. Opaque white equals -1 as an int and so also
        // selects the default. Example: setup(0, t, 0xFF000000, -1, 0) gives a black area, the
        // default hint text colour and no spinner.
        if (style == 0) {
            bgColor = firstColor != -1 ? firstColor : ResourceUtils.getColor(R.color.novel_page_bg);
            textColor = secondColor != -1 ? secondColor : ResourceUtils.getColor(R.color.novel_hint_text);
        } else {
            textColor = firstColor != -1 ? firstColor : ResourceUtils.getColor(R.color.novel_loading_fg);
            bgColor = secondColor != -1 ? secondColor : ResourceUtils.getColor(R.color.novel_loading_bg);
        }
        spinner.setVisibility(showSpinner != 0 ? VISIBLE : GONE);
        setText(text);
        applyColors();
    }

    /** The loading state of a list: text, optional tip line below it. */
    public void setEmptyInfo(int style, String text, int firstColor, int secondColor, int showSpinner, String tip) {
        // A showSpinner of -1 means shown; a null or empty tip hides the tip line.
        setup(style, text, firstColor, secondColor, showSpinner == -1 ? 1 : showSpinner);
        tipView.setText(tip);
        tipView.setVisibility(TextUtils.isEmpty(tip) ? GONE : VISIBLE);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void switchSkin() {
        applyColors();
    }

    public void destroy() {
        dismiss();
        // dismiss only removes the view, so destroy never reaches the cancel listener, and
        // clearing it keeps a later cancel() from reaching it either.
        onCancelListener = null;
    }

    private void applyColors() {
        textView.setTextColor(textColor);
        tipView.setTextColor(textColor);
        if (style == 0) {
            // Style 0 paints the whole view and leaves the box bare; other styles keep the view
            // transparent and draw a rounded card of bgColor behind the box only.
            setBackgroundColor(bgColor);
            box.setBackground(null);
        } else {
            setBackgroundColor(0);
            GradientDrawable card = new GradientDrawable();
            card.setColor(bgColor);
            card.setCornerRadius(ResourceUtils.getDimensionPixelSize(R.dimen.novel_dialog_margin));
            box.setBackground(card);
        }
    }
}
