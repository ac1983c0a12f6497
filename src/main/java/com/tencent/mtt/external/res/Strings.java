/*
 * Maps the names the code uses to R.string ids, one constant per resource; each is an id, so the
 * text still comes from the resources. Most names repeat the resource name, with two exceptions
 * noted below. The login key resource is also reachable as NovelStrings.login_bundle_key, so both
 * names lead to one string.
 */
package com.tencent.mtt.external.res;

import com.tencent.mtt.external.R;

// String resource ids of the plug-in, under the names the code uses.
public final class Strings {
    /**
     * Private constructor: the class only holds constants.
     */
    private Strings() {
    }

    public static final int login_window_flag_key = R.string.login_window_flag_key;
    /**
     * Named after the window but pointing at novel_login_from_key; its value counterpart is
     * Integers.login_window_int_value.
     */
    public static final int login_window_int_key = R.string.novel_login_from_key;
    /**
     * Drops the novel_ prefix of its resource name.
     */
    public static final int network_unavailable = R.string.novel_network_unavailable;
    public static final int novel_chapter_list_subtitle = R.string.novel_chapter_list_subtitle;
    /**
     * ReaderMenu reads the same resource directly as the chapter-list button label.
     */
    public static final int novel_chapter_list_title = R.string.novel_chapter_list_title;
    public static final int novel_chapters_load_failed = R.string.novel_chapters_load_failed;
    public static final int novel_chapters_loading = R.string.novel_chapters_loading;
    public static final int novel_current_chapter_prefix = R.string.novel_current_chapter_prefix;
    public static final int novel_sort_ascend = R.string.novel_sort_ascend;
    public static final int novel_sort_descend = R.string.novel_sort_descend;
    public static final int novel_titlebar_left = R.string.novel_titlebar_left;
    /**
     * The pay_ group keeps its resource names unchanged, as does the shelf_ group that follows it.
     */
    public static final int pay_book_info_error = R.string.pay_book_info_error;
    public static final int pay_discount_error = R.string.pay_discount_error;
    public static final int pay_fail_notification = R.string.pay_fail_notification;
    public static final int pay_fail_notification_action = R.string.pay_fail_notification_action;
    public static final int pay_loading_book_cache = R.string.pay_loading_book_cache;
    public static final int pay_loading_book_info = R.string.pay_loading_book_info;
    public static final int pay_loading_pay_info = R.string.pay_loading_pay_info;
    public static final int pay_notification_target = R.string.pay_notification_target;
    public static final int pay_price_format = R.string.pay_price_format;
    public static final int pay_price_unit = R.string.pay_price_unit;
    public static final int pay_prompt_buy_confirm = R.string.pay_prompt_buy_confirm;
    public static final int pay_prompt_buy_message = R.string.pay_prompt_buy_message;
    public static final int pay_prompt_buy_price = R.string.pay_prompt_buy_price;
    public static final int pay_prompt_recharge_balance = R.string.pay_prompt_recharge_balance;
    public static final int pay_prompt_recharge_confirm = R.string.pay_prompt_recharge_confirm;
    public static final int pay_prompt_recharge_message = R.string.pay_prompt_recharge_message;
    public static final int pay_prompt_recharge_title = R.string.pay_prompt_recharge_title;
    public static final int pay_prompt_wx2qq_confirm = R.string.pay_prompt_wx2qq_confirm;
    public static final int pay_prompt_wx2qq_message = R.string.pay_prompt_wx2qq_message;
    public static final int pay_prompt_wx2qq_title = R.string.pay_prompt_wx2qq_title;
    public static final int shelf_add_book_hint = R.string.shelf_add_book_hint;
    public static final int shelf_alert_message = R.string.shelf_alert_message;
    public static final int shelf_alert_title = R.string.shelf_alert_title;
    public static final int shelf_progress_finished = R.string.shelf_progress_finished;
    public static final int shelf_progress_read = R.string.shelf_progress_read;
    public static final int shelf_progress_reading_prefix = R.string.shelf_progress_reading_prefix;
    public static final int shelf_progress_unread = R.string.shelf_progress_unread;
    public static final int shelf_status_chapter_count = R.string.shelf_status_chapter_count;
    public static final int shelf_status_local_book = R.string.shelf_status_local_book;
    public static final int shelf_status_update_prefix = R.string.shelf_status_update_prefix;
}
