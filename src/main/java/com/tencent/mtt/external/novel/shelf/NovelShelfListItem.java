/*
 * Renders one book row on the shelf: a cover on the left with an icon overlay over its upper half,
 * and a text column on the right holding the title, an offline download progress label beside the
 * title, a status line and a read-progress line. bindData stores the NovelInfo in book, fills
 * every text from it, and then calls updateOfflineProgress. updateOfflineProgress can be called
 * again on its own to refresh just the progress label from the offline manager's task for that
 * book. The title view measures itself narrower whenever the progress label is visible, so both
 * fit on the title row. The child views get fixed ids, which the RelativeLayout rules use to place
 * the views relative to each other.
 */
package com.tencent.mtt.external.novel.shelf;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tencent.common.utils.LogUtils;
import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.novel.base.offline.NovelOfflineTask;
import com.tencent.mtt.external.novel.base.tools.NovelTypeHelper;
import com.tencent.mtt.external.novel.base.tools.ShelfLayoutHelper;
import com.tencent.mtt.external.novel.base.ui.NovelCoverView;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;
import com.tencent.mtt.external.res.Colors;
import com.tencent.mtt.external.res.Dimens;
import com.tencent.mtt.external.res.Strings;
import com.tencent.mtt.uifw2.base.resource.DeviceInfo;
import com.tencent.mtt.uifw2.base.ui.editablerecyclerview.EditableRecyclerAdapter;
import com.tencent.mtt.uifw2.base.ui.widget.QBCheckBox;
import com.tencent.mtt.uifw2.base.ui.widget.QBIconView;
import com.tencent.mtt.uifw2.base.ui.widget.QBRelativeLayout;
import com.tencent.mtt.uifw2.base.ui.widget.QBTextView;
import com.tencent.mtt.uifw2.base.ui.widget.WidgetConstants;

public class NovelShelfListItem extends QBRelativeLayout implements NovelShelfAdapter.NovelShelfItem {
    NovelInfo book = null;
    NovelCoverView coverView;
    QBTextView titleView;
    QBTextView statusView;
    QBTextView readProgressView;
    QBTextView offlineProgressView;
    QBIconView iconView;

    /**
     * Applies the shared text style: single line, end ellipsis, left and vertical-center gravity,
     * plus a size and a color from resources. It installs MATCH_PARENT x WRAP_CONTENT params on
     * the view and returns that same object, so callers can add rules and margins to it before
     * addView. Callers that need more than one line, such as the title, must undo setSingleLine
     * afterwards.
     */
    static RelativeLayout.LayoutParams styleTextView(QBTextView textView, int id, int sizeResId,
            int colorResId) {
        textView.setId(id);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textView.setClickable(false);
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextSize(ResourceUtils.getDimensionPixelSize(sizeResId));
        textView.setTextColorNormalId(colorResId);
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        return params;
    }

    public NovelShelfListItem(Context context, boolean isEditable) {
        super(context);
        initLayout(isEditable);
    }

    /**
     * Empty hook that bindData calls last, after all texts and the offline label are set; a
     * subclass can override it to act on a fully bound row.
     */
    public void onBindFinished() {

    }

    private void initLayout(boolean isEditable) {
        int height = ResourceUtils.getDimensionPixelSize(Dimens.shelf_list_item_height);
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

        setBackgroundIds(WidgetConstants.NONE, Colors.shelf_item_background);
        coverView = new NovelCoverView(getContext(), isEditable, NovelInterfaceImpl.getInstance().sContext);
        // Ids 101 to 107 are what the RIGHT_OF, BELOW and ALIGN_BOTTOM rules below refer to, so
        // they must stay distinct within their parent.
        coverView.setId(101);

        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(ResourceUtils.getDimensionPixelSize(Dimens.shelf_cover_width),
                        ResourceUtils.getDimensionPixelSize(Dimens.shelf_cover_height));

        layoutParams.leftMargin = ResourceUtils.getDimensionPixelSize(Dimens.shelf_margin_left);
        layoutParams.rightMargin = layoutParams.topMargin = layoutParams.bottomMargin =
                ResourceUtils.getDimensionPixelSize(Dimens.shelf_item_margin);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        this.addView(coverView,layoutParams);

        iconView = new QBIconView(getContext());
        iconView.setId(102);

        iconView.setClickable(false);
        iconView.setLongClickable(false);
        iconView.setFocusable(false);
        Point pt = ShelfLayoutHelper.getTopRightIconOffset();
        // The overlay is as wide as the cover and half its height, and is shifted from the cover's
        // corner by half the helper's offset. For example, with offset (8, 8), cover top margin 10
        // and cover left margin 20, the icon gets top margin 10 - 4 = 6 and left margin 20 + 4 =
        // 24. It is added after the cover, so it draws above it.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(layoutParams.width,
                layoutParams.height / 2);
        lp.topMargin = layoutParams.topMargin - pt.y / 2;
        lp.leftMargin = layoutParams.leftMargin + pt.x / 2;
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        addView(iconView, lp);

        QBRelativeLayout textContainer = new QBRelativeLayout(getContext());
        textContainer.setId(103);

        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The text column spans from the cover's right edge to the parent's right edge, less the
        // item margin, and is centered vertically in the row.
        params.rightMargin = ResourceUtils.getDimensionPixelSize(Dimens.shelf_item_margin);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.RIGHT_OF, coverView.getId());
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(textContainer, params);

        // textContainer and offlineProgressView are read inside onMeasure. Both are assigned
        // before any measure pass can happen, because measuring only runs after this view is
        // attached.
        titleView = new QBTextView(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                // Shrink the title so the offline progress label beside it stays visible
                if (offlineProgressView.getVisibility() == VISIBLE) {
                    MarginLayoutParams lp = (MarginLayoutParams) offlineProgressView.getLayoutParams();
                    // extraLen is the room the progress label takes on the title row: its fixed
                    // width plus its left and right margins.
                    final int extraLen = lp.leftMargin + lp.rightMargin + lp.width;
                    int textWidth = (int) this.getPaint().measureText(this.getText().toString());
                    int maxWidth = Math.max(textContainer.getWidth(), getMeasuredWidth()) - extraLen;
                    // The title takes the smaller of its text width and the room left over, so a
                    // short title hugs its text and the label follows right after it. Example:
                    // container 600 px, label 120 px with margins 16 px gives extraLen 136 and
                    // maxWidth 464; a 300 px title measures 300, a 700 px title is capped at 464.
                    // When extraLen is zero or less, the title simply takes maxWidth.
                    int width = extraLen <= 0 ? maxWidth : Math.min(textWidth, maxWidth);
                    this.setMeasuredDimension(width, getMeasuredHeight());
                }
            }
        };

        titleView.setUseBoldText(true);
        titleView.setUseTitleStyle(true);

        params = styleTextView(titleView, 104, Dimens.textsize_title, Colors.shelf_title_text);
        // Undoes the single-line setting from styleTextView so the title can wrap to two lines.
        titleView.setSingleLine(false);
        titleView.setMaxLines(2);

        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textContainer.addView(titleView, params);

        offlineProgressView = new QBTextView(getContext());
        offlineProgressView.setVisibility(View.GONE);

        params = styleTextView(offlineProgressView, 105, Dimens.textsize_small, Colors.shelf_offline_progress_text);
        // The label is one title line tall and has a fixed width derived from its own text size,
        // which is the lp.width the title subtracts in onMeasure. It starts GONE, and
        // updateOfflineProgress shows it once there is text.
        params.height = titleView.getLineHeight();
        params.width = NovelOfflineTask.measureProgressWidth((int) offlineProgressView.getTextSize());
        params.leftMargin = ResourceUtils.getDimensionPixelSize(Dimens.shelf_offline_margin_left);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // RIGHT_OF together with the title's narrowed measured width places the label directly
        // after the end of the title text.
        params.addRule(RelativeLayout.RIGHT_OF, titleView.getId());
        params.addRule(RelativeLayout.ALIGN_BOTTOM, titleView.getId());
        textContainer.addView(offlineProgressView, params);

        statusView = new QBTextView(getContext());

        params = styleTextView(statusView, 106, Dimens.textsize_info, Colors.shelf_info_text);
        params.topMargin = ResourceUtils.getDimensionPixelSize(Dimens.shelf_status_margin_top);
        params.bottomMargin = ResourceUtils.getDimensionPixelSize(Dimens.shelf_status_margin_bottom);
        params.addRule(RelativeLayout.BELOW, titleView.getId());
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        textContainer.addView(statusView, params);

        readProgressView = new QBTextView(getContext());
        params = styleTextView(readProgressView, 107, Dimens.textsize_info, Colors.shelf_info_text);

        params.addRule(RelativeLayout.BELOW, statusView.getId());
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        textContainer.addView(readProgressView, params);
    }

    @Override
    public void bindData(EditableRecyclerAdapter.DataHolder data, int position) {
        // book is assigned before the check, so an item rejected here still becomes what getItem
        // returns, while the views keep the text of the previous binding.
        book = (NovelInfo) data.item;
        if (book == null || TextUtils.isEmpty(book.bookId))
            return;

        coverView.setNovelInfo(book);
        titleView.setText(book.bookName);
        ViewGroup.LayoutParams params = titleView.getLayoutParams();
        // The width is reset to MATCH_PARENT on each bind; the title's onMeasure narrows it again
        // when the progress label is visible.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        titleView.setLayoutParams(params);

        // A local book with no chapters shows the local-book label. Otherwise, serialState 1 shows
        // the formatted chapter count (for example, 120 chapters passed into the format), and any
        // other state shows the update prefix followed by latestChapter.
        if (NovelInfo.isLocalBook(book.bookId) && book.chapterCount <= 0)
            statusView.setText(ResourceUtils.getString(Strings.shelf_status_local_book));
        else {
            if (book.serialState == 1)
                statusView.setText(ResourceUtils.getFormattedString(Strings.shelf_status_chapter_count, book.chapterCount));
            else
                statusView.setText(ResourceUtils.getString(Strings.shelf_status_update_prefix) + book.latestChapter);
        }
        // Type 3 and comics show only read or unread, based on the read chapter. Type 2 counts as
        // unread only when both the read chapter and readOffset are 0. All other types show unread
        // at chapter 0, finished when the read chapter equals chapterCount (for example, 120 of
        // 120), and otherwise the reading prefix plus the chapter name, or the prefix alone when
        // the name is empty. The zero check runs first, so 0 of 0 chapters shows unread, not
        // finished.
        int novelType = NovelTypeHelper.getNovelType(book.bookId);
        if ((novelType != 3) && (!book.isComic())) {
            if (novelType == 2) {
                if (book.getReadChapter() == 0 && book.readOffset == 0)
                    readProgressView.setText(ResourceUtils.getString(Strings.shelf_progress_unread));
                else
                    readProgressView.setText(ResourceUtils.getString(Strings.shelf_progress_read));
            } else {
				if (book.getReadChapter() == 0) {
					readProgressView.setText(ResourceUtils.getString(Strings.shelf_progress_unread));
				} else if (book.getReadChapter() == book.chapterCount) {
					readProgressView.setText(ResourceUtils.getString(Strings.shelf_progress_finished));
				} else {
					String text = ResourceUtils.getString(Strings.shelf_progress_reading_prefix);
					if (!TextUtils.isEmpty(book.readChapterName))
						text += book.readChapterName;
					readProgressView.setText(text);
				}
            }
        } else {
			if (book.getReadChapter() == 0)
				readProgressView.setText(ResourceUtils.getString(Strings.shelf_progress_unread));
			else
				readProgressView.setText(ResourceUtils.getString(Strings.shelf_progress_read));
        }
        LogUtils.t("NovelShelfListItem", "bindData() book=" +
                 book.bookId + "|" + book.bookName + " readProgress=" + readProgressView.getText().toString());
        // The offline label is refreshed after the texts are set and before the hook runs, so
        // onBindFinished sees the final label state.
        updateOfflineProgress();

        onBindFinished();
    }

    @Override
    public void setTopRightIcon(String iconType) {
        // A null type removes the overlay icon; any other string is passed through as the icon
        // type to show.
        if (iconType == null) {
            iconView.setNeedTopRightIcon(false);
        } else {
            iconView.setNeedTopRightIcon(true, iconType);
        }
    }

    @Override
    public void setCoverChecked(boolean checked) {
    }

    @Override
    public void setDisabledState(boolean disabled) {
        // Only the overlay icon is hidden, and INVISIBLE keeps its space; the cover and the texts
        // stay visible.
        iconView.setVisibility(disabled ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void updateOfflineProgress() {
        // Does nothing until some bindData call has set book.
        if (book != null) {
            // With no offline task for the book the text stays empty, which leads to the label
            // being hidden below.
            String offlineProgress = "";
            NovelOfflineTask offlineTask =
                    NovelInterfaceImpl.getInstance().sContext.getOfflineManager().getTask(
                            book.bookId);
            if (offlineTask != null) {
                offlineProgress = offlineTask.getProgressText(book.chapterCount);
            }

            String oldText = offlineProgressView.getText().toString();
            offlineProgressView.setText(offlineProgress);
            // Visibility changes, and the title is re-laid out, only when the label switches
            // between empty and non-empty. The title's onMeasure depends on the label's
            // visibility, while its width is fixed, so a change from one non-empty progress text
            // to another needs only setText.
            if (TextUtils.isEmpty(oldText) != TextUtils.isEmpty(offlineProgress)) {
                offlineProgressView.setVisibility(TextUtils.isEmpty(offlineProgress) ?
                        View.GONE : View.VISIBLE);
                titleView.requestLayout();
            }

            LogUtils.t("NovelShelfListItem", "updateOfflineProgress [" +
                    book.bookId + "," + book.bookName + "]=" + offlineProgress);
        }
    }

    @Override
    public NovelInfo getItem() {
        // Returns null until the first bind, and otherwise whatever the last bindData assigned,
        // even an item it rejected.
        return book;
    }

    @Override
    public int getViewType() {
        return DeviceInfo.Screen.width - new QBCheckBox(getContext()).getBoxWidth()
                - ResourceUtils.getDimensionPixelSize(Dimens.shelf_item_margin);
    }
}
