/*
 * Adapts the novel module to the host page manager. It creates the container page with argument 2,
 * and the other methods fetch page 21 to apply night mode, report whether the content page is
 * showing and report reading history on stop. Every page lookup is skipped while pageManager is
 * null. The context is the one held by the NovelInterfaceImpl singleton.
 */
package com.tencent.mtt.external.novel.outhost;

import com.tencent.mtt.QbActivityBase;
import com.tencent.mtt.base.page.PageManager;
import com.tencent.mtt.external.novel.base.core.NovelContextBase;
import com.tencent.mtt.external.novel.base.ui.NovelContainerBase;
import com.tencent.mtt.external.novel.base.ui.NovelPage;
import com.tencent.mtt.external.novel.base.outhost.NovelHostBase;
import com.tencent.mtt.external.novel.shelf.ContentPageBase;
import com.tencent.mtt.external.novel.shelf.NovelContainer;
import com.tencent.mtt.external.novel.shelf.NovelContentPage;

public class NovelHostImpl extends NovelHostBase {
	
	@Override
	protected NovelContainerBase createNovelPage(QbActivityBase activity) {
		return new NovelContainer(activity, 2);
	}
	
	@Override
	public void setReadingMode(boolean bNight) {
		if (pageManager != null) {
			PageManager currPm = pageManager.getCurrentPage();
			// The current page is preferred. Only when it is not a ContentPageBase does the method
			// fall back to page 21, and if that is not one either, the reading mode is left
			// unchanged.
			if (!(currPm instanceof ContentPageBase)) {
				currPm = pageManager.getPage(21);
			}
			if (currPm instanceof ContentPageBase) {
				((ContentPageBase) currPm).applyReadingMode(bNight);
			}
		}
	}
	
	
	@Override
	public boolean isNovelPageActive() {
		if (pageManager != null) {
			NovelPage page = pageManager.getPage(21);
			if (page instanceof NovelContentPage) {
				return ((NovelContentPage) page).isShowing();
			}
		}
		return false;
	}
	
	@Override
	public NovelContextBase getNovelContext() {
		return NovelInterfaceImpl.getInstance().sContext;
	}
	
	@Override
	public void onStop(boolean bMultiWindows, QbActivityBase activity) {
		if (pageManager != null) {
			NovelPage page = pageManager.getPage(21);
			if (page instanceof NovelContentPage) {
				((NovelContentPage) page).reportReadHistory();
			}
		}
	}
}
