// Stand-in for the host's per-user settings, kept in SharedPreferences.
package com.tencent.mtt.browser.setting.manager;

import android.content.SharedPreferences;

public class UserSettingManager {
    public static final String KEY_NOVEL_SYNC = "key_novel_is_syn_tencent_wenxue";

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

    /** Whether shelf 0 is synced together with the WX shelf (cp 18001): the settings page's sync switch. */
    public boolean isWxShelfMerged() {
        return isNovelSyncEnabled();
    }
}
