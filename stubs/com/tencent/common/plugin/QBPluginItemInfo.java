// Stand-in for the host's plug-in description passed with tool-plug-in actions (a type only).
package com.tencent.common.plugin;

public class QBPluginItemInfo {
}
