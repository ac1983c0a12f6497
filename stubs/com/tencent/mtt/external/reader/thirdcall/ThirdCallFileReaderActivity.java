// Stand-in for the host browser's activity that opens files sent by other apps.
package com.tencent.mtt.external.reader.thirdcall;

import android.app.Activity;

public class ThirdCallFileReaderActivity extends Activity {
}
