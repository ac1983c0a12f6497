/*
 * Holds one shared NovelOfflineManagerBase, created on first use with NovelOfflineDbHelper as its
 * storage and the novel host context. getInstance is synchronized, so concurrent first calls still
 * create only one instance.
 */
package com.tencent.mtt.external.novel.engine;

import com.tencent.mtt.external.novel.base.manager.NovelOfflineManagerBase;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;

public class NovelOfflineManager extends NovelOfflineManagerBase {
	protected static NovelOfflineManagerBase instance = null;

	private NovelOfflineManager() {
		super(new NovelOfflineDbHelper(), NovelInterfaceImpl.getInstance().sContext);
	}

	public synchronized static NovelOfflineManager getInstance() {
		if (instance == null) 
			instance = new NovelOfflineManager();

		return (NovelOfflineManager) instance;
	}
}
