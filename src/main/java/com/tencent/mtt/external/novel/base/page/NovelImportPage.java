package com.tencent.mtt.external.novel.base.page;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.tencent.mtt.base.utils.StorageUtils;
import com.tencent.mtt.external.novel.base.ui.NovelContainerBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.R;

/**
 * Import (page 35): browses the device storage folder by folder, showing sub-folders and book
 * files; a tap on a folder opens it, on a book puts it on the shelf. Back goes up a folder.
 */
public class NovelImportPage extends NovelSmartScanPage {
    public NovelImportPage(Context context, NovelContainerBase container, Bundle params) {
        super(context, null, container, params);
    }

    /** Folders first, then the book files of dir, each by name. */
    @Override
    protected List<File> listFiles(File dir) {
        ArrayList<File> dirs = new ArrayList<File>();
        ArrayList<File> books = new ArrayList<File>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File f : children) {
                if (f.getName().startsWith(".")) {
                    continue;
                }
                if (f.isDirectory()) {
                    dirs.add(f);
                } else if (isBookFile(f)) {
                    books.add(f);
                }
            }
        }
        sortByName(dirs);
        sortByName(books);
        dirs.addAll(books);
        return dirs;
    }

    @Override
    protected void onFileClick(File file) {
        if (file.isDirectory()) {
            load(file);
        } else {
            importBook(file);
        }
    }

    private boolean isAtRoot() {
        File root = StorageUtils.getSdcardDir();
        return currentDir == null || root == null || currentDir.equals(root) || currentDir.getParentFile() == null;
    }

    @Override
    public boolean canGoBack() {
        return !isAtRoot();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == 1 && !isAtRoot()) {
            load(currentDir.getParentFile());
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void goBack() {
        load(currentDir.getParentFile());
    }

    @Override
    public String getTitle() {
        return ResourceUtils.getString(R.string.novel_import_title);
    }
}
