package com.tencent.mtt.external.novel.base.outhost;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.base.functionwindow.FunctionWindowManager;
import com.tencent.mtt.external.novel.base.ui.NovelContainerBase;
import com.tencent.mtt.external.novel.base.ui.NovelPageBase;
import com.tencent.mtt.external.novel.inhost.base.NovelProxyActivity;

/**
 * The plug-in's own activity: shows one page container and loads the qb://ext/novel URL of its
 * intent in it (the shelf when there is none).
 */
public abstract class NovelActivityBase extends NovelProxyActivity {
    public static final String DEFAULT_URL = "qb://ext/novel/shelf";

    public NovelContainerBase mContainer;
    /** The container as a page (it is one). */
    public NovelPageBase currentPage;

    protected abstract NovelContainerBase createContainer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ContextHolder.setAppContext(this);
        FunctionWindowManager.getInstance().watch(getApplication());
        super.onCreate(savedInstanceState);
        mContainer = createContainer();
        currentPage = mContainer;
        mContainer.window = getWindow();
        setContentView(mContainer);
        mContainer.loadUrl(urlOf(getIntent()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (mContainer != null && intent.getData() != null) {
            mContainer.loadUrl(urlOf(intent));
        }
    }

    /** The intent's qb://ext/novel URL, else the shelf. */
    public static String urlOf(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        String url = data == null ? null : data.toString();
        return !TextUtils.isEmpty(url) && url.startsWith("qb://ext/novel") ? url : DEFAULT_URL;
    }

    /** A message from the host: a plug-in URL loads here, anything else opens the shelf of cpId. */
    public void handleMessage(String msg, int cpId) {
        if (mContainer == null) {
            return;
        }
        if (msg != null && msg.startsWith("qb://ext/novel")) {
            mContainer.loadUrl(msg);
        } else {
            Bundle params = new Bundle();
            params.putInt("shelf_cp_id", cpId);
            mContainer.openPage(22, params, true);
        }
    }

    @Override
    public void onBackPressed() {
        if (mContainer == null || !mContainer.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
