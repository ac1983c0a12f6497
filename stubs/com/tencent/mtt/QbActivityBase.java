// Stand-in for the host browser's base activity; registers the app's activities with FunctionWindowManager.
package com.tencent.mtt;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mtt.base.functionwindow.FunctionWindowManager;

public class QbActivityBase extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before super, so that this activity's own creation is already seen.
        FunctionWindowManager.getInstance().watch(getApplication());
        super.onCreate(savedInstanceState);
    }
}
