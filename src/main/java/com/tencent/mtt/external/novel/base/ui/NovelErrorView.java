/*
 * Builds a centred vertical error column from top to bottom: an icon when iconRes is non-zero, the
 * message, the second line, then the retry and back buttons as requested. Both buttons share one
 * listener, which tells them apart by view id. Each text row sits gap pixels below the row before
 * it.
 */
package com.tencent.mtt.external.novel.base.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.R;
import com.tencent.mtt.uifw2.base.ui.widget.QBLinearLayout;

/**
 * An error state: icon, message, optional second line, a retry button (view id 301) and a back
 * button (view id 302). Both buttons report to the given listener.
 */
public class NovelErrorView extends QBLinearLayout {
    public static final int ID_RETRY = 301;
    public static final int ID_BACK = 302;

    public NovelErrorView(Context context, boolean showBack, View.OnClickListener listener, String message, String subMessage,
                          int iconRes, boolean showRetry) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int gap = ResourceUtils.getDimensionPixelSize(R.dimen.novel_dialog_margin);
        if (iconRes != 0) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(iconRes);
            addView(icon, new LinearLayout.LayoutParams(-2, -2));
        }
        addLine(message, R.color.novel_text_normal, gap);
        addLine(subMessage, R.color.novel_hint_text, gap);
        if (showRetry) {
            addButton(ResourceUtils.getString(R.string.novel_load_failed_retry), ID_RETRY, listener, gap);
        }
        if (showBack) {
            addButton(ResourceUtils.getString(R.string.novel_title_back), ID_BACK, listener, gap);
        }
    }

    /**
     * Adds a centred 15sp text row with a top margin of gap and returns it. Empty or null text
     * adds nothing and returns null, which is how an absent message or second line is skipped.
     */
    private TextView addLine(String text, int colorRes, int gap) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setTextColor(ResourceUtils.getColor(colorRes));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = gap;
        addView(tv, lp);
        return tv;
    }

    /**
     * A button is a text row made clickable. Its padding is twice gap on the left and right and
     * gap on the top and bottom, so a gap of 10px gives 20/10/20/10 padding and a wider tap area.
     */
    private void addButton(String text, int id, View.OnClickListener listener, int gap) {
        TextView b = addLine(text, R.color.novel_button_text_normal, gap);
        b.setId(id);
        b.setPadding(gap * 2, gap, gap * 2, gap);
        b.setOnClickListener(listener);
    }
}
