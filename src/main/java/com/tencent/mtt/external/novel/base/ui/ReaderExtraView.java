/*
 * A fixed line of text for the end of a chapter: centred, 13 sp, in the hint colour, showing the
 * chapter-end string and padded equally on every side by the share dialog margin. Its look is set
 * once, in the constructor.
 */
package com.tencent.mtt.external.novel.base.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.core.NovelPayContext;

/** The line the reader shows after a chapter's text (handed over with reader action 40). */
public class ReaderExtraView extends TextView {
    public ReaderExtraView(Context context, NovelPayContext novelContext) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        setTextColor(ResourceUtils.getColor(R.color.novel_hint_text));
        int pad = ResourceUtils.getDimensionPixelSize(R.dimen.novel_share_dialog_margin);
        setPadding(pad, pad, pad, pad);
        setText(ResourceUtils.getString(R.string.novel_chapter_end));
    }
}
