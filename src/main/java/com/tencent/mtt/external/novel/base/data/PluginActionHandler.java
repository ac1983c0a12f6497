package com.tencent.mtt.external.novel.base.data;

import android.os.Handler;
import android.os.Looper;

import com.tencent.common.plugin.QBPluginItemInfo;
import com.tencent.common.plugin.PluginRegistry;

import java.util.ArrayList;

/**
 * Plug-ins of the reader, as the host's plug-in system has them: a requested plug-in is ready or
 * failed; a tool plug-in (the reader's) that does not load is reported as action 4.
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
        return PluginRegistry.load(packageName) != null
                ? com.tencent.mtt.external.novel.base.plugin.PluginStatus.READY
                : com.tencent.mtt.external.novel.base.plugin.PluginStatus.FAILED;
    }

    public void loadPlugin() {
        if (PluginRegistry.load("com.tencent.mtt.external.reader") != null) return; // loaded: the page's loading view goes by itself
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener l : new ArrayList<Listener>(listeners)) l.handleToolAction(4, null, null);
            }
        });
    }
}
