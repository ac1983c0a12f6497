// Stand-in for the host browser's function-window page: what a plug-in page shown in a function window implements.
package com.tencent.mtt.base.functionwindow;

public interface FunctionWindowPage {
    void startBusiness();

    void onStart(boolean isAnimation);

    void onStop(boolean isAnimation);

    /** True when the page handled the back key itself. */
    boolean onBackPressed(int from);

    void onDestroy();
}
