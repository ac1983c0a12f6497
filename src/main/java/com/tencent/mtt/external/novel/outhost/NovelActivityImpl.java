/*
 * The plug-in's own activity: it registers itself with NovelInterfaceImpl as the activity
 * interface for its lifetime and lets the interface build its page container. openContentPage
 * hands a reader bundle to the current page.
 */
package com.tencent.mtt.external.novel.outhost;

import android.os.Bundle;

import com.tencent.mtt.external.novel.base.outhost.NovelActivityBase;
import com.tencent.mtt.external.novel.base.ui.NovelContainerBase;
import com.tencent.mtt.external.novel.inhost.NovelActivityInterface;

/** The plug-in's activity (declared in the manifest): started with a qb://ext/novel URL, default the shelf. */
public class NovelActivityImpl extends NovelActivityBase implements NovelActivityInterface {

    @Override
    protected NovelContainerBase createContainer() {
        return NovelInterfaceImpl.getInstance().createNovelPage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before the base onCreate, so anything that onCreate triggers can already find
        // this activity.
        NovelInterfaceImpl.getInstance().setActivityInterface(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Cleared only while it still points here, so a newer activity's registration survives
        // this one's destroy.
        if (NovelInterfaceImpl.getInstance().getActivityInterface() == this) {
            NovelInterfaceImpl.getInstance().setActivityInterface(null);
        }
        super.onDestroy();
    }

    @Override
    public void openContentPage(Bundle bundle) {
        if (currentPage != null) {
            // Navigates with 21 when the page already holds a content page and with 20 otherwise;
            // with no current page the bundle is dropped.
            currentPage.navigate(currentPage.hasContentPage() ? 21 : 20, bundle, true);
        }
    }
}
