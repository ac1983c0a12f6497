// Stand-in for the host reader plug-in's PDF reader: opens the file with Apache PDFBox, reads its page count and
// its outline (titles and destination pages) from it, shows one page at a time (drawn by
// android.graphics.pdf.PdfRenderer where it can) and jumps to a page. A tap on the left
// or right third turns back or on, in the middle it shows or hides the menu. Actions: 7 start page {Position},
// 16/17 previous/next page, 35 menu view, 307 jump {progress: 0-based page}, 10002 display mode {mode}.
// Callbacks: 1 page {cur_page (1-based), page_count}, 6 page changed {ChapterId = page}, 25 create menu,
// 204 {bflag}, 205 outline (list of PDFOutlineData, empty without one), 12 can display, 23 exit (the file cannot be opened).
package com.tencent.mtt.external.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PdfReader implements IReader {
    final Context context;
    IReaderCallbackListener listener;
    FrameLayout root;
    ImageView pageImage;
    TextView pageText;
    View menuView;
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
            root.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent e) {
                    if (e.getAction() == MotionEvent.ACTION_UP) {
                        float w = v.getWidth();
                        if (e.getX() < w / 3) {
                            go(page - 1);
                        } else if (e.getX() > w * 2 / 3) {
                            go(page + 1);
                        } else {
                            toggleMenu();
                        }
                    }
                    return true;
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
        ArrayList<PDFOutlineData> outline = new ArrayList<PDFOutlineData>();
        pageCount = 0;
        if (file != null && file.isFile()) {
            try (PDDocument doc = Loader.loadPDF(file)) {
                pageCount = doc.getNumberOfPages();
                PDDocumentOutline items = doc.getDocumentCatalog().getDocumentOutline();
                if (items != null) {
                    addOutline(doc, items.children(), outline);
                }
            } catch (IOException e) {
                // not a PDF: no pages
            }
        }
        if (pageCount <= 0) {
            notify(23, null);
            return;
        }
        try {
            renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (Throwable e) {
            renderer = null; // the page number shows without the page's picture
        }
        Bundle flags = new Bundle();
        flags.putBoolean("bflag", false);
        notify(204, flags);
        notify(205, outline);
        go(page);
        notify(12, null);
    }

    /** The outline entries in reading order (depth first), each with the 1-based page its destination points to; entries without a page are left out. */
    static void addOutline(PDDocument doc, Iterable<PDOutlineItem> items, ArrayList<PDFOutlineData> out) throws IOException {
        for (PDOutlineItem item : items) {
            PDPage target = item.findDestinationPage(doc);
            if (target != null) {
                out.add(new PDFOutlineData(item.getTitle(), doc.getPages().indexOf(target) + 1));
            }
            addOutline(doc, item.children(), out);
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

    void toggleMenu() {
        if (menuView == null) {
            notify(25, null);
        }
        if (menuView != null) {
            menuView.setVisibility(menuView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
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
            case 35:
                if (arg instanceof View) {
                    getView();
                    menuView = TxtReader.attachMenu(root, menuView, (View) arg);
                }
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
