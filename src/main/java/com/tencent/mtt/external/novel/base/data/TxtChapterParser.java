/*
 * Each book is parsed by at most one background job at a time: parse records the book in a pending
 * map with its listeners, so later parse calls for the same book join that job instead of starting
 * another. The worker reads and splits the file, saves the catalog, fills in the NovelInfo counts
 * and names, and then deliver takes the listener list out of the map on the main thread and calls
 * each listener. cancel only removes listeners; the job still runs to the end. split and
 * readChapter share one static text cache through readText, so character offsets saved at parse
 * time line up with the text read later.
 */
package com.tencent.mtt.external.novel.base.data;

import android.os.Handler;
import android.os.Looper;

import com.tencent.common.threadpool.BrowserExecutorSupplier;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.model.ChapterInfo;
import com.tencent.mtt.external.novel.engine.NovelCatalogManager;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a local TXT book into chapters at its chapter headings ("第一章 ...", "Chapter 3", ...), or into
 * parts of about CHUNK characters when it has none. The chapters (character ranges in startPage/endPage)
 * are saved as the book's catalog; the listener hears onChaptersDivided(bookId, 0) on the main
 * thread, or a string resource id when the file cannot be read.
 */
public class TxtChapterParser {
    public interface Listener {
        void onChaptersDivided(String docId, int ret);
    }

    /**
     * Target part length in characters, used only when no heading is found; a part may grow by up
     * to half of this to end at a line break.
     */
    static final int CHUNK = 10000;
    /**
     * Matches one whole line, with optional leading and trailing spaces, tabs or ideographic
     * spaces. The line may be a numbered heading (Arabic, full-width or Chinese numerals plus a
     * unit character, with an optional title of up to 30 characters), "Chapter N" with an optional
     * title, or one of four fixed section words followed by up to 20 characters; MULTILINE makes ^
     * and $ work per line.
     */
    static final Pattern HEADING = Pattern.compile("^[ \\t\\u3000]*("
            + "第[0-9０-９零〇一二三四五六七八九十百千万两]+[章回节卷集部篇]([ \\t\\u3000:：、.·\\-—]+.{0,30})?"
            + "|(Chapter|CHAPTER)\\s+\\d+([ \\t:.\\-].{0,30})?"
            + "|(序章|楔子|尾声|番外).{0,20})[ \\t\\u3000]*$",
            Pattern.MULTILINE);

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Maps a book id to the listeners waiting for it; while a key is present, a job for that book
     * is running or its result has not yet been delivered.
     */
    private final HashMap<String, ArrayList<Listener>> pending = new HashMap<String, ArrayList<Listener>>();
    /**
     * One-entry decoded-text cache shared by every instance; it is read and written only inside
     * the static synchronized readText.
     */
    private static String cachedPath;
    private static long cachedStamp;
    private static String cachedText;

    /** Starts splitting the book's file; false when there is no book. */
    public boolean parse(final NovelInfo info, Listener listener) {
        if (info == null || info.bookId == null) return false;
        final String bookId = info.bookId;
        synchronized (pending) {
            ArrayList<Listener> ls = pending.get(bookId);
            // A job is already running, so the listener is attached to it and no second job
            // starts.
            if (ls != null) {
                if (listener != null && !ls.contains(listener)) ls.add(listener);
                return true;
            }
            ls = new ArrayList<Listener>();
            if (listener != null) ls.add(listener);
            pending.put(bookId, ls);
        }
        BrowserExecutorSupplier.forIoTasks().execute(new Runnable() {
            @Override
            public void run() {
                int ret;
                try {
                    String path = info.filePath != null && !info.filePath.isEmpty() ? info.filePath : BookFileUtils.getFilePath(bookId);
                    ArrayList<ChapterInfo> chapters = split(bookId, path, info.bookName);
                    NovelCatalogManager.getInstance().saveCatalog(bookId, 0, info.bookName, chapters, true, 0, null, null, null);
                    // split always returns at least one chapter (an empty file gives a {0,0}
                    // chapter), so taking the last element cannot fail.
                    ChapterInfo last = chapters.get(chapters.size() - 1);
                    info.filePath = path;
                    info.serialNum = chapters.size();
                    info.chapterCount = chapters.size();
                    info.localChapterCount = chapters.size();
                    // Serial ids run from 1 to n, so the count is also the latest serial id.
                    info.latestSerialId = chapters.size();
                    info.lastSerialUuid = last.serialId;
                    info.lastSerialName = last.chapterName;
                    info.latestChapter = last.chapterName;
                    info.syncNames();
                    ret = 0;
                } catch (Exception e) {
                    ret = R.string.novel_load_failed_title;
                }
                deliver(bookId, ret);
            }
        });
        return true;
    }

    /** Stops reporting to listener (or to everyone when listener is null) for the book. */
    public void cancel(String bookId, Listener listener, boolean all) {
        synchronized (pending) {
            ArrayList<Listener> ls = pending.get(bookId);
            if (ls == null) return;
            // The entry stays in the map even when emptied, so a parse call made before delivery
            // still joins the running job.
            if (all || listener == null) ls.clear();
            else ls.remove(listener);
        }
    }

    private void deliver(final String bookId, final int ret) {
        main.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<Listener> ls;
                synchronized (pending) {
                    // The entry is removed under the lock before the listeners are called, so a
                    // parse call made after this point starts a fresh job.
                    ls = pending.remove(bookId);
                }
                if (ls != null) for (Listener l : ls) l.onChaptersDivided(bookId, ret);
            }
        });
    }

    /** The chapters of a file: headings start chapters; text before the first heading is its own chapter. */
    static ArrayList<ChapterInfo> split(String bookId, String path, String bookName) throws IOException {
        File file = new File(path);
        String text = readText(file);
        ArrayList<int[]> ranges = new ArrayList<int[]>();
        ArrayList<String> names = new ArrayList<String>();
        Matcher m = HEADING.matcher(text);
        int prev = -1;
        String prevName = null;
        while (m.find()) {
            if (prev < 0) {
                // A preamble of only whitespace gets no chapter, and its characters fall outside
                // every range. For "intro\n第一章 A\nbody\n第二章 B\nx" the ranges are {0,6} (named
                // after the book), {6,17} and {17,end}.
                if (text.substring(0, m.start()).trim().length() > 0) {
                    ranges.add(new int[] { 0, m.start() });
                    names.add(bookName != null && !bookName.isEmpty() ? bookName : file.getName());
                }
            } else {
                ranges.add(new int[] { prev, m.start() });
                names.add(prevName);
            }
            prev = m.start();
            // Strips the edge whitespace the match may include, including ideographic spaces,
            // which String.trim leaves in place.
            prevName = m.group().replaceAll("^[\\s\\u3000]+|[\\s\\u3000]+$", "");
        }
        if (prev >= 0) {
            ranges.add(new int[] { prev, text.length() });
            names.add(prevName);
        } else {
            int start = 0;
            while (start < text.length()) {
                int end = Math.min(text.length(), start + CHUNK);
                // Only a line break within CHUNK/2 characters past the cut extends the part. For
                // example, with a newline at 10200 the first part is [0,10201); with the next
                // newline 6000 characters away, the cut stays mid-line at 10000. The last part
                // ends at the text end without a search.
                int nl = end < text.length() ? text.indexOf('\n', end) : -1;
                if (nl >= 0 && nl - end < CHUNK / 2) end = nl + 1;
                ranges.add(new int[] { start, end });
                names.add("第" + ranges.size() + "节");
                start = end;
            }
            if (ranges.isEmpty()) {
                ranges.add(new int[] { 0, 0 });
                names.add(bookName != null && !bookName.isEmpty() ? bookName : file.getName());
            }
        }
        ArrayList<ChapterInfo> chapters = new ArrayList<ChapterInfo>();
        for (int i = 0; i < ranges.size(); i++) {
            ChapterInfo c = new ChapterInfo();
            c.bookId = bookId;
            c.bookTitle = bookName;
            c.serialId = i + 1;
            c.chapterId = i + 1;
            c.chapterUuid = i + 1;
            c.chapterNum = i + 1;
            c.chapterIndex = i;
            c.chapterName = names.get(i);
            // These hold character offsets into the decoded, newline-normalised text, not page
            // numbers.
            c.startPage = ranges.get(i)[0];
            c.endPage = ranges.get(i)[1];
            c.contentPath = file.getAbsolutePath();
            // This is the byte size of the whole file, the same for every chapter.
            c.contentSize = file.length();
            c.downloaded = true;
            c.payed = true;
            c.purchased = true;
            chapters.add(c);
        }
        return chapters;
    }

    /** The text of a parsed local book's chapter, or null when it is not in the book's catalog. */
    public static String readChapter(String bookId, int serialId) {
        for (ChapterInfo c : NovelCatalogManager.getInstance().getCatalog(bookId)) {
            if (c.serialId != serialId) continue;
            try {
                String text = readText(new File(c.contentPath != null ? c.contentPath : BookFileUtils.getFilePath(bookId)));
                // The offsets are clamped in case the file is shorter than when it was parsed. For
                // example, a range of {9000,12000} over 10000 characters returns
                // substring(9000,10000), and a start past the end gives "".
                int end = Math.min(c.endPage, text.length());
                return text.substring(Math.min(c.startPage, end), end);
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /** The decoded file (UTF-8/UTF-16 by BOM, else UTF-8 if valid, else GB18030); the last file is kept. */
    static synchronized String readText(File file) throws IOException {
        // The cache key combines path, modification time and length; a change to either the time
        // or the length makes the next read go back to the file.
        long stamp = file.lastModified() ^ file.length();
        if (file.getAbsolutePath().equals(cachedPath) && stamp == cachedStamp) return cachedText;
        byte[] data = BookFileUtils.readBytes(file);
        String text;
        if (data.length >= 3 && (data[0] & 0xff) == 0xEF && (data[1] & 0xff) == 0xBB && (data[2] & 0xff) == 0xBF) {
            text = new String(data, 3, data.length - 3, StandardCharsets.UTF_8);
        } else if (data.length >= 2 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xFE) {
            text = new String(data, 2, data.length - 2, StandardCharsets.UTF_16LE);
        } else if (data.length >= 2 && (data[0] & 0xff) == 0xFE && (data[1] & 0xff) == 0xFF) {
            text = new String(data, 2, data.length - 2, StandardCharsets.UTF_16BE);
        } else {
            try {
                // The strict decoder throws on any invalid UTF-8 sequence, which sends the whole
                // file to GB18030 instead.
                text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
            } catch (CharacterCodingException e) {
                text = new String(data, Charset.forName("GB18030"));
            }
        }
        // Line ends are normalised before the offsets are computed, so the regex $ matches at each
        // line, and split and readChapter both count characters in the same text.
        text = text.replace("\r\n", "\n").replace('\r', '\n');
        cachedPath = file.getAbsolutePath();
        cachedStamp = stamp;
        cachedText = text;
        return text;
    }
}
