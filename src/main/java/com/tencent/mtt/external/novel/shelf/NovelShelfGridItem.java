/*
 * Lays out one novel-shelf grid cell as a RelativeLayout: a cover, an image view over the cover's
 * top edge for the update tag, a title of up to two lines, and a one-line offline-progress text.
 * All sizes derive from the device's shorter side. The cell is one third of that side wide, the
 * cover is that width minus both side margins, the cover height uses a 0.73 width-to-height ratio,
 * and the item height adds fixed gaps and text heights. bindData stores the shelf entry and
 * refreshes every child. It then calls updateOfflineProgress and then updateOfflineStatus, so the
 * finished-status text overwrites the progress text. positionBadge reuses the same geometry to
 * place a badge inside a FrameLayout.
 */
package com.tencent.mtt.external.novel.shelf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tencent.common.utils.LogUtils;
import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.base.utils.DeviceUtils;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.offline.NovelOfflineTaskInfo;
import com.tencent.mtt.external.novel.base.tools.NovelUiUtils;
import com.tencent.mtt.external.novel.base.ui.NovelCoverView;
import com.tencent.mtt.external.novel.inhost.base.NovelShelfItemData;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;
import com.tencent.mtt.external.novel.shelf.NovelShelfAdapter.NovelShelfItem;
import com.tencent.mtt.uifw2.base.ui.editablerecyclerview.EditableRecyclerAdapter.RecyclerViewHolder;
import com.tencent.mtt.uifw2.base.ui.widget.QBBadgeView;
import com.tencent.mtt.uifw2.base.ui.widget.QBImageView;
import com.tencent.mtt.uifw2.base.ui.widget.QBRelativeLayout;
import com.tencent.mtt.uifw2.base.ui.widget.QBResourceIds;
import com.tencent.mtt.uifw2.base.ui.widget.QBTextView;

public class NovelShelfGridItem extends QBRelativeLayout implements NovelShelfItem
{

    /**
     * The dimension constants are read once at class load, but the cover and item sizes are
     * recomputed from the device size on every call.
     */
    private static final int topPadding = ResourceUtils.getDimensionPixelOffset(R.dimen.novel_shelf_grid_top_padding);

    private static final int sideMargin = ResourceUtils.getDimensionPixelOffset(R.dimen.novel_shelf_grid_side_margin);

    private static final int bottomGap = ResourceUtils.getDimensionPixelSize(R.dimen.novel_shelf_grid_cover_bottom_gap);

    private static final int titleTextSize = ResourceUtils.getDimensionPixelSize(R.dimen.novel_shelf_grid_title_text_size);

    /**
     * Height reserved for two title lines, which matches setMaxLines(2) on titleView.
     */
    private static final int titleHeight = NovelUiUtils.getTextHeight(R.dimen.novel_shelf_grid_title_line_spacing,titleTextSize,2);

    public static int getCoverWidth()
    {
        // For example, a 1080x1920 device gives min(1080, 1920) / 3 = 360 px, whatever the current
        // orientation.
        return Math.min(DeviceUtils.getDeviceWidth(), DeviceUtils.getDeviceHeight()) / 3;
    }

    private static int getContentWidth()
    {
        // With a 360 px cell and a 12 px side margin, this gives 360 - 24 = 336 px.
        return getCoverWidth() - 2 * sideMargin;
    }

    private static int getCoverHeight()
    {
        // Continuing the example, 336 / 0.73 = 460.27, which the int cast truncates to 460 px.
        return (int)(getContentWidth() / 0.73);
    }

    private static final int topGap = ResourceUtils.getDimensionPixelSize(R.dimen.novel_shelf_grid_text_gap);
    
    private static final int middleGap = ResourceUtils.getDimensionPixelSize(R.dimen.novel_shelf_grid_text_gap);

    private static final int subTextSize = ResourceUtils.getDimensionPixelSize(R.dimen.novel_shelf_grid_sub_text_size);

    private static final int subHeight = NovelUiUtils.getTextHeight(R.dimen.novel_shelf_grid_sub_text_size, subTextSize, 1);

    public static void positionBadge(QBBadgeView badge, int topInset)
    {
        ViewGroup.LayoutParams params = badge.getLayoutParams();
        // Only a badge whose parent uses FrameLayout params is moved; any other params leave it
        // untouched.
        if (params instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)params;
            flp.gravity = Gravity.LEFT | Gravity.BOTTOM;
            flp.bottomMargin = getBottomOffset();
            // Puts the badge's right edge novel_shelf_grid_badge_offset inside the cover's right
            // edge, measured from the cell's left side.
            flp.leftMargin = sideMargin + getContentWidth()
                    - ResourceUtils.getDimensionPixelOffset(R.dimen.novel_shelf_grid_badge_offset) - badge.getBadgeWidth();
            badge.setLayoutParams(flp);
        }
    }

    public static int getItemHeight()
    {
        // Top padding, cover, and then the gaps and text heights stacked below the cover, in
        // layout order.
        return topPadding + getCoverHeight() + bottomGap + titleHeight + topGap + subHeight + middleGap;
    }

    private static int getBottomOffset()
    {
        // This is everything below the cover in getItemHeight plus the badge offset, so when the
        // FrameLayout is item-height tall, the badge bottom sits one offset above the cover's
        // bottom edge.
        return bottomGap + topGap + middleGap + titleHeight + subHeight
                + ResourceUtils.getDimensionPixelOffset(R.dimen.novel_shelf_grid_badge_offset);
    }

    private NovelCoverView cover = null;

    private QBTextView titleView = null;

    private QBTextView progressView = null;

    private QBImageView iconView = null;

    /**
     * Stays null until bindData runs; the update methods and setDisabledState check for that.
     */
    private NovelShelfItemData item = null;

    /**
     * Remembers the last URL so setDisabledState can restore the icon after hiding it.
     */
    private String topRightIcon = null;

    public NovelShelfGridItem(Context ctx, int editMode, boolean nightMode)
    {
        super(ctx);

        setBackgroundColor(Color.TRANSPARENT);
        setLayoutParams(new ViewGroup.LayoutParams(getCoverWidth(), getItemHeight()));

        cover = new NovelCoverView(getContext(), nightMode, NovelInterfaceImpl.getInstance().sContext);
        cover.setClickable(false);
        cover.setLongClickable(false);
        cover.setFocusable(false);
        // The fixed ids 201 to 204 give the RelativeLayout BELOW rules an anchor; the title uses
        // 201 and the progress text uses 203.
        cover.setId(201);

        LayoutParams coverParams = new RelativeLayout.LayoutParams(getContentWidth(), getCoverHeight());
        coverParams.leftMargin = sideMargin;
        coverParams.topMargin = topPadding;
        coverParams.bottomMargin = bottomGap;
        coverParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        coverParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(cover, coverParams);
        
        iconView = new QBImageView(getContext());
        iconView.setId(202);
        iconView.setClickable(false);
        iconView.setLongClickable(false);
        iconView.setFocusable(false);
        iconView.setScaleType(ImageView.ScaleType.FIT_START);
        iconView.setUseMaskForNightMode(true);
        Point point = NovelUiUtils.getTopRightIconSize();
        // The top padding and the negative-going top margin cancel out, so the drawn image starts
        // level with the cover's top edge.
        iconView.setPadding(0, point.y/2, 0, 0);
        // The box is half the top-right icon size taller and wider than the cover's top-right
        // corner, starts iconMarginX left of the cover, and is iconMarginY deeper than that
        // half-height.
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(coverParams.width+point.x/2+iconMarginX, point.y/2+iconMarginY);
        iconParams.topMargin = coverParams.topMargin - point.y/2;
        iconParams.leftMargin = coverParams.leftMargin - iconMarginX;
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(iconView, iconParams);
        
        titleView = new QBTextView(getContext());
        titleView.setId(203);
        titleView.setTextColorNormalId(R.color.novel_text_normal);
        titleView.setTextSize(titleTextSize);
        titleView.setGravity(Gravity.LEFT | Gravity.TOP);
        titleView.setMaxLines(2);
        titleView.setClickable(false);
        titleView.setFocusable(false);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams titleParams = new RelativeLayout.LayoutParams(getContentWidth(), LayoutParams.WRAP_CONTENT);
        titleParams.leftMargin = sideMargin;
        // The cover's bottomMargin of bottomGap becomes the space between the cover and the title.
        titleParams.addRule(RelativeLayout.BELOW, cover.getId());
        addView(titleView, titleParams);

        progressView = new QBTextView(getContext());
        progressView.setId(204);
        progressView.setTextSize(subTextSize);
        progressView.setTextColorNormalId(R.color.novel_text_secondary);
        progressView.setClickable(false);
        progressView.setFocusable(false);
        progressView.setGravity(Gravity.LEFT | Gravity.TOP);
        LayoutParams progressParams = new RelativeLayout.LayoutParams(getContentWidth(), subHeight);
        progressParams.leftMargin = sideMargin;
        progressParams.topMargin = topGap;
        progressParams.addRule(RelativeLayout.BELOW, titleView.getId());
        addView(progressView, progressParams);

        // Any non-zero edit mode hides both texts at construction; bindData later sets visibility
        // again from the item's own editType.
        if (editMode != 0) {
            titleView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Although declared after the constructor, these statics are initialised at class load, before
     * any instance uses them.
     */
    static final int iconMarginX = ResourceUtils.getDimensionPixelSize(R.dimen.novel_shelf_grid_icon_margin_x);
    
    static final int iconMarginY = ResourceUtils.getDimensionPixelSize(R.dimen.novel_shelf_grid_icon_margin_y);

    @Override
    public void bindData(final RecyclerViewHolder holder, final int position)
    {
        NovelShelfItemData itemData = (NovelShelfItemData)holder.data;
        LogUtils.t("NovelShelfGridItem", "bindData:"+itemData);
        item = itemData;
        // Only items whose editType is 0 show the title and progress text.
        boolean showTexts = item.editType==0;
        setClickable(false);
        cover.setBookData(itemData);
        titleView.setText(item.title);
        titleView.setVisibility(showTexts ? View.VISIBLE : View.GONE);
        titleView.requestLayout();
        titleView.invalidate();
        progressView.setVisibility(showTexts ? View.VISIBLE : View.GONE);
        
        if (item.hasUpdatedNotice()) {
            iconView.setImageNormalIntIds(R.drawable.shelf_tag_update_new);
        } else {
            iconView.setImageNormalIntIds(QBResourceIds.NONE);
            iconView.setImageDrawable(null);
        }
        // The order matters: the progress text is written first and the finished-status text may
        // then replace it.
        updateOfflineProgress();
        updateOfflineStatus();
    }
    
    @Override
    public int getViewType() {
        return 0;
    }
    
    @Override
    public void setTopRightIcon(String url) {
        if (url == null) {
            iconView.setNeedTopRightIcon(false);
        } else {
            iconView.setNeedTopRightIcon(true, url);
        }
        topRightIcon = url;
    }
    
    @Override
    public void setDisabledState(boolean disabled) {
        // When disabled, an item with editType 1 hides the whole cell, and INVISIBLE keeps its
        // grid slot; any other item only drops the top-right icon and restores it from
        // topRightIcon when enabled again.
        if (item != null && item.editType == 1)
        {
            setVisibility(disabled ? View.INVISIBLE : View.VISIBLE);
        }
        else
        {
            if (disabled) {
                iconView.setNeedTopRightIcon(false);
            } else {
                setTopRightIcon(topRightIcon);
            }
        }
    }
    
    @Override
    public void setCoverChecked(boolean checked) {
        cover.setChecked(checked);
    }
    
    @Override
    public void updateOfflineProgress() {
        LogUtils.t("NovelShelfGridItem", "updateOfflineProgress:"+progressView+","+(item == null ? null : item.item_id));
        if (item != null && progressView != null) {
            // The offline task is looked up by item_id; with no task the text is cleared and the
            // method returns.
            NovelOfflineTaskInfo info = NovelInterfaceImpl.getInstance().sContext.getOfflineManager().getTaskInfo(item.item_id);
            if (info == null) {
                progressView.setText("");
                return;
            }
            // The progress text is built from the entry's id, not from its item_id.
            String newText = info.getProgressText(item.id);
            LogUtils.t("NovelShelfGridItem", "updateOfflineProgress: "+newText+","+info.status);
            progressView.setText(newText);
        }
    }
    
    public void updateOfflineStatus() {
        if (item == null || progressView == null) {
            return;
        }
        // A finished offline download replaces any progress text with the fixed status string;
        // otherwise the text is left as it is.
        if (NovelShelfItemData.isOfflineFinished(item.item_id)) {
            progressView.setText(ResourceUtils.getString(R.string.novel_shelf_offline_status));
        }
    }

    @Override
    public NovelShelfItemData getItem()
    {
        return item;
    }
}
