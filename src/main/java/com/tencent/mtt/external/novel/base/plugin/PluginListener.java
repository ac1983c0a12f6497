package com.tencent.mtt.external.novel.base.plugin;

import com.tencent.common.plugin.QBPluginItemInfo;
import com.tencent.mtt.external.novel.base.data.PluginActionHandler;

/** Events of the speech-engine plug-in, registered on the plug-in manager like the reader's tool listeners. */
public interface PluginListener extends PluginActionHandler.Listener {
    void onTtsEngineUnloaded(PluginInfo engine);

    void onTtsEngineReady(PluginInfo engine);

    void onTtsEngineLoaded(PluginInfo engine);

    void onTtsEngineError(PluginInfo engine);

    void onTtsEngineChanged(PluginInfo engine);

    void onTtsEngineDownloaded(PluginInfo engine);

    void onTtsEngineStarted(PluginInfo engine);

    /** Tool plug-ins are not the speech engine's concern. */
    @Override
    default void handleToolAction(int actionId, QBPluginItemInfo pluginInfo, Object callBackData) {
    }
}
