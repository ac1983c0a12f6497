// Stand-in for the host browser's main activity: for a qb://ext/novel URL (as openLocalNovel sends) it shows the
// page the plug-in's HostDelegate makes; any other URL shows an empty host page.
package com.tencent.mtt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.mtt.base.nativepage.NativePage;
import com.tencent.mtt.base.page.PageContainer;
import com.tencent.mtt.external.novel.inhost.HostDelegate;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;

public class MainActivity extends QbActivityBase {
    private View novelPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ContextHolder.setAppContext(this);
        super.onCreate(savedInstanceState);
        show(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        show(intent);
    }

    void show(Intent intent) {
        String url = intent == null || intent.getData() == null ? null : intent.getData().toString();
        if (url != null && url.startsWith("qb://ext/novel")) {
            novelPage = NovelInterfaceImpl.getInstance().getHostDelegate().showNovelPage(this, url);
            setContentView(novelPage);
        } else if (novelPage == null) {
            setContentView(new FrameLayout(this));
        }
    }

    /** The browser's back goes to the page it shows first (the plug-in's page stack). */
    @Override
    public void onBackPressed() {
        if (novelPage instanceof PageContainer && ((NativePage) novelPage).canGoBack()) {
            ((PageContainer) novelPage).back(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (novelPage != null) {
            HostDelegate delegate = NovelInterfaceImpl.getInstance().getHostDelegate();
            delegate.onStop(false, this);
        }
    }
}
