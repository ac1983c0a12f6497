/*
 * Draws a book cover as a rounded card in one colour, with the name centred in white and a round
 * check badge in the bottom-right corner. The constructor builds both text views once.
 * setNovelInfo and setBookData change only the name text, and setChecked only shows or hides the
 * badge, so one view can be rebound to another book.
 */
package com.tencent.mtt.external.novel.base.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.core.NovelPayContext;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.novel.inhost.base.NovelShelfItemData;

/**
 * A book cover. There is no cover art here: a plain coloured card with the book's name on it
 * ("+" for the add-book placeholder), and in edit mode a check mark when the book is chosen.
 */
public class NovelCoverView extends FrameLayout {
    /**
     * Fills the whole card and shows at most three lines of the name, cutting the rest off with an
     * ellipsis.
     */
    private final TextView nameView;
    private final TextView checkView;

    public NovelCoverView(Context context, boolean editable, NovelPayContext novelContext) {
        super(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ResourceUtils.getColor(R.color.shelf_cover_bg));
        bg.setCornerRadius(ResourceUtils.getDimensionPixelSize(R.dimen.novel_title_icon_padding));
        setBackground(bg);
        int pad = ResourceUtils.getDimensionPixelSize(R.dimen.novel_title_icon_padding);
        nameView = new TextView(context);
        nameView.setGravity(Gravity.CENTER);
        nameView.setTextColor(Color.WHITE);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        nameView.setMaxLines(3);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setPadding(pad, pad, pad, pad);
        addView(nameView, new LayoutParams(-1, -1));
        checkView = new TextView(context);
        checkView.setText("\u2713");
        checkView.setGravity(Gravity.CENTER);
        checkView.setTextColor(Color.WHITE);
        GradientDrawable mark = new GradientDrawable();
        mark.setShape(GradientDrawable.OVAL);
        mark.setColor(ResourceUtils.getColor(R.color.shelf_cover_checked));
        checkView.setBackground(mark);
        // The badge is square, with a side of the top-right icon size plus the padding. For
        // example, a 20px icon size and 4px padding give a 24x24 badge sitting 4px in from the
        // right and bottom edges.
        int size = ResourceUtils.getDimensionPixelSize(R.dimen.shelf_top_right_icon_size) + pad;
        LayoutParams lp = new LayoutParams(size, size, Gravity.RIGHT | Gravity.BOTTOM);
        lp.rightMargin = lp.bottomMargin = pad;
        addView(checkView, lp);
        // Stays hidden until setChecked(true), so a new cover shows no badge.
        checkView.setVisibility(View.GONE);
    }

    public void setNovelInfo(NovelInfo info) {
        if (info == null) {
            nameView.setText("");
        } else if (info.itemType == 1) {
            nameView.setText("+");
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        } else {
            nameView.setText(info.bookName);
        }
    }

    public void setBookData(NovelShelfItemData data) {
        // A null item clears the name instead of keeping the previous book's.
        nameView.setText(data == null ? "" : data.title);
    }

    public void setChecked(boolean checked) {
        checkView.setVisibility(checked ? View.VISIBLE : View.GONE);
    }
}
