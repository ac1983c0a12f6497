package com.tencent.mtt.external.novel.base.tools;

/** Browser actions (bookmark, share...) handed to the page that shows them. */
public final class NovelActionDispatcher {
    private NovelActionDispatcher() {
    }

    public interface ActionHandler {
        /** Returns true when the page handled the action itself. */
        boolean handleAction(int action, String url, String title, boolean isReceivedWebLogo);
    }
}
