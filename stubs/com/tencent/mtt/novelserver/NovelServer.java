// Stand-in for the novel content / pay / community server that the plug-in's request layer
// (NovelQuanRequester) talks to. It runs in-process and computes every answer from a folder of
// plain-text books: Java system property "novel.server.dir", default <app files dir>/novel_server.
//
// Folder format: one UTF-8 file per book, "<bookId>.txt" (the book id is the file name). Before the
// first chapter heading, optional header lines "书名：<title>", "作者：<author>", "免费章节：<n>"
// (chapters after the first n are paid; default: all free) and "价格：<n>" (price per paid chapter
// in hundredths, default 10). Without a 书名 line the first non-empty line is the title. Use
// digits for file names (e.g. 1001.txt): the plug-in treats non-numeric ids as non-server books. A
// chapter starts at a line "第12章 名字" or "第十二章" (第 + number in digits or Chinese numerals + 章/回/节/卷,
// then a space or colon and a name of at most 40 characters, or nothing);
// a file without such lines is one chapter. Serial ids and chapter ids are 1..n in file order.
//
// Billing answers "not paid" for every chapter and grants no discount; community lists are empty;
// read-action uploads are accepted and kept in memory. The user's server-side shelf starts with
// every book in the folder; adds and removals are remembered for the process.
package com.tencent.mtt.novelserver;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NovelServer {
    public static class Chapter {
        public int serialId;
        public int chapterId;
        public String name;
        public String text;
        public boolean paid;
        public int price;
    }

    public static class Book {
        public String id;
        public String title;
        public String author = "";
        public int freeChapters = Integer.MAX_VALUE;
        public int chapterPrice = 10;
        public long modified;
        public final ArrayList<Chapter> chapters = new ArrayList<Chapter>();

        public boolean isFree() {
            return freeChapters >= chapters.size();
        }
    }

    static final Pattern CHAPTER = Pattern.compile(
            "^[\\s\u3000]*(第[0-9０-９零〇一二两三四五六七八九十百千万]+[章回节卷])(?:[\\s\u3000：:、.．]+(.{0,40}?))?[\\s\u3000]*$");
    static final Pattern HEADER = Pattern.compile("^\\s*(书名|作者|免费章节|价格)\\s*[：:]\\s*(.*?)\\s*$");

    private static NovelServer instance;
    private final File dir;
    private final HashMap<String, Book> books = new HashMap<String, Book>();
    private LinkedHashSet<String> shelf;
    private final LinkedHashSet<String> removed = new LinkedHashSet<String>();
    public final ArrayList<Object> readActions = new ArrayList<Object>();

    public NovelServer(File dir) {
        this.dir = dir;
    }

    public static synchronized NovelServer getInstance(Context context) {
        String path = System.getProperty("novel.server.dir");
        File dir = path != null && path.length() > 0 ? new File(path) : new File(context.getFilesDir(), "novel_server");
        if (instance == null || !instance.dir.equals(dir)) instance = new NovelServer(dir);
        return instance;
    }

    public File getDir() {
        return dir;
    }

    /** Every book in the folder, re-read when its file changed. */
    public synchronized List<Book> listBooks() {
        ArrayList<Book> list = new ArrayList<Book>();
        File[] files = dir.listFiles();
        if (files == null) return list;
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName();
            if (f.isFile() && name.toLowerCase().endsWith(".txt")) {
                Book b = getBook(name.substring(0, name.length() - 4));
                if (b != null) list.add(b);
            }
        }
        return list;
    }

    public synchronized Book getBook(String id) {
        if (id == null || id.indexOf('/') >= 0 || id.indexOf('\\') >= 0) return null;
        File f = new File(dir, id + ".txt");
        if (!f.isFile()) {
            books.remove(id);
            return null;
        }
        Book b = books.get(id);
        if (b == null || b.modified != f.lastModified()) {
            try {
                b = parse(id, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                return null;
            }
            b.modified = f.lastModified();
            books.put(id, b);
        }
        return b;
    }

    static Book parse(String id, String text) {
        Book b = new Book();
        b.id = id;
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        String[] lines = text.split("\r\n|\r|\n", -1);
        Chapter cur = null;
        StringBuilder body = new StringBuilder();
        for (String line : lines) {
            Matcher m = CHAPTER.matcher(line);
            if (m.matches()) {
                if (cur != null) cur.text = body.toString().trim();
                body.setLength(0);
                cur = new Chapter();
                cur.serialId = cur.chapterId = b.chapters.size() + 1;
                cur.name = m.group(2) == null ? m.group(1) : m.group(1) + " " + m.group(2).trim();
                b.chapters.add(cur);
                continue;
            }
            if (cur == null) {
                Matcher h = HEADER.matcher(line);
                if (h.matches()) {
                    String key = h.group(1), v = h.group(2);
                    if (key.equals("书名")) b.title = v;
                    else if (key.equals("作者")) b.author = v;
                    else if (key.equals("免费章节")) b.freeChapters = toInt(v, b.freeChapters);
                    else b.chapterPrice = toInt(v, b.chapterPrice);
                    continue;
                }
                if (b.title == null && line.trim().length() > 0) {
                    b.title = line.trim();
                    continue;
                }
            }
            body.append(line).append('\n');
        }
        if (b.title == null) b.title = id;
        if (cur != null) {
            cur.text = body.toString().trim();
        } else {
            cur = new Chapter();
            cur.serialId = cur.chapterId = 1;
            cur.name = b.title;
            cur.text = body.toString().trim();
            b.chapters.add(cur);
        }
        for (Chapter c : b.chapters) {
            c.paid = c.serialId > b.freeChapters;
            c.price = c.paid ? b.chapterPrice : 0;
        }
        return b;
    }

    static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A book's EPUB: the file "<bookId>.epub" in the folder, as it is; null when there is none. */
    public byte[] getEpub(String bookId) {
        File f = bookId == null || bookId.indexOf('/') >= 0 || bookId.indexOf('\\') >= 0 ? null : new File(dir, bookId + ".epub");
        try {
            return f != null && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized Chapter getChapter(String bookId, int serialId) {
        Book b = getBook(bookId);
        return b == null || serialId < 1 || serialId > b.chapters.size() ? null : b.chapters.get(serialId - 1);
    }

    /** The user's shelf: all folder books except removed ones, plus books added since. */
    public synchronized List<Book> getShelf() {
        ArrayList<Book> list = new ArrayList<Book>();
        if (shelf == null) shelf = new LinkedHashSet<String>();
        for (Book b : listBooks()) {
            if (!removed.contains(b.id)) shelf.add(b.id);
        }
        for (String id : shelf) {
            Book b = getBook(id);
            if (b != null) list.add(b);
        }
        return list;
    }

    public synchronized void addToShelf(String bookId) {
        removed.remove(bookId);
        getShelf();
        shelf.add(bookId);
    }

    public synchronized void removeFromShelf(String bookId) {
        removed.add(bookId);
        if (shelf != null) shelf.remove(bookId);
    }

    /** Billing: no chapter has been bought. */
    public boolean isPaid(String bookId, int serialId) {
        return false;
    }

    /** A purchase is refused: the account has no balance (nothing becomes paid). */
    public int buy(String bookId, List<Integer> serialIds) {
        return 1009;
    }

    /** The user's discount in percent of the full price: no discount. */
    public int getDiscount(String bookId) {
        return 100;
    }

    public synchronized void uploadReadActions(List<?> records) {
        readActions.addAll(records);
    }
}
