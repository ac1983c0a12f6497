/*
 * Builds and keeps up to date the novel reader's title bar: a back button, a centered clickable
 * title, and a right-hand group holding an outline button and a more button, with every click sent
 * to the owning page. The right-hand group is rebuilt on each orientation change, using different
 * padding and margins for landscape and portrait, and the new views are registered again in
 * viewsById under their ids. checkedIds records which ids should show a top-right dot, so the dot
 * can be put back on the rebuilt views after a configuration change. The title text and its arrow
 * come from chapter data looked up by book id and serial id. The page's feature flags decide
 * whether the title and the more button are enabled.
 */
package com.tencent.mtt.external.novel.shelf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.tencent.common.utils.LogUtils;
import com.tencent.mtt.base.page.PageTitleBar;
import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.MTT.QuanInfo;
import com.tencent.mtt.external.novel.base.model.ChapterContent;
import com.tencent.mtt.external.novel.engine.NovelDataManager;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;
import com.tencent.mtt.uifw2.base.ui.widget.QBIconTextView;
import com.tencent.mtt.uifw2.base.ui.widget.QBImageTextView;
import com.tencent.mtt.uifw2.base.ui.widget.QBImageView;
import com.tencent.mtt.uifw2.base.ui.widget.QBTabView;
import com.tencent.mtt.uifw2.base.ui.widget.QBTextSizes;

import java.util.HashMap;
import java.util.HashSet;

@SuppressLint("UseSparseArrays")
public class ContentTitleBar extends PageTitleBar {
    private ContentPageBase page;
    private NovelInfo bookInfo;
    private QBImageView outlineButton;
    private QBImageView moreButton;
    /**
     * Maps view ids to the current title, outline and more views. Entries are overwritten on each
     * rebuild, so setTopRightIcon reaches the views built most recently.
     */
    HashMap<Integer, View> viewsById = new HashMap<Integer, View>();
    /**
     * Ids whose top-right dot is currently requested, kept across rebuilds. Because it is a set,
     * adding the same id twice has no further effect.
     */
    HashSet<Integer> checkedIds = new HashSet<Integer>();
    /**
     * Configuration orientation value that initRightButtons reads to pick its layout. Any value
     * other than landscape gets the portrait layout.
     */
    private int orientation;
    private String titleText;
    private Context context;

    /**
     * Takes the orientation from the shared settings rather than from the current Configuration.
     * bookInfo must be set before initViews, because it decides whether the outline shows and
     * whether a local book hides the right group.
     */
    public ContentTitleBar(Context context, ContentPageBase contentPage, NovelInfo nInfo) {
        super(context);
        LogUtils.t("BookContentTitleBar", "NovelContentTitleBar create.");
        page = contentPage;
        this.context = context;
        this.orientation = NovelInterfaceImpl.getInstance().sContext.settings.getScreenOrientation();
        this.bookInfo = nInfo;
        initViews();
    }


    /**
     * Builds a bar with no page and no book. Click listeners are set to null, moreButton keeps its
     * default enabled state, and the outline stays invisible because updateOutlineVisibility is
     * skipped.
     */
    public ContentTitleBar(Context context, boolean isPortrait) {
        super(context);
        this.context = context;
        this.orientation = isPortrait ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        initViews();
    }

    /**
     * The title and right buttons must exist before updateOutlineVisibility uses outlineButton and
     * before their ids are read into viewsById.
     */
    private void initViews() {
        leftButton = creatBtnLine("", R.drawable.novel_content_back, page, 70);
        initTitleView();
        initRightButtons();
        if (bookInfo != null) {
            updateOutlineVisibility(bookInfo.bookId);
        }
        setClickable(true);
        View[] views = new View[]{this.titleView, outlineButton, moreButton};
        for (View view : views) {
            viewsById.put(view.getId(), view);
        }
    }

    private void initTitleView() {
        // Created only on the first call; on later calls after a configuration change, the
        // existing title view is restyled and keeps its text.
        if (this.titleView == null) {
            this.titleView = createTitleView(ResourceUtils.getString(R.string.novel_content_default_title), QBTextSizes.DEFAULT,
                    1, 88);
        }
        this.titleView.setOnClickListener(page);
        this.titleView.setTextColorNormalPressIds(R.color.novel_title_text_normal, R.color.novel_title_text_pressed, 0, 127);
        this.titleView.setTextSize(ResourceUtils.getDimension(R.dimen.novel_title_text_size));
        this.titleView.setOrientation(LinearLayout.HORIZONTAL);
        this.titleView.textView.setGravity(Gravity.CENTER);
    }

    private void initRightButtons() {
        // The branches differ in layout only. Landscape pads the group with padding*2 on the left
        // and padding on the right, and pins the more button right. Portrait zeroes both paddings
        // and gives the outline button a left margin.
        if (this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (rightLayout == null) {
                rightLayout = createRightButtonLine("", R.drawable.novel_content_more, page, 105);
            }
            rightLayout.setPadding(padding * 2, rightLayout.getPaddingTop(), padding, rightLayout.getPaddingBottom());
            // Old children are removed so a rebuild never stacks duplicate buttons. The
            // container's own click handling and focus are turned off so only the child buttons
            // react.
            rightLayout.removeAllViews();
            rightLayout.setOrientation(LinearLayout.HORIZONTAL);
            rightLayout.setOnClickListener(null);
            rightLayout.setFocusable(false);
            outlineButton = new QBImageView(context);
            outlineButton.setImageNormalPressDisableIntIds(R.drawable.novel_content_outline, 0, 0, R.color.novel_icon_mask, 0, 127);
            outlineButton.setFocusable(true);
            outlineButton.setOnClickListener(page);
            // Id 104 is the key that viewsById and setTopRightIcon use for this button, and it is
            // kept the same in both layouts.
            outlineButton.setId(104);
            // Starts hidden; updateOutlineVisibility shows it only when the book has a non-empty
            // quanUrl.
            outlineButton.setVisibility(View.INVISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Right margin is half the outline width minus the icon padding, so a width of 40 with
            // a padding of 8 gives 12.
            params.rightMargin = ResourceUtils.getDimensionPixelSize(R.dimen.novel_titlebar_outline_width) / 2
                    - ResourceUtils.getDimensionPixelSize(R.dimen.novel_titlebar_icon_padding);
            outlineButton.setPadding(0, 0, ResourceUtils.getDimensionPixelSize(R.dimen.novel_titlebar_icon_padding), 0);
            rightLayout.addView(outlineButton, params);

            moreButton = new QBImageView(context);
            moreButton.setOnClickListener(page);
            moreButton.setFocusable(true);
            moreButton.setId(105);
            if (page != null) {
                // The button is disabled when the page reports feature 105 off, the same number
                // used as its id.
                moreButton.setEnabled(page.isFeatureEnabled(105));
            }
            moreButton.setImageNormalPressDisableIntIds(R.drawable.novel_content_more, 0, 0, R.color.novel_icon_mask, 0, 127);
            moreButton.setPadding(0, 0, ResourceUtils.getDimensionPixelSize(R.dimen.novel_titlebar_more_padding_right), 0);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params1.gravity = Gravity.RIGHT;
            rightLayout.addView(moreButton, params1);
        } else {
            if (rightLayout == null) {
                rightLayout = createRightButtonLine("", R.drawable.novel_content_more, page, 105);
            }
            rightLayout.removeAllViews();
            rightLayout.setFocusable(false);
            rightLayout.setPadding(0, rightLayout.getPaddingTop(), 0, rightLayout.getPaddingBottom());
            rightLayout.setOrientation(LinearLayout.HORIZONTAL);
            rightLayout.setOnClickListener(null);
            outlineButton = new QBImageView(context);
            outlineButton.setImageNormalPressDisableIntIds(R.drawable.novel_content_outline,
                    0, 0, R.color.novel_icon_mask, 0, 127);
            outlineButton.setOnClickListener(page);
            outlineButton.setVisibility(View.INVISIBLE);
            outlineButton.setId(104);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.rightMargin = ResourceUtils.getDimensionPixelSize(R.dimen.novel_titlebar_outline_margin_right);
            // Left margin is the button margin plus a third of it, using integer division: a
            // margin of 30 gives 40, and a margin of 10 gives 13.
            params.leftMargin = ResourceUtils.getDimensionPixelSize(R.dimen.novel_titlebar_button_margin) + ResourceUtils.getDimensionPixelSize(R.dimen.novel_titlebar_button_margin) / 3;
            outlineButton.setFocusable(true);
            rightLayout.addView(outlineButton, params);

            moreButton = new QBImageView(context);
            moreButton.setOnClickListener(page);
            moreButton.setId(105);
            moreButton.setImageNormalPressDisableIntIds(R.drawable.novel_content_more,
                    0, 0, R.color.novel_icon_mask, 0, 127);
            moreButton.setFocusable(true);
            if (page != null) {
                moreButton.setEnabled(page.isFeatureEnabled(105));
            }
            moreButton.setPadding(0, 0, ResourceUtils.getDimensionPixelSize(R.dimen.novel_titlebar_button_margin), 0);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            rightLayout.addView(moreButton, params1);
        }
        // Local books hide the whole right group in either orientation. INVISIBLE keeps the
        // group's layout space.
        if (bookInfo != null && NovelInfo.isLocalBook(bookInfo.bookId)) {
            if (rightLayout != null) {
                rightLayout.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * There are three cases. If the page disables feature 88, the title is hidden and disabled but
     * its text is still replaced. If state is 0, the title is shown and filled from chapter data.
     * Any other state hides it and leaves titleText unchanged.
     */
    public void updateTitle(int state, String bid, String title, int serialId) {
        if (titleView != null) {
            if (page != null && !page.isFeatureEnabled(88)) {
                titleView.setEnabled(false);
                titleView.setVisibility(View.INVISIBLE);
                titleView.setText(title);
                titleText = title;
            } else if (state == 0) {
                titleView.setEnabled(true);
                titleView.setVisibility(View.VISIBLE);
                titleText = title;
                // serialId is the chapter to look up. If no content is found, the view
                // keeps its old text but titleText already holds the new title.
                ChapterContent info = NovelDataManager.getInstance().getChapterContent(bid, serialId);
                if (info != null) {
                    String displayTitle = info.customTitle;
                    // customTitle wins when set, otherwise chapterTitle is used. If both are
                    // empty, the default string is shown with the arrow drawable removed.
                    if (TextUtils.isEmpty(displayTitle) && !TextUtils.isEmpty(info.chapterTitle)) {
                        if (TextUtils.isEmpty(displayTitle)) {
                            displayTitle = info.chapterTitle;
                        }
                    }
                    if (!TextUtils.isEmpty(displayTitle)) {
                        titleText = displayTitle;
                        // The arrow drawable appears only next to a real chapter or custom title.
                        titleView.setDrawableIds(R.drawable.novel_content_title_arrow, 0, 0, R.color.novel_icon_mask);
                        titleView.setDrawablePadding(ResourceUtils.getDimensionPixelSize(R.dimen.novel_title_icon_padding));
                        titleView.setText(titleText);
                    } else {
                        titleText = ResourceUtils.getString(R.string.novel_content_default_title);
                        titleView.setDrawableIds(0, 0, 0, 0);
                        titleView.setText(titleText);
                    }
                }
            } else {
                titleView.setEnabled(false);
                titleView.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * 设置按钮右上角图标
     *
     * @param id
     * @param bCheckable
     */
    public void setTopRightIcon(int id, boolean bCheckable) {
        LogUtils.t("BookContentTitleBar", "setTopRightIcon(" + id + ", " + bCheckable + ")");
        // Checks each widget type in turn, because each exposes the dot differently, and the first
        // matching type wins. An unknown id or an unlisted type changes nothing on screen.
        if (viewsById.containsKey(id)) {
            View view = viewsById.get(id);
            if (view instanceof QBIconTextView) {
                ((QBIconTextView) view).showTopRightIcon(bCheckable);
            } else if (view instanceof PageTitleBar.IconButton) {
                ((PageTitleBar.IconButton) view).showTopRightIcon(bCheckable);
            } else if (view instanceof QBImageView) {
                QBImageView qbImageView = (QBImageView) view;
                int dotSize = ResourceUtils.getDimensionPixelSize(R.dimen.novel_red_dot_size);
                // The dot's offset includes the view's right padding, so it follows the padding
                // that differs between orientations; an offset of 6 with a padding of 10 gives 16.
                int left = ResourceUtils.getDimensionPixelSize(R.dimen.novel_red_dot_offset) + view.getPaddingRight();
                qbImageView.setNeedtopRightIcon(
                        bCheckable,
                        null,
                        dotSize,
                        left,
                        1);
            } else if (view instanceof QBImageTextView) {
                ((QBImageTextView) view).showTopRightIcon(bCheckable);
            } else if (view instanceof QBTabView) {
                ((QBTabView) view).showTopRightIcon(bCheckable);
            }
        }
        // The id is recorded even when no view has it, so onConfigurationChanged can apply the dot
        // again to rebuilt views.
        if (bCheckable)
            checkedIds.add(id);
        else
            checkedIds.remove(id);
    }

    /**
     * Puts the text on the back button, not on the title view.
     */
    public void setSubtitle(String strSubTitle) {
        if (leftButton != null) {
            leftButton.setText(strSubTitle);
        }
    }

    /**
     * Must run after initRightButtons, because outlineButton is used without a null check. A null
     * QuanInfo or an empty quanUrl hides the button.
     */
    public void updateOutlineVisibility(String bid) {
        QuanInfo info = NovelDataManager.getInstance().getQuanInfo(bid);
        boolean enable = info != null && !TextUtils.isEmpty(info.quanUrl);
        outlineButton.setVisibility(!enable ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stored before the rebuild, because initRightButtons chooses its layout from this field.
        this.orientation = newConfig.orientation;
        LogUtils.t("BookContentTitleBar", "mOrientation:" + this.orientation);
        // Rebuilds in the same order as initViews. It then registers the new views and shows the
        // dot again for every id in checkedIds, because freshly created buttons start without one.
        initTitleView();
        initRightButtons();
        if (bookInfo != null) {
            updateOutlineVisibility(bookInfo.bookId);
        }
        View[] views = new View[]{this.titleView, outlineButton, moreButton};
        for (View view : views) {
            viewsById.put(view.getId(), view);
            if (checkedIds.contains(view.getId())) {
                setTopRightIcon(view.getId(), true);
            }
        }
    }

    @Override
    public void switchSkin() {
        super.switchSkin();
        // The outline and more buttons are created by this class, so they are reskinned here after
        // the base class's switch.
        if (moreButton != null) {
            moreButton.switchSkin();
        }
        if (outlineButton != null) {
            outlineButton.switchSkin();
        }
    }
}
