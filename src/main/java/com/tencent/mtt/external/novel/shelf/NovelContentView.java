package com.tencent.mtt.external.novel.shelf;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The menu view handed to the reader (action 35): the page's title bar on top and its reader menu at the
 * bottom. The reader shows and hides it on a centre tap; the page's menu state follows. A tap on the empty
 * middle closes it. Without a page (snapshots) it is an empty overlay.
 */
public class NovelContentView extends FrameLayout {
    final ContentPageBase page;

    public NovelContentView(Context context, ContentPageBase page) {
        super(context);
        this.page = page;
        if (page == null) {
            return;
        }
        if (page.titleBar != null && !page.titleAlwaysShown) {
            detach(page.titleBar);
            addView(page.titleBar, new LayoutParams(-1, -2, Gravity.TOP));
        }
        if (page.toolbar != null) {
            detach(page.toolbar);
            addView(page.toolbar, new LayoutParams(-1, -2, Gravity.BOTTOM));
        }
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setVisibility(GONE);
            }
        });
    }

    static void detach(View v) {
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (page != null && !page.applyingLayout) {
            boolean shown = visibility == VISIBLE;
            if (shown != page.isMenuShowing(-1)) {
                page.showMenu(shown, true, 0, true);
            }
        }
    }
}
