// Stand-in for the host's per-user settings, kept in SharedPreferences.
package com.tencent.mtt.browser.setting.manager;

import android.content.SharedPreferences;

public class UserSettingManager {
    public static final String KEY_NOVEL_SYNC = "key_novel_is_syn_tencent_wenxue";
    public static final String KEY_WX_SHELF_MERGED = "key_novel_wx_shelf_merged";

    private static UserSettingManager sInstance;

    public static synchronized UserSettingManager getInstance() {
        if (sInstance == null) sInstance = new UserSettingManager();
        return sInstance;
    }

    private SharedPreferences prefs() {
        return SettingManager.prefs("host_user_settings");
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public void setBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /** The novel shelf sync switch (on unless turned off). */
    public boolean isNovelSyncEnabled() {
        return getBoolean(KEY_NOVEL_SYNC, true);
    }

    /** Whether the WX shelf (cp 18001) is shown merged into shelf 0. */
    public boolean isWxShelfMerged() {
        return getBoolean(KEY_WX_SHELF_MERGED, false);
    }
}
