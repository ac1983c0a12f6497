// Stand-in for the host browser's function window: the window a FunctionWindowPage fills.
package com.tencent.mtt.base.functionwindow;

import android.os.Bundle;
import android.view.View;

public interface FunctionWindow {
    void setWindowParams(FunctionWindowConfig.WindowParams params);

    void setContentView(View view);

    /** The arguments the window was opened with. */
    Bundle getBundle();

    void close();
}
