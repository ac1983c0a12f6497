/*
 * Builds a fixed "add book" row for the shelf list, with a placeholder cover on the left and a
 * hint text beside it. It implements the shelf item interface, but it ignores binding, check
 * state, top-right icons and offline progress. Only setDisabledState changes it after
 * construction: it disables the row and hides both children. getItem and getViewType return fixed
 * values that do not depend on any bound data.
 */
package com.tencent.mtt.external.novel.shelf;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.novel.base.ui.NovelCoverView;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;
import com.tencent.mtt.external.res.Colors;
import com.tencent.mtt.external.res.Dimens;
import com.tencent.mtt.external.res.Strings;
import com.tencent.mtt.uifw2.base.ui.editablerecyclerview.EditableRecyclerAdapter;
import com.tencent.mtt.uifw2.base.ui.widget.QBLinearLayout;
import com.tencent.mtt.uifw2.base.ui.widget.QBTextView;

public class NovelShelfAddItem extends QBLinearLayout implements NovelShelfAdapter.NovelShelfItem{
    NovelCoverView coverView;
    QBTextView hintView;

    public NovelShelfAddItem(Context context) {
        super(context);

        // Row height uses the same list item height dimension as NovelShelfListItem, so the add
        // row lines up with the book rows.
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ResourceUtils.getDimensionPixelSize(Dimens.shelf_list_item_height)));
        this.setBackgroundColor(ResourceUtils.getColor(Colors.shelf_item_background));
        this.setOrientation(LinearLayout.HORIZONTAL);
        // The row and both children are marked non-clickable, so none of them handles clicks by
        // itself.
        this.setClickable(false);

        coverView = new NovelCoverView(getContext(), false, NovelInterfaceImpl.getInstance().sContext);
        coverView.setClickable(false);
        // The cover shows a NovelInfo built with argument 1, the same constructor call getItem
        // uses.
        coverView.setNovelInfo(new NovelInfo(1));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ResourceUtils.getDimensionPixelSize(Dimens.shelf_cover_width),
                ResourceUtils.getDimensionPixelSize(Dimens.shelf_cover_height));
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        params.leftMargin = ResourceUtils.getDimensionPixelSize(Dimens.shelf_margin_left);
        // Chained assignment: the right, top and bottom margins share the item margin, while the
        // left margin uses the shelf left margin, the same spacing NovelShelfListItem gives its
        // cover.
        params.rightMargin = params.topMargin = params.bottomMargin =
                ResourceUtils.getDimensionPixelSize(Dimens.shelf_item_margin);
        addView(coverView, params);

        hintView = new QBTextView(context);
        hintView.setTextSize(ResourceUtils.getDimensionPixelSize(Dimens.textsize_title));
        hintView.setTextColorStateId(Colors.shelf_title_text);
        hintView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        hintView.setText(ResourceUtils.getString(Strings.shelf_add_book_hint));
        hintView.setClickable(false);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        addView(hintView, params);
    }

    @Override
    public void bindData(EditableRecyclerAdapter.DataHolder data, int position) {
    }

    @Override
    public void setCoverChecked(boolean checked) {
    }

    @Override
    public void setTopRightIcon(String iconType) {
    }

    @Override
    public void setDisabledState(boolean disabled) {
        // INVISIBLE rather than GONE keeps the row at full size while its content is hidden, so
        // the list layout does not shift when the disabled state toggles.
        setEnabled(!disabled);
        hintView.setVisibility(disabled ? View.INVISIBLE : View.VISIBLE);
        coverView.setVisibility(disabled ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void updateOfflineProgress() {
    }

    @Override
    public NovelInfo getItem() {
        // Returns a new NovelInfo on every call, not the instance passed to the cover view.
        return new NovelInfo(1);
    }

    @Override
    public int getViewType() {
        return 0;
    }

}
