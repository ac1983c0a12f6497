/*
 * Maps the names the code uses to R.color ids. The pay_loading pair points at the novel_loading
 * colours, the same ids NovelColors exposes for dialogs; the rest keep their resource names.
 */
package com.tencent.mtt.external.res;

import com.tencent.mtt.external.R;

// Colour resource ids of the plug-in, under the names the code uses.
public final class Colors {
    /**
     * Private constructor: the class only holds constants.
     */
    private Colors() {
    }

    public static final int novel_chapter_list_bg = R.color.novel_chapter_list_bg;
    public static final int novel_content_bg = R.color.novel_content_bg;
    /**
     * Shares its resource with NovelColors.dialogBackgroundColor, so a change to that colour shows
     * in both places.
     */
    public static final int pay_loading_background = R.color.novel_loading_bg;
    public static final int pay_loading_text = R.color.novel_loading_fg;
    public static final int shelf_info_text = R.color.shelf_info_text;
    public static final int shelf_item_background = R.color.shelf_item_background;
    public static final int shelf_offline_progress_text = R.color.shelf_offline_progress_text;
    public static final int shelf_title_text = R.color.shelf_title_text;
}
