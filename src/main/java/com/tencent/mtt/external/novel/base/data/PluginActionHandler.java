package com.tencent.mtt.external.novel.base.data;

import android.os.Handler;
import android.os.Looper;

import com.tencent.common.plugin.QBPluginItemInfo;

import java.util.ArrayList;

/**
 * Plug-ins of the reader. The host offers no tool plug-in, so a tool load fails (action 4); the
 * speech engine is Android's own text-to-speech, so it is always ready.
 */
public class PluginActionHandler {
    public interface Listener {
        void handleToolAction(int actionId, QBPluginItemInfo pluginInfo, Object callBackData);
    }

    private final ArrayList<Listener> listeners = new ArrayList<Listener>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void addListener(Listener l) {
        if (!listeners.contains(l)) listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    public com.tencent.mtt.external.novel.base.plugin.PluginStatus requestPlugin(String packageName, Object container,
                                                                                  Listener listener, Object extra) {
        return "com.qq.wx.offlinevoice.synthesizer".equals(packageName)
                ? com.tencent.mtt.external.novel.base.plugin.PluginStatus.READY
                : com.tencent.mtt.external.novel.base.plugin.PluginStatus.FAILED;
    }

    public void loadPlugin() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener l : new ArrayList<Listener>(listeners)) l.handleToolAction(4, null, null);
            }
        });
    }
}
