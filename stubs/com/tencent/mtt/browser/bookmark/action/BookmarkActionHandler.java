// Stand-in for the host browser's bookmark action handler.
package com.tencent.mtt.browser.bookmark.action;

public interface BookmarkActionHandler {
    boolean handleAction(int action, String title, String url, boolean needStat);
}
