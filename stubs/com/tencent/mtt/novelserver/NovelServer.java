// Stand-in for the novel content / pay / community server that the plug-in's request layer
// (NovelQuanRequester) talks to. It runs in-process and computes every answer from a folder of
// plain-text books: Java system property "novel.server.dir", default <app files dir>/novel_server.
//
// Folder format: one UTF-8 file per book, "<bookId>.txt" (the book id is the file name). Before the
// first chapter heading, optional header lines "书名：<title>", "作者：<author>", "免费章节：<n>"
// (chapters after the first n are paid; default: all free) and "价格：<n>" (price per paid chapter
// in hundredths, default 10) and "书架：<cp id>" (the shelf it is on: 0 the main shelf, the default; 18001
// the txwx shelf). Without a 书名 line the first non-empty line is the title. Use
// digits for file names (e.g. 1001.txt): the plug-in treats non-numeric ids as non-server books. A
// chapter starts at a line "第12章 名字" or "第十二章" (第 + number in digits or Chinese numerals + 章/回/节/卷,
// then a space or colon and a name of at most 40 characters, or nothing);
// a file without such lines is one chapter. Serial ids and chapter ids are 1..n in file order.
//
// Billing answers "not paid" for every chapter and grants no discount (only a test's own setTestAnswers
// changes that); read-action uploads are appended to the folder's file "read.actions", one record a
// line. The user's server-side shelves start with every book in the folder; adds and removals are kept in the folder's file "shelf.changes", one
// line a book: "<bookId> <cp id>" (added to that shelf) or "<bookId> -" (removed).
//
// Optional files beside a book, lines of fields split at '|' ("none" where a file is missing):
// "<bookId>.posts" its community circle (the file is the circle's page), one post a line
// "<chapterId>|<user>|<text>"; "<bookId>.offers" its chapter-buy offers, one a line
// "<title>|<target: a book id or a web address>|<chapter>"; "<bookId>.zip" its whole-book offline
// package (of all its chapters). "midas.properties" holds the payment SDK config (offerId, pf, ...).
package com.tencent.mtt.novelserver;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
        public int cpId;
        public long modified;
        public final ArrayList<Chapter> chapters = new ArrayList<Chapter>();

        public boolean isFree() {
            return freeChapters >= chapters.size();
        }
    }

    static final Pattern CHAPTER = Pattern.compile(
            "^[\\s\u3000]*(第[0-9０-９零〇一二两三四五六七八九十百千万]+[章回节卷])(?:[\\s\u3000：:、.．]+(.{0,40}?))?[\\s\u3000]*$");
    static final Pattern HEADER = Pattern.compile("^\\s*(书名|作者|免费章节|价格|书架)\\s*[：:]\\s*(.*?)\\s*$");

    private static NovelServer instance;
    private final File dir;
    private final HashMap<String, Book> books = new HashMap<String, Book>();
    private LinkedHashMap<String, String> changes;
    private static volatile int sPaidSerialId;
    private static volatile int sDiscount = 100;

    public NovelServer(File dir) {
        this.dir = dir;
    }

    public static synchronized NovelServer getInstance(Context context) {
        String path = System.getProperty("novel.server.dir");
        File dir = path != null && path.length() > 0 ? new File(path) : new File(context.getFilesDir(), "novel_server");
        if (instance == null || !instance.dir.equals(dir)) instance = new NovelServer(dir);
        return instance;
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
                    else if (key.equals("书架")) b.cpId = toInt(v, 0);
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

    /** The user's shelves cpIds (none given: all): the folder's books less those removed. */
    public synchronized List<Book> getShelf(Integer... cpIds) {
        ArrayList<Book> list = new ArrayList<Book>();
        for (Book b : listBooks()) {
            int cp = getShelfCpId(b.id);
            if (cp >= 0 && (cpIds.length == 0 || Arrays.asList(cpIds).contains(cp))) list.add(b);
        }
        return list;
    }

    /** The shelf (cp id) the book is on; -1 when it is on none. */
    public synchronized int getShelfCpId(String bookId) {
        Book b = getBook(bookId);
        String c = changes().get(bookId);
        return b == null || "-".equals(c) ? -1 : c != null ? toInt(c, b.cpId) : b.cpId;
    }

    public synchronized void addToShelf(String bookId, int cpId) {
        changes().put(bookId, String.valueOf(cpId));
        saveChanges();
    }

    public synchronized void removeFromShelf(String bookId) {
        changes().put(bookId, "-");
        saveChanges();
    }

    private LinkedHashMap<String, String> changes() {
        if (changes == null) {
            changes = new LinkedHashMap<String, String>();
            try {
                for (String line : Files.readAllLines(new File(dir, "shelf.changes").toPath(), StandardCharsets.UTF_8)) {
                    String[] p = line.trim().split(" ");
                    if (p.length == 2) changes.put(p[0], p[1]);
                }
            } catch (IOException e) {
                // no changes yet
            }
        }
        return changes;
    }

    private void saveChanges() {
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<String, String> e : changes.entrySet()) sb.append(e.getKey()).append(' ').append(e.getValue()).append('\n');
        try {
            Files.write(new File(dir, "shelf.changes").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the folder is not writable: the changes last for the process
        }
    }

    /** For tests only: the chapter that counts as bought (0: none) and the discount granted, in percent. */
    public static void setTestAnswers(int paidSerialId, int discount) {
        sPaidSerialId = paidSerialId;
        sDiscount = discount;
    }

    /** Billing: no chapter has been bought, unless a test says so. */
    public boolean isPaid(String bookId, int serialId) {
        return serialId == sPaidSerialId;
    }

    /** A purchase is refused: the account has no balance (nothing becomes paid). */
    public int buy(String bookId, List<Integer> serialIds) {
        return 1009;
    }

    /** The user's discount in percent of the full price: no discount, unless a test says so. */
    public int getDiscount(String bookId) {
        return sDiscount;
    }

    public synchronized void uploadReadActions(List<?> records) {
        StringBuilder sb = new StringBuilder();
        for (Object r : records) sb.append(r).append('\n');
        try {
            Files.write(new File(dir, "read.actions").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        } catch (IOException e) {
            // the folder is not writable: the upload is lost, as on a failed request
        }
    }

    /** The book's community circle: the page of its posts file, or null where it has none. */
    public String getQuanUrl(String bookId) {
        File f = new File(dir, bookId + ".posts");
        return getBook(bookId) != null && f.isFile() ? f.toURI().toString() : null;
    }

    /** The posts on a chapter: {user, text} each. */
    public List<String[]> getPosts(String bookId, int chapterId) {
        ArrayList<String[]> list = new ArrayList<String[]>();
        for (String[] r : records(bookId + ".posts", 3)) {
            if (r[0].equals(String.valueOf(chapterId))) list.add(new String[]{r[1], r[2]});
        }
        return list;
    }

    /** The book's chapter-buy offers: {title, target, chapter} each. */
    public List<String[]> getOffers(String bookId) {
        return getBook(bookId) == null ? new ArrayList<String[]>() : records(bookId + ".offers", 3);
    }

    /** The chapters the book's whole-book offline package holds, 0 where it has none. */
    public int getOfflinePackage(String bookId) {
        Book b = getBook(bookId);
        return b != null && new File(dir, bookId + ".zip").isFile() ? b.chapters.size() : 0;
    }

    /** The payment SDK config, or null where the folder has none. */
    public java.util.Properties getMidasConfig() {
        File f = new File(dir, "midas.properties");
        if (!f.isFile()) return null;
        java.util.Properties p = new java.util.Properties();
        try (java.io.Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException e) {
            return null;
        }
        return p;
    }

    /** The message that goes with a purchase's code. */
    public String buyMessage(int code) {
        return code == 1009 ? "balance not enough" : "";
    }

    /** Billing: the account's balance; nothing has been paid in. */
    public int getBalance() {
        return 0;
    }

    /** The non-empty lines of a folder file, split into n fields at '|'. */
    synchronized List<String[]> records(String name, int n) {
        ArrayList<String[]> list = new ArrayList<String[]>();
        File f = new File(dir, name);
        if (name.indexOf('/') >= 0 || !f.isFile()) return list;
        try {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                String[] r = line.trim().split("\\s*\\|\\s*", n);
                if (line.trim().length() > 0) list.add(Arrays.copyOf(r, n));
            }
        } catch (IOException e) {
            // unreadable: none
        }
        for (String[] r : list) {
            for (int i = 0; i < n; i++) if (r[i] == null) r[i] = "";
        }
        return list;
    }
}
