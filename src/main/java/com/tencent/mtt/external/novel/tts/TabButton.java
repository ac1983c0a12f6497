/*
 * A single-line, centered tab label that is clickable and focusable, with themed text size and
 * colour; its background swaps between the normal and selected drawables.
 */
package com.tencent.mtt.external.novel.tts;

import android.content.Context;
import android.view.Gravity;

import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.res.ResColor;
import com.tencent.mtt.external.res.ResDimen;
import com.tencent.mtt.external.res.ResDrawable;
import com.tencent.mtt.uifw2.base.ui.widget.QBTextView;

/** 标签页 */
class TabButton extends QBTextView {
    public TabButton(Context context) {
        super(context);
        setTextSize(ResourceUtils.getDimension(ResDimen.tab_text_size));
        setBackgroundIds(ResDrawable.tab_bg_normal, 0);
        setTextColorId(ResColor.tab_text_color);
        setGravity(Gravity.CENTER);
        setSingleLine();
        setClickable(true);
        setFocusable(true);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Swapping the background on every selection change keeps it in step with the selected
        // state; the constructor starts the tab on the normal background.
        setBackgroundIds(selected ? ResDrawable.tab_bg_selected : ResDrawable.tab_bg_normal, 0);
    }
}
