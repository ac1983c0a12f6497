/*
 * Builds a list of previously read books from the browser's history. reload() keeps page-type
 * records whose address lies under the plug-in's content path, keeps the first record for each
 * book key, and fills two parallel lists: urls for navigation and the adapter for titles. The page
 * reloads when it is built and each time it becomes active, and a tap loads the stored address in
 * the container.
 */
package com.tencent.mtt.external.novel.base.page;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.browser.history.HistoryManager;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.ui.NovelContainerBase;
import com.tencent.mtt.external.novel.base.ui.NovelPageBase;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Reading history (page 28): the books opened in the reader (history records of the plug-in's
 * content addresses), newest first, each once; a tap opens the book where it was read.
 */
public class NovelHistoryPage extends NovelPageBase implements AdapterView.OnItemClickListener {
    private final NovelContainerBase container;
    /**
     * This list runs parallel to the adapter, so index i of urls is the address of row i; both
     * must be cleared and filled together.
     */
    private final ArrayList<String> urls = new ArrayList<String>();
    private final ArrayAdapter<String> adapter;

    public NovelHistoryPage(Context context, NovelContainerBase container) {
        super(context, new FrameLayout.LayoutParams(-1, -1), container);
        this.container = container;
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        addTitledList(context, adapter, this).setText(ResourceUtils.getString(R.string.novel_empty_default));
        reload();
    }

    /** Reads the history again: the newest record of each book's content address. */
    public void reload() {
        urls.clear();
        adapter.clear();
        HashSet<String> seen = new HashSet<String>();
        for (HistoryManager.Record r : HistoryManager.getInstance().getRecords()) {
            if (r.type != NovelContainerBase.HISTORY_TYPE_PAGE || r.url == null || !r.url.startsWith("qb://ext/novel/content")) {
                continue;
            }
            String key = bookKey(r.url);
            // HashSet.add returns false for a key already present, so only the first record of
            // each book is kept, in the order getRecords returns them.
            if (seen.add(key)) {
                urls.add(r.url);
                adapter.add(r.title);
            }
        }
    }

    /** The book_id argument of a content address (the address itself without one). */
    static String bookKey(String url) {
        int i = url.indexOf("book_id=");
        if (i < 0) {
            return url;
        }
        int end = url.indexOf('&', i);
        return end < 0 ? url.substring(i) : url.substring(i, end);
    }

    @Override
    public void active() {
        super.active();
        reload();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Guards against a position that no longer matches urls, for example after a reload.
        if (position >= 0 && position < urls.size()) {
            container.loadUrl(urls.get(position));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == 1) {
            container.back(true);
        }
    }

    @Override
    public String getTitle() {
        return ResourceUtils.getString(R.string.novel_history_title);
    }
}
