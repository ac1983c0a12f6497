package com.tencent.mtt.external.novel.engine;

/** Questions about a book's offline cache files (the files NovelCacheEngine keeps). */
public class NovelCacheFiles {
    private static NovelCacheFiles instance;

    public static synchronized NovelCacheFiles getInstance() {
        if (instance == null) instance = new NovelCacheFiles();
        return instance;
    }

    /** kind 3: the cache header; kind 1: the stored chapter list. */
    public boolean hasCacheFile(String bookId, int kind) {
        if (kind == 3) return NovelCacheEngine.getInstance().hasCacheHeader(bookId, 3);
        return NovelCacheEngine.getInstance().loadChapterList(bookId) != null;
    }

    /** Estimated storage for n chapters. */
    public static long estimateSize(int chapters) {
        return NovelCacheEngine.getRequiredSpace(chapters);
    }
}
