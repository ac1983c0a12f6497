package com.tencent.mtt.external.novel.base.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tencent.mtt.base.nativepage.TitleBar;
import com.tencent.mtt.base.page.title.TitleBarParams;
import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.core.NovelPayContext;
import com.tencent.mtt.uifw2.base.ui.widget.QBTextView;

/**
 * The plug-in's title bar: a left (back) button, the title and a right button, all reporting
 * their clicks to the page. Built from TitleBarParams the buttons get the ids given there and
 * the icon id 102; built from a TitleBar.Config each button's id is its button type.
 * Style 1 shows no icon.
 */
public class NovelTitleBar extends TitleBar {
    public static final int ID_ICON = 102;

    /** The right button of a bar built from TitleBarParams (the chapter list's sort toggle). */
    public LabelButton sortButton;
    public ImageView iconView;

    /** A right-hand text button whose label changes with its state. */
    public static class LabelButton extends QBTextView {
        public LabelButton(Context context) {
            super(context);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            setTextColor(ResourceUtils.getColor(enabled ? R.color.novel_title_text_normal : R.color.novel_title_text_disabled));
        }
    }

    public NovelTitleBar(NovelPageBase page, TitleBarParams params, int style, NovelPayContext novelContext) {
        super(page.getContext());
        Context ctx = page.getContext();
        setBackgroundResource(R.drawable.novel_title_bar_bg);
        leftButton = new QBTextView(ctx);
        leftButton.setId(params.leftButtonId);
        leftButton.setText(params.leftText);
        leftButton.setOnClickListener(page);
        addView(leftButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        titleView = new QBTextView(ctx);
        titleView.setText(params.title);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        if (style != 1 && params.iconResId != 0) {
            iconView = new ImageView(ctx);
            iconView.setId(ID_ICON);
            iconView.setImageResource(params.iconResId);
            iconView.setScaleType(ImageView.ScaleType.CENTER);
            iconView.setOnClickListener(page);
            int pad = ResourceUtils.getDimensionPixelSize(R.dimen.novel_titlebar_icon_padding);
            iconView.setPadding(pad, 0, pad, 0);
            addView(iconView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        sortButton = new LabelButton(ctx);
        sortButton.setId(params.rightButtonId);
        sortButton.setText(params.rightText);
        sortButton.setOnClickListener(page);
        rightButton = sortButton;
        addView(sortButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        applyStyle();
    }

    public NovelTitleBar(Context context, View.OnClickListener listener, Config config, int style, NovelPayContext novelContext) {
        super(context, config, listener);
        if (config.backgroundRes == 0) {
            setBackgroundResource(R.drawable.novel_title_bar_bg);
        }
        if (config.rightButtonType == 0 && config.rightText == null && config.rightIconRes == 0) {
            rightButton.setVisibility(View.INVISIBLE);
        }
        applyStyle();
    }

    public NovelTitleBar(NovelPageBase page, Config config, int style, NovelPayContext novelContext) {
        this(page.getContext(), page, config, style, novelContext);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    private void applyStyle() {
        int pad = ResourceUtils.getDimensionPixelSize(R.dimen.novel_title_button_padding);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimensionPixelSize(R.dimen.novel_title_text_size));
        titleView.setTextColor(ResourceUtils.getColor(R.color.novel_title_text_normal));
        // Both side buttons are at least as wide, so the title stays in the middle of the bar.
        int side = ResourceUtils.getDimensionPixelSize(R.dimen.novel_title_side_min_width);
        for (QBTextView b : new QBTextView[] {leftButton, rightButton}) {
            b.setMinWidth(side);
            b.setGravity((b == leftButton ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL);
            b.setPadding(pad, 0, pad, 0);
            b.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimensionPixelSize(R.dimen.novel_title_button_text_size));
            b.setTextColor(ResourceUtils.getColor(b.isEnabled() ? R.color.novel_title_text_normal : R.color.novel_title_text_disabled));
        }
    }
}
