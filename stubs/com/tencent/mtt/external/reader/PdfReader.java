// Stand-in for the host reader plug-in's PDF reader: opens the file, reads its page count from the file
// (android.graphics.pdf.PdfRenderer, else the count of "/Type /Page" objects), shows one page at a time and
// jumps to a page. It has no outline. Actions: 7 start page {Position}, 16/17 previous/next page,
// 307 jump {progress: 0-based page}, 10002 display mode {mode}. Callbacks: 1 page {cur_page (1-based), page_count},
// 6 page changed {ChapterId = page},
// 204 {bflag}, 205 outline (empty list), 12 can display, 23 exit (the file cannot be opened).
package com.tencent.mtt.external.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfReader implements IReader {
    final Context context;
    IReaderCallbackListener listener;
    FrameLayout root;
    ImageView pageImage;
    TextView pageText;
    PdfRenderer renderer;
    int pageCount = 0, page = 0;
    boolean night;

    public PdfReader(Context context) {
        this.context = context;
    }

    public View getView() {
        if (root == null) {
            root = new FrameLayout(context);
            pageImage = new ImageView(context);
            pageImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            pageText = new TextView(context);
            root.addView(pageImage, new FrameLayout.LayoutParams(-1, -1));
            root.addView(pageText, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
            root.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    go(page + 1);
                }
            });
            setNightMode(night);
        }
        return root;
    }

    public void setListener(IReaderCallbackListener listener) {
        this.listener = listener;
    }

    public void setNightMode(boolean night) {
        this.night = night;
        if (root != null) {
            root.setBackgroundColor(night ? Color.rgb(0x1e, 0x1e, 0x1e) : Color.WHITE);
            pageText.setTextColor(night ? Color.LTGRAY : Color.DKGRAY);
        }
    }

    public void openBook(String path, String ext) {
        File file = path != null ? new File(path) : null;
        pageCount = file != null && file.isFile() ? countPages(file) : 0;
        if (pageCount <= 0) {
            notify(23, null);
            return;
        }
        Bundle flags = new Bundle();
        flags.putBoolean("bflag", false);
        notify(204, flags);
        notify(205, new ArrayList<PDFOutlineData>());
        go(page);
        notify(12, null);
    }

    int countPages(File file) {
        try {
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(fd);
            int n = renderer.getPageCount();
            if (n > 0) {
                return n;
            }
        } catch (Throwable e) {
            renderer = null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int r = in.read(data, read, data.length - read);
                if (r < 0) {
                    break;
                }
                read += r;
            }
            in.close();
            Matcher m = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(new String(data, 0, read, "ISO-8859-1"));
            int n = 0;
            while (m.find()) {
                n++;
            }
            return n;
        } catch (IOException e) {
            return 0;
        }
    }

    void go(int target) {
        if (pageCount <= 0) {
            page = Math.max(0, target);
            return;
        }
        page = Math.max(0, Math.min(pageCount - 1, target));
        getView();
        pageText.setText((page + 1) + " / " + pageCount);
        if (renderer != null) {
            try {
                PdfRenderer.Page p = renderer.openPage(page);
                Bitmap bmp = Bitmap.createBitmap(Math.max(1, p.getWidth()), Math.max(1, p.getHeight()), Bitmap.Config.ARGB_8888);
                bmp.eraseColor(Color.WHITE);
                p.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                p.close();
                pageImage.setImageBitmap(bmp);
            } catch (Throwable e) {
                pageImage.setImageDrawable(null);
            }
        }
        Bundle progress = new Bundle();
        progress.putInt("cur_page", page + 1);
        progress.putInt("page_count", pageCount);
        notify(1, progress);
        Bundle changed = new Bundle();
        changed.putInt("ChapterId", page + 1);
        notify(6, changed);
    }

    void notify(int id, Object arg) {
        if (listener != null) {
            listener.callbackAction(id, arg, null);
        }
    }

    public int doAction(int action, Object arg, Object result) {
        Bundle b = arg instanceof Bundle ? (Bundle) arg : null;
        switch (action) {
            case 7:
                if (b != null) { // the page the next openBook shows
                    page = Math.max(0, b.getInt("Position"));
                }
                return 0;
            case 16:
                go(page - 1);
                return 0;
            case 17:
                go(page + 1);
                return 0;
            case 307:
                if (b != null && b.getBoolean("jumppage")) {
                    go(b.getInt("progress"));
                }
                return 0;
            case 10002:
                return 0;
            default:
                return -1;
        }
    }
}
