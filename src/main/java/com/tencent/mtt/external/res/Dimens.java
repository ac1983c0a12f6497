/*
 * Maps the names the code uses to R.dimen ids, one constant per resource. Each value is a resource
 * id, not a size, so callers still resolve it through the resources to get pixels.
 */
package com.tencent.mtt.external.res;

import com.tencent.mtt.external.R;

// Dimension resource ids of the plug-in, under the names the code uses.
public final class Dimens {
    /**
     * Private constructor: the class only holds constants.
     */
    private Dimens() {
    }

    public static final int novel_bottom_touch_area_height = R.dimen.novel_bottom_touch_area_height;
    public static final int novel_chapter_item_height = R.dimen.novel_chapter_item_height;
    public static final int novel_chapter_list_padding_bottom = R.dimen.novel_chapter_list_padding_bottom;
    /**
     * The constant drops an underscore from the resource name novel_title_bar_height; the other
     * constants here match their resource names.
     */
    public static final int novel_titlebar_height = R.dimen.novel_title_bar_height;
    public static final int shelf_cover_height = R.dimen.shelf_cover_height;
    public static final int shelf_cover_width = R.dimen.shelf_cover_width;
    public static final int shelf_item_margin = R.dimen.shelf_item_margin;
    public static final int shelf_list_item_height = R.dimen.shelf_list_item_height;
    public static final int shelf_margin_left = R.dimen.shelf_margin_left;
    public static final int shelf_offline_margin_left = R.dimen.shelf_offline_margin_left;
    public static final int shelf_status_margin_bottom = R.dimen.shelf_status_margin_bottom;
    public static final int shelf_status_margin_top = R.dimen.shelf_status_margin_top;
    public static final int textsize_info = R.dimen.textsize_info;
    public static final int textsize_small = R.dimen.textsize_small;
    public static final int textsize_title = R.dimen.textsize_title;
}
