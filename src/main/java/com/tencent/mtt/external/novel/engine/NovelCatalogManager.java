/*
 * Keeps each book's chapter list in an in-memory map and mirrors it to one JSON file per book
 * under the app's files directory. getCatalog loads a book's list from its file through read the
 * first time the book is asked for, then hands out copies. saveCatalog replaces or appends,
 * updates the map and rewrites the whole file, turning each ChapterInfo's public non-static fields
 * into JSON keys by reflection; read turns them back. Both public methods are synchronized on the
 * singleton, so map updates and file writes from different threads do not interleave.
 */
package com.tencent.mtt.external.novel.engine;

import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.external.novel.base.data.BookFileUtils;
import com.tencent.mtt.external.novel.base.model.ChapterInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/** Catalogs (chapter lists) of local books, kept in memory and saved as JSON under files/novel_catalog/. */
public class NovelCatalogManager {
    private static NovelCatalogManager instance;
    /**
     * Keyed by book id. Once a list is cached it is never reread from disk, and this includes the
     * empty list cached for a book that has no file.
     */
    private final HashMap<String, ArrayList<ChapterInfo>> catalogs = new HashMap<String, ArrayList<ChapterInfo>>();

    /**
     * Lazy singleton; synchronized so that two threads calling at once receive the same instance.
     */
    public static synchronized NovelCatalogManager getInstance() {
        if (instance == null) instance = new NovelCatalogManager();
        return instance;
    }

    /**
     * The name is the hex hashCode of the id, then the id with every character other than letters,
     * digits, '.', '_' and '-' turned into '_'. The hash prefix keeps apart ids that sanitize
     * alike, such as "a/b" and "a_b", which both give "a_b".
     */
    File fileOf(String bookId) {
        File dir = new File(ContextHolder.getAppContext().getFilesDir(), "novel_catalog");
        return new File(dir, Integer.toHexString(bookId.hashCode()) + "_" + bookId.replaceAll("[^A-Za-z0-9._-]", "_") + ".json");
    }

    /** The saved catalog of a book; empty when there is none. */
    public synchronized ArrayList<ChapterInfo> getCatalog(String bookId) {
        // A null id gets a new empty list, and nothing is cached for it.
        if (bookId == null) return new ArrayList<ChapterInfo>();
        ArrayList<ChapterInfo> list = catalogs.get(bookId);
        if (list == null) {
            list = read(bookId);
            catalogs.put(bookId, list);
        }
        // A shallow copy: callers may add or remove entries without touching the cache, but the
        // ChapterInfo objects themselves are shared.
        return new ArrayList<ChapterInfo>(list);
    }

    /** Saves a book's catalog; replace false appends to the saved one. */
    public synchronized void saveCatalog(String bookId, int sourceId, String bookName, ArrayList<ChapterInfo> chapters,
            boolean replace, int from, Object a, Object b, Object c) {
        // A null id or list saves nothing and throws nothing.
        if (bookId == null || chapters == null) return;
        // For appending, getCatalog loads the saved list if needed and returns a copy, so the
        // cache changes only at the put below. Duplicates are not checked, so appending the same
        // chapters twice stores them twice.
        ArrayList<ChapterInfo> list = replace ? new ArrayList<ChapterInfo>() : getCatalog(bookId);
        list.addAll(chapters);
        catalogs.put(bookId, list);
        JSONArray arr = new JSONArray();
        try {
            for (ChapterInfo ci : list) {
                JSONObject o = new JSONObject();
                // getFields covers public fields, inherited ones included. Null values are left
                // out, so read keeps the ChapterInfo defaults for them.
                for (Field f : ChapterInfo.class.getFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    Object v = f.get(ci);
                    if (v != null) o.put(f.getName(), v);
                }
                arr.put(o);
            }
            JSONObject root = new JSONObject();
            root.put("bookId", bookId).put("bookName", bookName == null ? "" : bookName).put("sourceId", sourceId).put("chapters", arr);
            File f = fileOf(bookId);
            // Creates novel_catalog on the first save.
            f.getParentFile().mkdirs();
            // Any reflection, JSON or file exception is swallowed. By then the map already holds
            // the new list, so this process still sees it even when the file was not written.
            FileOutputStream out = new FileOutputStream(f);
            try {
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            // the in-memory catalog stays
        }
    }

    /**
     * Without synchronization of its own; it is reached from getCatalog under the lock. A missing
     * file gives an empty list.
     */
    ArrayList<ChapterInfo> read(String bookId) {
        ArrayList<ChapterInfo> list = new ArrayList<ChapterInfo>();
        File f = fileOf(bookId);
        if (!f.isFile()) return list;
        try {
            byte[] data = BookFileUtils.readBytes(f);
            JSONArray arr = new JSONObject(new String(data, StandardCharsets.UTF_8)).getJSONArray("chapters");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                ChapterInfo ci = new ChapterInfo();
                for (Field fld : ChapterInfo.class.getFields()) {
                    // Keys absent from the JSON are skipped. Fields whose type is not int, long,
                    // boolean or String keep their defaults.
                    if (Modifier.isStatic(fld.getModifiers()) || !o.has(fld.getName())) continue;
                    Class<?> t = fld.getType();
                    if (t == int.class) fld.setInt(ci, o.getInt(fld.getName()));
                    else if (t == long.class) fld.setLong(ci, o.getLong(fld.getName()));
                    else if (t == boolean.class) fld.setBoolean(ci, o.getBoolean(fld.getName()));
                    else if (t == String.class) fld.set(ci, o.getString(fld.getName()));
                }
                list.add(ci);
            }
        } catch (IOException e) {
            // unreadable: no catalog
        } catch (Exception e) {
            // damaged: no catalog
        }
        // The catch is outside the loop, so a bad entry stops parsing and the chapters read before
        // it are returned.
        return list;
    }
}
