/*
 * Wraps one NovelWebView that fills the view and starts loading at once, and watches the touches
 * passing to it. While pull refresh is on and the listener reports the page refreshable, a
 * downward drag begun with the content at its top reloads the page.
 */
package com.tencent.mtt.external.novel.base.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.tencent.mtt.external.novel.base.core.NovelPayContext;

/** The web content of a page, with pull-down-to-reload when enabled and the page allows it. */
public class NovelWebContentView extends FrameLayout {
    public interface PageListener extends NovelWebView.Client {
        /** Whether pulling down at the top reloads the page. */
        boolean isRefreshable();
    }

    public final NovelWebView webView;
    private PageListener listener;
    private boolean pullRefreshEnabled = false;
    /**
     * Y of the last down that began with the content scrolled to the top, or -1 while no pull is
     * being tracked.
     */
    private float downY = -1;

    public NovelWebContentView(Context context, String url, PageListener listener, NovelPayContext novelContext) {
        super(context);
        this.listener = listener;
        webView = new NovelWebView(context, url, listener, novelContext);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webView.setAutoLoad(true);
    }

    public void setPageListener(PageListener listener) {
        this.listener = listener;
        // Handed to the web view too, so link handling and the refresh check follow the same
        // listener.
        webView.setClient(listener);
    }

    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
    }

    /** Empties the view before new content is loaded. */
    public void reset() {
        webView.clear();
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!pullRefreshEnabled || listener == null || !listener.isRefreshable()) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = webView.getContentScrollY() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_UP:
                // A pull counts when the finger ends more than a fifth of the height lower: with a
                // height of 1000, a down at 100 and an up at 350 moved 250, above 200, so the page
                // reloads.
                if (downY >= 0 && ev.getY() - downY > getHeight() / 5f) {
                    webView.reload();
                }
                downY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                break;
            default:
                break;
        }
        // The default decision is kept, so the events still reach the web view; the watch only
        // reads them.
        return super.onInterceptTouchEvent(ev);
    }
}
