package com.tencent.mtt.external.novel.base.model;

/** Page preferences (chapter-list sort, refresh flag), kept in SharedPreferences. */
public class PrefStore extends NovelDataStore {

    public PrefStore(int appType) {
        super(appType);
    }

    /** 0 ascending, 1 descending. */
    public int getSortType() {
        return getInt("key_novel_pref_sort_type", 0);
    }

    public void setSortType(int type) {
        setInt("key_novel_pref_sort_type", type);
    }

    public void setRefresh(boolean refresh) {
        setBoolean("key_novel_pref_refresh", refresh);
    }
}
