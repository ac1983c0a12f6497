package com.tencent.mtt.external.novel.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.mtt.base.task.Task;
import com.tencent.mtt.external.novel.base.data.CacheTask;
import com.tencent.mtt.external.novel.base.data.CacheVerifier;
import com.tencent.mtt.external.novel.base.data.PrefetchCallback;
import com.tencent.mtt.external.novel.base.model.ChapterInfo;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;

/**
 * The chapter cache: per book a folder FileManager.getBookDir (temp dir/<bookId>/) with a "header" (the book
 * was set up for caching), "chapters" (the chapter list, one "serial TAB chapterId TAB price TAB
 * name" line each) and one "<serialId>.txt" per cached chapter.
 */
public class NovelCacheEngine {
    private static NovelCacheEngine instance;
    private final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized NovelCacheEngine getInstance() {
        if (instance == null) instance = new NovelCacheEngine();
        return instance;
    }

    /** Estimated storage for n chapters (5 KB each). */
    public static long getRequiredSpace(int chapters) {
        return Math.max(0, chapters) * 5L * 1024;
    }

    File bookDir(String bookId) {
        return com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl.getInstance().sContext.fileManager.getBookDir(bookId);
    }

    File chapterFile(String bookId, int serialId) {
        return new File(bookDir(bookId), serialId + ".txt");
    }

    public boolean hasCacheHeader(String bookId, int type) {
        return new File(bookDir(bookId), "header").isFile();
    }

    public void createCacheHeader(NovelInfo info) {
        write(new File(bookDir(info.bookId), "header"), info.bookId + "\n" + info.bookName + "\n" + info.serialNum);
    }

    public boolean hasChapterFile(String bookId, int serialId) {
        return chapterFile(bookId, serialId).isFile();
    }

    /** Saves a chapter's text; returns the file, or null when it could not be written. */
    public File saveChapter(String bookId, int serialId, String text) {
        File f = chapterFile(bookId, serialId);
        return write(f, text == null ? "" : text) ? f : null;
    }

    /** A cached chapter's text (a local book's straight from its file), or null. */
    public String readChapter(String bookId, int serialId) {
        if (NovelInfo.isLocalBook(bookId)) return com.tencent.mtt.external.novel.base.data.TxtChapterParser.readChapter(bookId, serialId);
        return read(chapterFile(bookId, serialId));
    }

    /** The chapter as cached on storage (with its file), or null when its text is not cached. */
    public ChapterInfo getCachedChapter(String bookId, int serialId) {
        File f = chapterFile(bookId, serialId);
        if (!f.isFile()) return null;
        ChapterInfo ci = getChapterInfo(bookId, serialId);
        if (ci == null) {
            ci = new ChapterInfo();
            ci.bookId = bookId;
            ci.serialId = serialId;
        }
        ci.contentPath = f.getAbsolutePath();
        ci.contentSize = f.length();
        ci.cacheState = 1;
        return ci;
    }

    public ChapterInfo getChapterInfo(String bookId, int serialId) {
        return NovelDataManager.getInstance().getChapterInfo(bookId, serialId);
    }

    public void saveChapterList(String bookId, ArrayList<ChapterInfo> chapters) {
        StringBuilder sb = new StringBuilder();
        for (ChapterInfo c : chapters) {
            sb.append(c.serialId).append('\t').append(c.chapterId).append('\t').append(c.price).append('\t')
                    .append(c.chapterName == null ? "" : c.chapterName.replace('\n', ' ')).append('\n');
        }
        write(new File(bookDir(bookId), "chapters"), sb.toString());
    }

    /** The stored chapter list, or null when none was saved. */
    public ArrayList<ChapterInfo> loadChapterList(String bookId) {
        String text = read(new File(bookDir(bookId), "chapters"));
        if (text == null) return null;
        ArrayList<ChapterInfo> list = new ArrayList<ChapterInfo>();
        for (String line : text.split("\n")) {
            String[] p = line.split("\t", 4);
            if (p.length < 4) continue;
            try {
                ChapterInfo c = new ChapterInfo();
                c.bookId = bookId;
                c.serialId = Integer.parseInt(p[0]);
                c.chapterId = c.chapterUuid = Integer.parseInt(p[1]);
                c.price = Integer.parseInt(p[2]);
                c.chapterIndex = c.serialId - 1;
                c.chapterName = p[3];
                list.add(c);
            } catch (NumberFormatException e) {
                // skip a damaged line
            }
        }
        return list;
    }

    public void deleteBook(String bookId) {
        File dir = bookDir(bookId);
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
        dir.delete();
    }

    /** Makes sure the chapter is cached (fetching it if needed), then calls back on the main thread. */
    public void prefetch(final String bookId, final int serialId, final PrefetchCallback callback) {
        ChapterInfo ci = getCachedChapter(bookId, serialId);
        if (ci == null) {
            NovelDataManager.getInstance().fetchAndCache(bookId, serialId);
            ci = getCachedChapter(bookId, serialId);
        }
        final ChapterInfo result = ci;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onPrefetched(result);
            }
        });
    }

    /** Starts a check of the book's cache on the IO pool; see CacheVerifier.VerifyTask for the reply. */
    public Task verifyCache(NovelInfo info, Stack<Integer> gaps, boolean paid, Map<Integer, Integer> paidSerials,
                            Handler target, Message msg, int flag, CacheTask.Params params) {
        CacheVerifier.VerifyTask task = new CacheVerifier.VerifyTask(info, gaps, paid, paidSerials, target, msg, params);
        task.start();
        return task;
    }

    static boolean write(File f, String text) {
        f.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(f);
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static String read(File f) {
        if (!f.isFile()) return null;
        try {
            InputStream in = new FileInputStream(f);
            try {
                byte[] b = new byte[(int) f.length()];
                int n = 0;
                while (n < b.length) {
                    int r = in.read(b, n, b.length - n);
                    if (r < 0) break;
                    n += r;
                }
                return new String(b, 0, n, StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
