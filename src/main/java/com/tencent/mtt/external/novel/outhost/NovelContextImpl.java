/*
 * Builds the novel module's shared context. The constructor fills the inherited fields: app type
 * 0, file manager, data and preference stores, settings, resource loader, event key, database
 * helper, host interface and a 10000 timeout. The getters then hand out collaborators: most return
 * engine-package singletons, two lazily build one instance per context, and the JS extension
 * getter builds a new one on every call. Settings must be created after the data store because
 * they are built from it.
 */
package com.tencent.mtt.external.novel.outhost;

import com.tencent.mtt.external.novel.base.data.ChapterDataSource;
import com.tencent.mtt.external.novel.base.model.BookManager;
import com.tencent.mtt.external.novel.base.model.BookStore;
import com.tencent.mtt.external.novel.base.model.JsExtension;
import com.tencent.mtt.external.novel.base.model.NovelDataStore;
import com.tencent.mtt.external.novel.base.model.OfflineManager;
import com.tencent.mtt.external.novel.base.model.PrefStore;
import com.tencent.mtt.external.novel.base.model.ResourceLoader;
import com.tencent.mtt.external.novel.base.model.SnapshotHost;
import com.tencent.mtt.external.novel.base.model.cache.NovelCacheManager;
import com.tencent.mtt.external.novel.base.core.FileManager;
import com.tencent.mtt.external.novel.base.core.NovelContextBase;
import com.tencent.mtt.external.novel.base.ui.NovelSettings;
import com.tencent.mtt.external.novel.base.outhost.NovelInterfaceAbstract;
import com.tencent.mtt.external.novel.engine.NovelBookManager;
import com.tencent.mtt.external.novel.engine.NovelDataManager;
import com.tencent.mtt.external.novel.engine.NovelDbHelper;
import com.tencent.mtt.external.novel.engine.NovelJsExtension;
import com.tencent.mtt.external.novel.engine.NovelOfflineManager;
import com.tencent.mtt.external.novel.engine.NovelSnapshotManager;

class NovelContextImpl extends NovelContextBase {

	public NovelContextImpl(NovelInterfaceAbstract hostInterface) {
		appType = 0;
		// The file manager is handed this context while the fields assigned after it in this
		// constructor are not yet set by it.
		fileManager = new FileManager(this);
		dataStore = new NovelDataStore(appType);
		prefs = new PrefStore(appType);
		settings = new NovelSettings(dataStore);
		resourceLoader = new ResourceLoader(appType);
		eventKey = "novel_event";
		dbHelper = new NovelDbHelper();
		this.hostInterface = hostInterface;
		timeoutMs = 10000;
	}

	@Override
	public OfflineManager getOfflineManager() {
		return NovelOfflineManager.getInstance();
	}
	
	@Override
	public BookManager getBookManager() {
		return NovelBookManager.getInstance();
	}
	
	@Override
	public NovelCacheManager getCacheManager() {
		// Double-checked lazy creation. The outer check skips locking once the cache manager
		// exists, and the inner check under the lock on this context stops two threads from each
		// building one.
		if (cacheManager == null) {
			synchronized (this) {
				if (cacheManager == null) {
					cacheManager = new NovelCacheManager(this);
				}
			}
		}
		return cacheManager;
	}
	
	@Override
	public BookStore getBookStore() {
		// Uses the same lock object as the cache manager, so the first creation of either one
		// briefly blocks the other.
		if (bookStore == null) {
			synchronized (this) {
				if (bookStore == null) {
					bookStore = new BookStore(this);
				}
			}
		}
		return bookStore;
	}

	@Override
	public ChapterDataSource getChapterDataSource() {
		return NovelDataManager.getInstance();
	}
	
	@Override
	public SnapshotHost getSnapshotHost() {
		return NovelSnapshotManager.getInstance();
	}
	
	@Override
	public JsExtension getJsExtension() {
		// Returns a fresh NovelJsExtension on every call, so state set on one returned instance is
		// not seen through a later call.
		return new NovelJsExtension();
	}
	
	
}
