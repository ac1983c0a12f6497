package com.tencent.mtt.external.novel.inhost.base;

import android.content.Intent;
import android.net.Uri;

import com.tencent.mtt.MainActivity;
import com.tencent.mtt.QbActivityBase;

/** The activity the plug-in's pages run in outside the host's own activity (function window 125). */
public class NovelProxyActivity extends QbActivityBase {
    /** Time stamp of the last performance log step. */
    public static long time = System.currentTimeMillis();

    /** Closes the activity; with openShelf the host then shows the shelf. */
    public void finishWithAnim(boolean anim, boolean openShelf) {
        if (openShelf) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("qb://ext/novel/shelf"));
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
        }
        finish();
        if (anim) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            overridePendingTransition(0, 0);
        }
    }
}
