// Stand-in for the host's plug-in system: it holds the plug-ins whose host stand-ins this project has, the reader
// (com.tencent.mtt.external.reader) and the speech engine (Android's text-to-speech); a load of any other fails.
package com.tencent.common.plugin;

import java.util.Arrays;
import java.util.List;

public class PluginRegistry {
    static final List<String> INSTALLED = Arrays.asList("com.tencent.mtt.external.reader", "com.qq.wx.offlinevoice.synthesizer");

    /** The installed plug-in's item, or null where the host has no such plug-in. */
    public static QBPluginItemInfo load(String packageName) {
        return INSTALLED.contains(packageName) ? new QBPluginItemInfo() : null;
    }
}
