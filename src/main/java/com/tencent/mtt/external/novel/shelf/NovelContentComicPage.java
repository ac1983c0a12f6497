/*
 * Shows a zip-format comic archive as one page image at a time. initReaderAndNovelData lists the
 * archive's image entries on an IO thread and hands them to onPagesLoaded on the main thread.
 * onPagesLoaded clamps the stored read position and calls showPage. showPage records progress at
 * once and decodes the image in the background. Taps and toolbar actions all reach showPage
 * through turnPage. The loadId generation counter makes late background results from an earlier
 * book, or after destroy, get dropped.
 */
package com.tencent.mtt.external.novel.shelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.common.threadpool.BrowserExecutorSupplier;
import com.tencent.mtt.base.window.WindowHost;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.data.BookFileUtils;
import com.tencent.mtt.external.novel.base.model.FileTypeUtils;
import com.tencent.mtt.external.novel.engine.NovelDataManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The reader of a comic book (book_file_type 3): an archive (cbz/zip) of page images, shown one
 * page at a time in name order. A tap on the left third turns back, on the right third forward,
 * in the middle shows the menu. The page read is kept as the book's read position (page n = serial n).
 */
public class NovelContentComicPage extends ContentPageBase {
    /**
     * Caps each decoded side so a large scan does not become a huge bitmap; decodePage halves the
     * resolution until both sides fit.
     */
    static final int MAX_SIDE = 2048;

    final ImageView imageView;
    final TextView pageLabel;
    /**
     * Entry names in sorted order; a page's position in this list plus one is its serial.
     */
    final ArrayList<String> pages = new ArrayList<String>();
    /**
     * Zero-based current page, set before the image is decoded so late decodes can be matched
     * against it.
     */
    int pageIndex = 0;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Generation counter, increased by each initReaderAndNovelData and by destroy; posted results
     * carrying an older value are ignored.
     */
    private int loadId = 0;

    public NovelContentComicPage(Context context, FrameLayout.LayoutParams lp, WindowHost host, Bundle bundle) {
        super(context, lp, host, bundle);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger lift counts as a tap; returning true consumes the down event so
                // that the up event is delivered.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    onTap(event.getX(), v.getWidth());
                }
                return true;
            }
        });
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the image fills the frame and the counter
        // sits in the bottom-right corner.
        readerFrame.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
        pageLabel = new TextView(context);
        pageLabel.setTextColor(Color.LTGRAY);
        readerFrame.addView(pageLabel, new FrameLayout.LayoutParams(-2, -2, Gravity.RIGHT | Gravity.BOTTOM));
        initData(bundle);
    }

    @Override
    protected int getPageType() {
        return 3;
    }

    @Override
    protected String getBookPath() {
        String path = super.getBookPath();
        // Falls back to the book's file location by id when the base class yields no path.
        return TextUtils.isEmpty(path) ? BookFileUtils.getFilePath(bookInfo.bookId) : path;
    }

    /** Lists the archive's pages off the main thread, then shows the page last read. */
    @Override
    protected void initReaderAndNovelData() {
        final int id = ++loadId;
        final String path = getBookPath();
        BrowserExecutorSupplier.postForIoTasks(new BrowserExecutorSupplier.BackgroundRunable() {
            @Override
            public void doRun() {
                final List<String> names = listPages(path);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both checks keep a listing from an older load, or from a closed page,
                        // away from the views.
                        if (id == loadId && isPageValid()) {
                            onPagesLoaded(names);
                        }
                    }
                });
            }
        });
    }

    /** The image entries of the archive in name order; empty when it cannot be read. */
    static List<String> listPages(String path) {
        ArrayList<String> names = new ArrayList<String>();
        if (TextUtils.isEmpty(path)) {
            return names;
        }
        // try-with-resources closes the archive even when reading fails.
        try (ZipFile zip = new ZipFile(path)) {
            Enumeration<? extends ZipEntry> e = zip.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                String ext = FileTypeUtils.getExtension(entry.getName());
                if (!entry.isDirectory() && (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png")
                        || ext.equals("gif") || ext.equals("webp") || ext.equals("bmp"))) {
                    names.add(entry.getName());
                }
            }
        } catch (IOException e) {
            // A read error discards any partial listing, so onPagesLoaded shows the error page
            // instead of an incomplete book.
            names.clear();
        }
        // Sorting compares character by character, ignoring case, so "page10" sorts before
        // "page2".
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    void onPagesLoaded(List<String> names) {
        pages.clear();
        pages.addAll(names);
        if (pages.isEmpty()) {
            showErrorPage(true, null, R.drawable.novel_error_icon, true, false, null);
            return;
        }
        // Setting the serial count to the page count makes page n map to serial n for progress.
        bookInfo.serialNum = pages.size();
        readerReady = true;
        hideLoading(false);
        // The stored serial is 1-based and may be out of range. For example, serial 0 gives -1 and
        // is raised to 0. Serial 50 in a 30-page book is lowered to 29.
        showPage(Math.max(0, Math.min(pages.size() - 1, bookInfo.getReadSerialId() - 1)));
    }

    /** Shows page index (0-based) and keeps it as the read position. */
    void showPage(final int index) {
        // Turning back from the first page or past the last page reaches here and does nothing.
        if (index < 0 || index >= pages.size()) {
            return;
        }
        pageIndex = index;
        pageLabel.setText((index + 1) + "/" + pages.size());
        bookInfo.setCurSerialId(index + 1);
        // Progress is saved before the image loads, so a page counts as read as soon as it is
        // selected.
        NovelDataManager.getInstance().syncReadProgress(bookInfo, index + 1, 0);
        // Reads the current generation without increasing it; only reloading the book or destroy
        // changes it.
        final int id = loadId;
        final String path = getBookPath();
        final String name = pages.get(index);
        BrowserExecutorSupplier.postForIoTasks(new BrowserExecutorSupplier.BackgroundRunable() {
            @Override
            public void doRun() {
                final Bitmap bmp = decodePage(path, name);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The pageIndex check drops the decode of a page already turned away from
                        // by a quick tap sequence.
                        if (id == loadId && pageIndex == index && isPageValid()) {
                            imageView.setImageBitmap(bmp);
                        }
                    }
                });
            }
        });
    }

    /** The page image, scaled down by powers of two to at most MAX_SIDE pixels a side. */
    static Bitmap decodePage(String path, String name) {
        try (ZipFile zip = new ZipFile(path)) {
            ZipEntry entry = zip.getEntry(name);
            if (entry == null) {
                return null;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the dimensions; the stream is spent, so a second stream is
            // opened for the real decode.
            opts.inJustDecodeBounds = true;
            try (InputStream in = zip.getInputStream(entry)) {
                BitmapFactory.decodeStream(in, null, opts);
            }
            int sample = 1;
            // For a 5000x3000 page, sample goes 1, 2, 4. At 4 the sides are 1250 and 750, within
            // 2048, so the page is decoded at a quarter size.
            while (opts.outWidth / sample > MAX_SIDE || opts.outHeight / sample > MAX_SIDE) {
                sample *= 2;
            }
            // New options leave inJustDecodeBounds false, so this pass returns pixels.
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            try (InputStream in = zip.getInputStream(entry)) {
                return BitmapFactory.decodeStream(in, null, opts);
            }
        } catch (IOException e) {
            // A null result clears the image view when it is applied.
            return null;
        }
    }

    void onTap(float x, int width) {
        // While the menu is open, any tap only closes it.
        if (isMenuShowing(-1)) {
            showMenu(false, true, 0, true);
        } else if (x < width / 3f) {
            turnPage(false, false);
        } else if (x > width * 2 / 3f) {
            turnPage(true, false);
        } else {
            showMenu(true, true, 0, true);
        }
    }

    @Override
    public void turnPage(boolean forward, boolean noAnim) {
        showPage(pageIndex + (forward ? 1 : -1));
    }

    /** Previous / next chapter of the toolbar turn a comic page. */
    @Override
    public void onToolbarAction(int type) {
        // Toolbar types 75 and 76 are previous and next chapter; 76 turns forward.
        if (type == 75 || type == 76) {
            turnPage(type == 76, false);
        } else {
            super.onToolbarAction(type);
        }
    }

    @Override
    public void onBookChanged(Bundle data, Object bindData) {
        super.onBookChanged(data, bindData);
        // Clearing the old pages and image before reloading keeps the previous book from showing
        // while the new one is listed.
        pages.clear();
        imageView.setImageDrawable(null);
        showLoading(0, 0);
        initReaderAndNovelData();
    }

    @Override
    public void destroy() {
        // Bumping the generation invalidates work still running. The removal drops results already
        // queued on the main thread.
        loadId++;
        uiHandler.removeCallbacksAndMessages(null);
        super.destroy();
    }
}
