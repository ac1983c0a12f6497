/*
 * Lists book files found on storage and lets a tap act on each one. load() bumps a generation
 * counter, clears the list and runs listFiles on an IO thread. The result is posted back to the
 * main looper and shown only if no newer load or destroy has bumped the counter since. listFiles
 * walks folders recursively up to a fixed depth, skipping hidden entries and paths already on the
 * shelf, and sorts the result by name. Subclasses override listFiles and onFileClick to browse
 * instead of scan.
 */
package com.tencent.mtt.external.novel.base.page;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.common.threadpool.BrowserExecutorSupplier;
import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.base.ui.ToastHelper;
import com.tencent.mtt.base.utils.StorageUtils;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.model.FileTypeUtils;
import com.tencent.mtt.external.novel.base.ui.NovelContainerBase;
import com.tencent.mtt.external.novel.base.ui.NovelPageBase;
import com.tencent.mtt.external.novel.engine.NovelDataManager;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Smart scan (page 30): looks through the device storage for book files (txt, epub, pdf, cbz)
 * that are not on the shelf and lists them; a tap puts the book on the shelf.
 */
public class NovelSmartScanPage extends NovelPageBase implements AdapterView.OnItemClickListener {
    /**
     * The starting folder is depth 0, so files in folders six levels down are listed, but folders
     * below that are not entered.
     */
    static final int MAX_DEPTH = 6;

    protected final NovelContainerBase container;
    /**
     * Parallel to the adapter rows: files.get(i) is the file shown in row i.
     */
    protected final ArrayList<File> files = new ArrayList<File>();
    protected final ArrayAdapter<String> adapter;
    protected final TextView emptyView;
    /** The folder listed last. */
    protected File currentDir;
    /**
     * Generation counter, bumped by load and destroy and compared in the posted result; a result
     * whose id no longer matches is dropped.
     */
    private int loadId = 0;

    public NovelSmartScanPage(Context context, FrameLayout.LayoutParams lp, NovelContainerBase container, Bundle params) {
        super(context, lp != null ? lp : new FrameLayout.LayoutParams(-1, -1), container);
        this.container = container;
        pageParams = params;
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        emptyView = addTitledList(context, adapter, this);
        load(StorageUtils.getSdcardDir());
    }

    /** Lists dir off the main thread, then shows the result. */
    protected void load(final File dir) {
        // The id is captured before the work is posted. If the user opens another folder before
        // this scan ends, this scan holds id 1 while loadId is 2, so its old result is discarded.
        final int id = ++loadId;
        currentDir = dir;
        files.clear();
        adapter.clear();
        emptyView.setText(ResourceUtils.getString(R.string.novel_loading));
        BrowserExecutorSupplier.postForIoTasks(new BrowserExecutorSupplier.BackgroundRunable() {
            @Override
            public void doRun() {
                // A null dir, as when the storage folder lookup returns null, lists nothing
                // instead of failing.
                final List<File> found = dir != null ? listFiles(dir) : new ArrayList<File>();
                // the main looper, not View.post: a view not yet attached may drop what is posted during its attach
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (id == loadId) {
                            showFiles(found);
                        }
                    }
                });
            }
        });
    }

    /** The book files under dir that are not on the shelf, by name. Worker thread. */
    protected List<File> listFiles(File dir) {
        HashSet<String> shelf = new HashSet<String>();
        // The book id and the file path of each shelf book go into one set; scan then tests each
        // file's path against it.
        for (NovelInfo info : NovelDataManager.getInstance().getBookList()) {
            shelf.add(info.bookId);
            shelf.add(info.filePath);
        }
        ArrayList<File> out = new ArrayList<File>();
        scan(dir, 0, shelf, out);
        sortByName(out);
        return out;
    }

    private void scan(File dir, int depth, HashSet<String> shelf, List<File> out) {
        // File.listFiles returns null for a path that is not a readable directory or on an I/O
        // error, which quietly ends this branch.
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (f.getName().startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {
                if (depth < MAX_DEPTH) {
                    scan(f, depth + 1, shelf, out);
                }
            } else if (isBookFile(f) && !shelf.contains(f.getPath())) {
                out.add(f);
            }
        }
    }

    protected static void sortByName(List<File> list) {
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // The comparison ignores case, so "b.txt" sorts after "A.txt".
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
    }

    /** A non-empty file the reader opens (comics only as .cbz, not any zip). */
    protected static boolean isBookFile(File f) {
        String ext = FileTypeUtils.getExtension(f.getName());
        // isFile() rejects folders with book-like names, and length 0 skips empty files; "cbz" is
        // compared exactly because getExtension has already lowered the case.
        return f.isFile() && f.length() > 0 && (FileTypeUtils.isSupportedType(ext) || "cbz".equals(ext));
    }

    protected void showFiles(List<File> found) {
        files.clear();
        files.addAll(found);
        adapter.clear();
        for (File f : found) {
            // Folders get a trailing slash, so in the import subclass's mixed listing the rows
            // that open a folder stand out.
            adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
        }
        emptyView.setText(ResourceUtils.getString(R.string.novel_empty_default));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0 && position < files.size()) {
            onFileClick(files.get(position));
        }
    }

    protected void onFileClick(File file) {
        importBook(file);
    }

    /** Puts the book file on the shelf and takes it out of the list. */
    protected void importBook(File file) {
        NovelInfo info = getNovelContext().getBookFinder().findBook(file.getPath());
        // Only a non-null result counts as imported; otherwise no toast is shown and the row
        // stays.
        if (info != null) {
            ToastHelper.show(R.string.shelf_alert_message, 0);
            // The adapter row is removed by index because files and adapter rows share positions;
            // a file no longer in files leaves both lists unchanged.
            int i = files.indexOf(file);
            if (i >= 0) {
                files.remove(i);
                adapter.remove(adapter.getItem(i));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == 1 && container != null) {
            container.back(true);
        }
    }

    @Override
    public String getTitle() {
        return ResourceUtils.getString(R.string.novel_smart_scan_title);
    }

    @Override
    public void destroy() {
        // Bumping the counter makes any scan still running drop its result instead of filling a
        // destroyed page.
        loadId++;
        super.destroy();
    }
}
