// Stand-in for the host's device GUID: a random 32-hex-digit id made once and kept in preferences.
package com.tencent.mtt.base.wup;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mtt.ContextHolder;

import java.util.UUID;

public class GuidManager {
    private static GuidManager sInstance;
    private String guid;

    public static synchronized GuidManager getInstance() {
        if (sInstance == null) sInstance = new GuidManager();
        return sInstance;
    }

    public synchronized String getGuid() {
        if (guid == null) {
            Context ctx = ContextHolder.getAppContext();
            SharedPreferences sp = ctx == null ? null : ctx.getSharedPreferences("host_guid", Context.MODE_PRIVATE);
            guid = sp == null ? null : sp.getString("guid", null);
            if (guid == null) {
                guid = UUID.randomUUID().toString().replace("-", "");
                if (sp != null) sp.edit().putString("guid", guid).apply();
            }
        }
        return guid;
    }
}
