package com.tencent.mtt.external.novel.base.outhost;

import android.view.View;

import com.tencent.mtt.QbActivityBase;
import com.tencent.mtt.base.page.PageManager;
import com.tencent.mtt.external.novel.base.ui.NovelContainerBase;
import com.tencent.mtt.external.novel.inhost.HostDelegate;

/** Pages of the plug-in inside the host's activity: makes the container and finds its pages. */
public abstract class NovelHostBase implements HostDelegate {
    /** The pages of the container last shown in the host; null before the first. */
    public Pages pageManager;

    protected abstract NovelContainerBase createNovelPage(QbActivityBase activity);

    @Override
    public View showNovelPage(QbActivityBase activity, String url) {
        NovelContainerBase container = createNovelPage(activity);
        container.window = activity.getWindow();
        pageManager = new Pages(container);
        container.loadUrl(url);
        return container;
    }

    /** Looks pages up in one container: the current one, or the open page of a type (21 the reader). */
    public static class Pages {
        public final NovelContainerBase container;

        public Pages(NovelContainerBase container) {
            this.container = container;
        }

        /** The page in front, when it is a host page (PageManager). */
        public PageManager getCurrentPage() {
            return container.getCurrentPage();
        }

        @SuppressWarnings("unchecked")
        public <T> T getPage(int pageType) {
            return (T) container.findPage(pageType);
        }
    }
}
