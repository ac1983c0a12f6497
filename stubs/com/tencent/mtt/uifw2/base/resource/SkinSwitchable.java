// Stand-in for the host UI framework's skin-switch hook.
package com.tencent.mtt.uifw2.base.resource;

public interface SkinSwitchable {
    void switchSkin();
}
