/*
 * Wraps one private SharedPreferences file whose name is built from the app type, so each app type
 * keeps its own keys apart; every getter and setter goes through prefs().
 */
package com.tencent.mtt.external.novel.base.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mtt.ContextHolder;

/** Key-value store of the plug-in, one SharedPreferences file per app type. */
public class NovelDataStore {
    private final String name;

    public NovelDataStore(int appType) {
        name = "novel_data_" + appType;
    }

    /**
     * The file is resolved on each call through ContextHolder's app context, which must already be
     * set; for app type 2 the file is novel_data_2.
     */
    public SharedPreferences prefs() {
        return ContextHolder.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public void setBoolean(String key, boolean value) {
        // apply() writes to disk asynchronously, but the next get on the same file sees the new
        // value at once.
        prefs().edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public void setInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public void setString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
