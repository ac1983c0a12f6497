/*
 * Reader bottom bar made of an optional tip line, a chapter counter, a frame for a provider's menu
 * and a row of buttons, one per ACTIONS entry, each with its action code as view id. Every setter
 * stores its value in a field and then calls refresh, which rebuilds each button's label, dot,
 * visibility and enabled state from those fields and the page's state. Clicks pass the button id
 * straight to the page. A provider's view replaces the button row and the counter until
 * showProvider(null) brings them back.
 */
package com.tencent.mtt.external.novel.shelf;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.model.NovelOfflineInfo;
import com.tencent.mtt.external.novel.engine.NovelOfflineManager;
import com.tencent.mtt.uifw2.base.ui.widget.QBTextView;

import java.util.HashSet;
import java.util.Set;

/**
 * The reader's bottom menu: the chapter bar (current/total, download progress) and the action buttons
 * (75/76 previous/next chapter, 88 chapter list, 72 download, 80 auto-read, 83/84 its speed while it runs, 81 read
 * aloud, 82 night, 94 source site), each sent to the page's onToolbarAction. A ContentProvider (read-aloud) can take the button area.
 */
public class ReaderMenu extends LinearLayout implements View.OnClickListener {
    /** Supplies a menu of its own (entry type 5 = read aloud). */
    public interface ContentProvider {
        int getEntryType();

        View getMenuView();

        /** Lays out the provider's buttons for the menu width; returns the height to use. */
        int updateButtonWidths(View landscapeButtons);
    }

    /**
     * Button order, left to right. Each code becomes a button's view id, which onClick sends and
     * refresh switches on, so a new code needs a case in label and, if it is gated, in allowed.
     */
    static final int[] ACTIONS = {75, 76, 88, 72, 80, 83, 84, 81, 82, 94};

    /**
     * May be null, as in the toolbar snapshot; allowed, onClick and autoReading check it before
     * use.
     */
    final ContentPageBase page;
    final TextView chapterText;
    final TextView tipText;
    final LinearLayout buttons;
    final FrameLayout providerFrame;
    /**
     * Action codes whose buttons carry a trailing dot; being a set, repeated showTip calls with
     * the same id change nothing.
     */
    final Set<Integer> flags = new HashSet<Integer>();
    int current, total, copyright = -1, downloadProgress = -1;

    public ReaderMenu(Context context, ContentPageBase page) {
        super(context);
        this.page = page;
        setOrientation(VERTICAL);
        setBackgroundColor(ResourceUtils.getColor(R.color.novel_menu_bg));
        setClickable(true);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        tipText = new QBTextView(context);
        tipText.setTextColor(ResourceUtils.getColor(R.color.novel_menu_text));
        tipText.setVisibility(GONE);
        addView(tipText);
        chapterText = new QBTextView(context);
        chapterText.setTextColor(ResourceUtils.getColor(R.color.novel_menu_text_secondary));
        chapterText.setPadding(pad, pad, pad, 0);
        addView(chapterText);
        providerFrame = new FrameLayout(context);
        addView(providerFrame, new LayoutParams(-1, -2));
        buttons = new LinearLayout(context);
        for (int action : ACTIONS) {
            TextView b = new QBTextView(context);
            b.setId(action);
            b.setGravity(Gravity.CENTER);
            b.setTextColor(ResourceUtils.getColor(R.color.novel_menu_text));
            b.setPadding(0, pad, 0, pad);
            b.setOnClickListener(this);
            // Zero width with weight 1 lets the visible buttons split the row evenly; GONE buttons
            // drop out of the split.
            buttons.addView(b, new LayoutParams(0, -2, 1));
        }
        addView(buttons, new LayoutParams(-1, -2));
        refresh();
    }

    String label(int action) {
        Context c = getContext();
        switch (action) {
            case 75: return c.getString(R.string.novel_menu_prev_chapter);
            case 76: return c.getString(R.string.novel_menu_next_chapter);
            case 88: return c.getString(R.string.novel_chapter_list_title);
            case 72:
                // 101 reads as downloaded, 0..100 as a percentage such as 42%, and any negative
                // value as the download prompt.
                return downloadProgress == 101 ? c.getString(R.string.novel_menu_downloaded) : downloadProgress >= 0
                        ? downloadProgress + "%" : c.getString(R.string.novel_download_confirm);
            // While auto-read runs, this button turns into a stop label formatted with the current
            // speed.
            case 80: return autoReading() ? c.getString(R.string.novel_menu_auto_read_stop, page.autoReader.getAutoSpeed())
                    : c.getString(R.string.novel_menu_auto_read);
            case 83: return c.getString(R.string.novel_menu_slower);
            case 84: return c.getString(R.string.novel_menu_faster);
            case 81: return c.getString(R.string.novel_menu_read_aloud);
            case 82: return c.getString(R.string.novel_menu_night);
            case 94: return c.getString(R.string.novel_menu_source_site);
            default: return "";
        }
    }

    boolean autoReading() {
        return page != null && page.autoReader != null && page.autoReader.isAutoReading();
    }

    boolean allowed(int action) {
        // Speed buttons depend only on auto-read and are tested before the null-page case, so they
        // stay hidden when there is no page.
        if (action == 83 || action == 84) {
            return autoReading();
        }
        if (page == null) {
            // Without a page, every button except the source-site one shows.
            return action != 94;
        }
        switch (action) {
            case 75:
            case 76:
                return page.supportsChapterJump() && page.isActionAllowed(action);
            case 94:
                return copyright == 0 && page.isActionAllowed(action);
            default:
                return page.isActionAllowed(action);
        }
    }

    public void onClick(View v) {
        if (page != null) {
            page.onToolbarAction(v.getId());
        }
    }

    /** Re-reads what the buttons show and which are offered. */
    public void refresh() {
        for (int i = 0; i < buttons.getChildCount(); i++) {
            TextView b = (TextView) buttons.getChildAt(i);
            int action = b.getId();
            b.setText(label(action) + (flags.contains(action) ? "\u2022" : ""));
            b.setVisibility(allowed(action) ? VISIBLE : GONE);
            // Previous is off at chapter 1 or below. Next is off once current reaches a known
            // total (current 5, total 5), never while total is 0. A speed button is off when the
            // auto-reader refuses to go further, asked with true for slower. autoReading() is
            // tested before page is dereferenced, so a null page never reaches that call.
            b.setEnabled(!(action == 75 && current <= 1) && !(action == 76 && total > 0 && current >= total)
                    && !(action >= 83 && action <= 84 && autoReading() && !page.autoReader.canAdjustAutoSpeed(action == 83)));
        }
        // Shows 3/10 with a known total, 3 with only a chapter, and nothing when both are 0.
        chapterText.setText(total > 0 ? current + "/" + total : current > 0 ? String.valueOf(current) : "");
    }

    /** Shows or hides the tip of an action (a dot on its button). */
    public void showTip(int id, boolean show) {
        if (show) {
            flags.add(id);
        } else {
            flags.remove(id);
        }
        refresh();
    }

    /** A notice over the chapter bar, e.g. a download started with its progress; hidden when progress < 0. */
    public void showProgressTip(int progress) {
        // Progress 101 shows the complete text; anything else shows the prompt plus the number. A
        // negative value still sets the text but hides the line.
        tipText.setVisibility(progress >= 0 ? VISIBLE : GONE);
        tipText.setText(progress == 101 ? getContext().getString(R.string.novel_cache_complete)
                : getContext().getString(R.string.novel_download_confirm) + " " + progress + "%");
    }

    public void updateBook(int copyright, String bookId, String bookName, int serialId) {
        this.copyright = copyright;
        current = serialId;
        refresh();
    }

    public void refreshQuan(String bookId) {
        if (page != null && page.titleBar != null) {
            page.titleBar.updateOutlineVisibility(bookId);
        }
    }

    public void setActionFlag(int id, boolean on) {
        // Code 105 is also mirrored as the title bar's top-right icon.
        if (id == 105 && page != null && page.titleBar != null) {
            page.titleBar.setTopRightIcon(105, on);
        }
        showTip(id, on);
    }

    /** -1 unknown, 0..100 percent downloaded, 101 complete. */
    public void setDownloadProgress(int progress) {
        downloadProgress = progress;
        // Only a tip already on screen follows the progress; this never makes it appear.
        if (progress >= 0 && tipText.getVisibility() == VISIBLE) { // a shown download tip follows the progress
            showProgressTip(progress);
        }
        refresh();
    }

    public void update(int cur, int total, boolean changed, boolean animate) {
        current = cur;
        this.total = total;
        refresh();
    }

    /** Re-reads the offline download progress of the book. */
    public void refresh(String bookId, boolean force) {
        NovelOfflineInfo info = NovelOfflineManager.getInstance().getOfflineInfo(bookId);
        if (info != null) {
            // A state of 3 counts as complete (101). Otherwise progress is taken against at least
            // 1 chapter, so a total of 0 is passed as 1. With no record, force resets the value to
            // -1; without force the last value stays.
            setDownloadProgress(info.state == 3 ? 101 : info.getProgress(Math.max(total, 1)));
        } else if (force) {
            setDownloadProgress(-1);
        }
    }

    /** Puts the provider's menu in place of the buttons, or the buttons back for null. */
    public void showProvider(ContentProvider provider) {
        providerFrame.removeAllViews();
        if (provider != null) {
            View view = provider.getMenuView();
            // A view may have only one parent, so it is detached from any earlier container before
            // being added.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // The provider lays itself out against the button row and decides the frame's height.
            int h = provider.updateButtonWidths(buttons);
            providerFrame.addView(view, new FrameLayout.LayoutParams(-1, h));
        }
        buttons.setVisibility(provider == null ? VISIBLE : GONE);
        chapterText.setVisibility(provider == null ? VISIBLE : GONE);
    }
}
