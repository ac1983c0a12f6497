// Stand-in for the host browser's page group: the group a page belongs to and steps back in.
package com.tencent.mtt.base.page;

public interface PageGroup {
    void back(boolean byUser);
}
