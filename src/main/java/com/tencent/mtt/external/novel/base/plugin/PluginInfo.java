package com.tencent.mtt.external.novel.base.plugin;

/** A loadable plug-in (e.g. the speech engine). */
public class PluginInfo {
    public String packageName;
    public String name;
}
