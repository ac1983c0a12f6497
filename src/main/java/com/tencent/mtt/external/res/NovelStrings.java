/*
 * Maps the names the code uses to R.string ids. Each constant is an id, so callers look the text
 * up through the resources before showing it. Names mix camelCase and snake_case, following the
 * resource names, which every constant but login_bundle_key repeats exactly.
 */
package com.tencent.mtt.external.res;

import com.tencent.mtt.external.R;

// String resource ids of the plug-in, under the names the code uses.
public final class NovelStrings {
    /**
     * Private constructor: the class only holds constants.
     */
    private NovelStrings() {
    }

    /**
     * Same name on both sides, as for every constant below except login_bundle_key, so renaming a
     * resource means renaming it here too or the class no longer compiles.
     */
    public static final int add_shelf_tip_action = R.string.add_shelf_tip_action;
    public static final int add_shelf_tip_title = R.string.add_shelf_tip_title;
    public static final int addedToShelfMessage = R.string.addedToShelfMessage;
    public static final int addedToShelfTitle = R.string.addedToShelfTitle;
    public static final int autoReadStartTip = R.string.autoReadStartTip;
    public static final int autoReadStopTip = R.string.autoReadStopTip;
    public static final int bookAlreadyCached = R.string.bookAlreadyCached;
    public static final int book_id_empty_tip = R.string.book_id_empty_tip;
    public static final int cacheDirUnavailable = R.string.cacheDirUnavailable;
    public static final int cacheFinished = R.string.cacheFinished;
    public static final int cacheNetError = R.string.cacheNetError;
    public static final int cacheSpaceNotEnough = R.string.cacheSpaceNotEnough;
    public static final int chapter_list_from = R.string.chapter_list_from;
    public static final int checkingChapters = R.string.checkingChapters;
    public static final int defaultStorageName = R.string.defaultStorageName;
    public static final int default_toast_text = R.string.default_toast_text;
    public static final int downloadPromptChapters = R.string.downloadPromptChapters;
    public static final int downloadPromptConfirm = R.string.downloadPromptConfirm;
    public static final int downloadPromptSize = R.string.downloadPromptSize;
    public static final int downloadPromptTip = R.string.downloadPromptTip;
    public static final int downloadPromptTitle = R.string.downloadPromptTitle;
    public static final int from_where_inner_page = R.string.from_where_inner_page;
    public static final int from_where_web_page = R.string.from_where_web_page;
    /**
     * Points at novel_login_from_key, the same resource as Strings.login_window_int_key.
     * Integers.login_window_int_value and NovelIntegers.login_from_novel both point at the
     * matching novel_login_from_value.
     */
    public static final int login_bundle_key = R.string.novel_login_from_key;
    public static final int pay_success_tip = R.string.pay_success_tip;
    public static final int sdcardMissing = R.string.sdcardMissing;
    public static final int sdcardNotWritable = R.string.sdcardNotWritable;
    public static final int sdcardSpaceNotEnough = R.string.sdcardSpaceNotEnough;
    public static final int share_unavailable_tip = R.string.share_unavailable_tip;
}
