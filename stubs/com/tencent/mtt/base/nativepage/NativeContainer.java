// Stand-in for the host browser's native-page container: the view that holds a plug-in's native pages (and shows
// their dialogs).
package com.tencent.mtt.base.nativepage;

import android.os.Bundle;

import com.tencent.mtt.base.dialog.DialogHost;

public interface NativeContainer extends DialogHost {
    void openNativePage(int pageType, Bundle params, boolean anim, Object bindData);

    void loadUrl(String url);
}
