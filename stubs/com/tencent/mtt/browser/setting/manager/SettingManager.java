// Stand-in for the host's settings: values live in SharedPreferences, so what one page writes
// another reads back.
package com.tencent.mtt.browser.setting.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.base.wup.GuidManager;

public class SettingManager {
    private static SettingManager sInstance;

    public static synchronized SettingManager getInstance() {
        if (sInstance == null) sInstance = new SettingManager();
        return sInstance;
    }

    static SharedPreferences prefs(String name) {
        return ContextHolder.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private SharedPreferences prefs() {
        return prefs("host_settings");
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    /** Identifies this installation to the read-record check. */
    public String getDeviceTag() {
        return GuidManager.getInstance().getGuid();
    }

    /** Auto-read type: 0 page, 1 pointer. */
    public int getAutoReadType() {
        return prefs().getInt("key_auto_read_type", 0);
    }

    public void setAutoReadType(int type) {
        prefs().edit().putInt("key_auto_read_type", type).apply();
    }

    /** Seconds per page, 1..30. */
    public int getPageAutoSpeed() {
        return prefs().getInt("key_page_auto_speed", 10);
    }

    public void setPageAutoSpeed(int speed) {
        prefs().edit().putInt("key_page_auto_speed", speed).apply();
    }

    /** Pointer speed, 1..30. */
    public int getPointerAutoSpeed() {
        return prefs().getInt("key_pointer_auto_speed", 10);
    }

    public void setPointerAutoSpeed(int speed) {
        prefs().edit().putInt("key_pointer_auto_speed", speed).apply();
    }
}
