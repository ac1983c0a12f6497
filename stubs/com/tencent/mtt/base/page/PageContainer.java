// Stand-in for the host browser's page container: a stack of native pages with one current page.
package com.tencent.mtt.base.page;

import com.tencent.mtt.base.nativepage.NativePage;

public interface PageContainer {
    NativePage getCurrentPage();

    void gotoPage(NativePage page);

    boolean isInAnimation();

    void back(boolean byUser);
}
