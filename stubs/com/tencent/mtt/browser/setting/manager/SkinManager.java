// Stand-in for the host's skin manager: the night-mode choice, kept in SharedPreferences.
package com.tencent.mtt.browser.setting.manager;

public class SkinManager {
    private static SkinManager sInstance;

    public static synchronized SkinManager getInstance() {
        if (sInstance == null) sInstance = new SkinManager();
        return sInstance;
    }

    public boolean isNightMode() {
        return SettingManager.prefs("host_skin").getBoolean("night_mode", false);
    }

    public void setNightMode(boolean night) {
        SettingManager.prefs("host_skin").edit().putBoolean("night_mode", night).apply();
    }
}
