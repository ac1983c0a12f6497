package com.tencent.mtt.external.novel.base.plugin;

/** Answer to a plug-in request: READY can be used now, PENDING is still being fetched (listeners are told later). */
public enum PluginStatus {
    READY, PENDING, FAILED
}
