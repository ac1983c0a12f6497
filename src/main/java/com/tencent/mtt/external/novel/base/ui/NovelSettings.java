package com.tencent.mtt.external.novel.base.ui;

import android.content.res.Configuration;

import com.tencent.mtt.base.account.AccountManager;
import com.tencent.mtt.external.novel.base.model.NovelDataStore;

/** User settings of the reader, kept in the plug-in's data store (SharedPreferences). */
public class NovelSettings {
    private final NovelDataStore store;

    public NovelSettings(NovelDataStore store) {
        this.store = store;
    }

    public boolean getBoolean(String key, boolean def) {
        return store.getBoolean(key, def);
    }

    public void setBoolean(String key, boolean value) {
        store.setBoolean(key, value);
    }

    /** Signed in, as the host's account service says. */
    public boolean isLogin() {
        return AccountManager.getInstance().isLoggedIn();
    }

    /** Version of the read-action data last migrated; "" before the first. */
    public String getReadActionVersion() {
        return store.getString("key_novel_read_action_version", "");
    }

    public void setReadActionVersion(String version) {
        store.setString("key_novel_read_action_version", version);
    }

    /** Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE. */
    public int getScreenOrientation() {
        return store.getInt("key_novel_screen_orientation", Configuration.ORIENTATION_PORTRAIT);
    }

    /** 0 female voice, 1 male. */
    public int getTtsVoice() {
        return store.getInt("key_novel_tts_voice", 0);
    }

    public void setTtsVoice(int voice) {
        store.setInt("key_novel_tts_voice", voice);
    }

    /** Text size is 13 + 2 * level. */
    public int getFontSizeLevel() {
        return store.getInt("key_novel_font_size_level", 2);
    }

    public boolean isNightMode() {
        return store.getBoolean("key_novel_night_mode", false);
    }

    /** Readers' comments shown in the text. */
    public boolean isUserDiscussShow() {
        return store.getBoolean("key_novel_user_discuss_show", true);
    }
}
