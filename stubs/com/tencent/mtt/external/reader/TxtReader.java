// Stand-in for the host reader plug-in's text reader: a plain view that shows the chapter text it is given,
// turns pages and chapters, answers the read-aloud actions and reports page and chapter events to its listener.
// Actions: 7 go to word position {Position} (null arg: returns the current page's word position), 9 text size (px),
// 16/17 previous/next page, 19 open chapter, 20 cached chapter {State, ChapterID, ...}, 28 draw into a Bitmap,
// 34 update {TotalChapter, ChapterID, Content; ClearCache = another book}, 35 menu view,
// 37 {Speed 1..30}/39 start/stop auto flip, 40 extra view, 41 paragraphs of a page, 42 highlight a paragraph,
// 50 open refused.
// Callbacks: 6 page changed {ChapterId, Page, PageCount}, 10 chapter changed (Integer), 12 can display (each chapter),
// 13 at begin {ChapterId}, 15 need chapter {ChapterId, preCache}, 25 create menu.
package com.tencent.mtt.external.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TxtReader implements IReader {
    static final int PIECE_MAX = 200;

    final Context context;
    final Handler handler = new Handler(Looper.getMainLooper());
    IReaderCallbackListener listener;
    FrameLayout root;
    TextView titleView, bodyView, footerView;
    View menuView, extraView;

    final Map<Integer, Bundle> chapters = new HashMap<Integer, Bundle>();
    int chapterId = 0, total = 0, page = 0, highlightPara = -1, pendingPosition = -1;
    int anchor = 0; // the piece the reader is at: the page shown is the one holding it, also after a new layout
    int waitingChapter = -1;
    boolean waitingBackward, night;
    String chapterName = "";
    final List<String> pieces = new ArrayList<String>();
    final List<Integer> offsets = new ArrayList<Integer>();
    final List<Integer> pageStarts = new ArrayList<Integer>();
    int autoFlipMs = 0;
    final Runnable autoFlip = new Runnable() {
        public void run() {
            if (autoFlipMs > 0) {
                nextPage();
                handler.postDelayed(this, autoFlipMs);
            }
        }
    };

    public TxtReader(Context context) {
        this.context = context;
    }

    void ensureViews() {
        if (root != null) {
            return;
        }
        root = new FrameLayout(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        column.setPadding(pad, pad / 2, pad, pad / 2);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        bodyView = new TextView(context);
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        bodyView.setLineSpacing(0, 1.3f);
        footerView = new TextView(context);
        footerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        column.addView(titleView, new LinearLayout.LayoutParams(-1, -2));
        column.addView(bodyView, new LinearLayout.LayoutParams(-1, 0, 1));
        column.addView(footerView, new LinearLayout.LayoutParams(-1, -2));
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));
        root.setOnTouchListener(new View.OnTouchListener() {
            float downX;

            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = e.getX();
                } else if (e.getAction() == MotionEvent.ACTION_UP) {
                    float w = v.getWidth();
                    if (Math.abs(e.getX() - downX) > w / 4) {
                        if (e.getX() < downX) nextPage(); else prevPage();
                    } else if (downX < w / 3) {
                        prevPage();
                    } else if (downX > w * 2 / 3) {
                        nextPage();
                    } else {
                        toggleMenu();
                    }
                }
                return true;
            }
        });
        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                if (r - l != or - ol || b - t != ob - ot) {
                    handler.post(new Runnable() {
                        public void run() {
                            repaginate();
                        }
                    });
                }
            }
        });
        applyColors();
    }

    public View getView() {
        ensureViews();
        return root;
    }

    public void setListener(IReaderCallbackListener listener) {
        this.listener = listener;
    }

    public void setNightMode(boolean night) {
        this.night = night;
        if (root != null) {
            applyColors();
            render();
        }
    }

    public void openBook(String path, String ext) {
        // Text chapters arrive through action 19; there is no file to open.
    }

    void applyColors() {
        root.setBackgroundColor(night ? Color.rgb(0x1e, 0x1e, 0x1e) : Color.rgb(0xf5, 0xef, 0xdc));
        int fg = night ? Color.rgb(0x8a, 0x8a, 0x8a) : Color.rgb(0x33, 0x33, 0x33);
        titleView.setTextColor(fg);
        bodyView.setTextColor(fg);
        footerView.setTextColor(fg);
    }

    void notify(int id, Object arg1) {
        if (listener != null) {
            listener.callbackAction(id, arg1, null);
        }
    }

    public int doAction(int action, Object arg, Object result) {
        ensureViews();
        Bundle b = arg instanceof Bundle ? (Bundle) arg : null;
        switch (action) {
            case 7:
                if (b == null) {
                    return pageStarts.isEmpty() || offsets.isEmpty() ? 0 : offsets.get(Math.min(anchor, offsets.size() - 1));
                }
                pendingPosition = b.getInt("Position");
                return 0;
            case 9:
                if (arg instanceof Number) {
                    bodyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((Number) arg).floatValue());
                    repaginate();
                }
                return 0;
            case 16:
                prevPage();
                return 0;
            case 17:
                nextPage();
                return 0;
            case 19:
                if (b != null) {
                    open(b, false);
                }
                return 0;
            case 20:
                if (b != null && b.getBoolean("State") && b.containsKey("ChapterID")) {
                    int id = b.getInt("ChapterID");
                    chapters.put(id, b);
                    if (id == waitingChapter) {
                        waitingChapter = -1;
                        open(b, waitingBackward);
                    }
                } else if (b != null && b.getInt("ChapterID") == waitingChapter) {
                    waitingChapter = -1;
                }
                return 0;
            case 28:
                if (b != null && result instanceof Bitmap) {
                    drawInto((Bitmap) result, b.getFloat("offsetX"), b.getFloat("offsetY"));
                }
                return 0;
            case 34:
                if (b != null) {
                    update(b);
                }
                return 0;
            case 35:
                if (arg instanceof View) {
                    menuView = attachMenu(root, menuView, (View) arg);
                }
                return 0;
            case 37:
                int speed = b != null ? b.getInt("Speed", 15) : 15;
                autoFlipMs = Math.max(1, 31 - speed) * 1000;
                handler.removeCallbacks(autoFlip);
                handler.postDelayed(autoFlip, autoFlipMs);
                return 0;
            case 39:
                autoFlipMs = 0;
                handler.removeCallbacks(autoFlip);
                return 0;
            case 40:
                if (arg instanceof View) {
                    if (extraView != null) {
                        root.removeView(extraView);
                    }
                    extraView = (View) arg;
                    root.addView(extraView, new FrameLayout.LayoutParams(-1, -2, android.view.Gravity.BOTTOM));
                }
                return 0;
            case 41:
                if (b != null && result instanceof Bundle) {
                    fillParagraphs(b.getInt("ChapterId"), b.getInt("ParaId", -1), (Bundle) result);
                }
                return 0;
            case 42:
                highlightPara = b != null && b.containsKey("ParaId") && b.getInt("ChapterId") == chapterId ? b.getInt("ParaId") : -1;
                render();
                return 0;
            case 50:
                pieces.clear();
                offsets.clear();
                pageStarts.clear();
                bodyView.setText("\u672c\u7ae0\u6682\u65f6\u65e0\u6cd5\u9605\u8bfb");
                return 0;
            default:
                return -1;
        }
    }

    void open(Bundle b, boolean atEnd) {
        int oldChapter = chapterId;
        if (b.containsKey("ChapterID")) {
            chapterId = b.getInt("ChapterID");
            chapters.put(chapterId, b);
        }
        if (b.containsKey("TotalChapter")) {
            total = b.getInt("TotalChapter");
        }
        chapterName = b.getString("ChapterName", "");
        split(b.getString("Content", ""));
        paginate();
        if (atEnd) {
            page = pageStarts.size() - 1;
        } else if (pendingPosition >= 0) {
            page = pageOfPiece(pieceOfOffset(pendingPosition));
        } else {
            page = 0;
        }
        anchor = pendingPosition >= 0 && !atEnd ? pieceOfOffset(pendingPosition) : pageStarts.get(page);
        pendingPosition = -1;
        highlightPara = -1;
        render();
        if (chapterId != oldChapter && chapterId > 0) {
            notify(10, Integer.valueOf(chapterId));
        }
        notifyPage();
        notify(12, null); // every chapter shown can display
        if (menuView == null) {
            notify(25, null);
        }
        requestNeighbour(chapterId + 1);
        requestNeighbour(chapterId - 1);
    }

    void update(Bundle b) {
        if (b.getBoolean("ClearCache")) {
            chapters.clear();
            waitingChapter = -1;
        }
        if (b.containsKey("TotalChapter")) {
            total = b.getInt("TotalChapter");
        }
        if (b.containsKey("ChapterID") && b.containsKey("Content")) {
            int id = b.getInt("ChapterID");
            Bundle old = chapters.get(id);
            Bundle merged = old != null ? new Bundle(old) : new Bundle();
            merged.putAll(b);
            chapters.put(id, merged);
            if (id == chapterId) {
                split(merged.getString("Content", ""));
                paginate();
                anchor = Math.min(anchor, Math.max(0, pieces.size() - 1));
                page = pageOfPiece(anchor);
            }
        }
        render();
    }

    void requestNeighbour(int id) {
        if (id >= 1 && (total <= 0 || id <= total) && !chapters.containsKey(id)) {
            Bundle need = new Bundle();
            need.putInt("ChapterId", id);
            need.putBoolean("preCache", true);
            notify(15, need);
        }
    }

    void nextPage() {
        if (pageStarts.isEmpty()) {
            return;
        }
        if (page < pageStarts.size() - 1) {
            anchor = pageStarts.get(++page);
            highlightPara = -1;
            render();
            notifyPage();
        } else if (total <= 0 || chapterId < total) {
            goChapter(chapterId + 1, false);
        }
    }

    void prevPage() {
        if (pageStarts.isEmpty()) {
            return;
        }
        if (page > 0) {
            anchor = pageStarts.get(--page);
            highlightPara = -1;
            render();
            notifyPage();
        } else if (chapterId > 1) {
            goChapter(chapterId - 1, true);
        } else {
            Bundle begin = new Bundle();
            begin.putInt("ChapterId", chapterId);
            notify(13, begin);
        }
    }

    void goChapter(int id, boolean atEnd) {
        Bundle cached = chapters.get(id);
        if (cached != null && cached.containsKey("Content")) {
            open(cached, atEnd);
        } else {
            waitingChapter = id;
            waitingBackward = atEnd;
            Bundle need = new Bundle();
            need.putInt("ChapterId", id);
            need.putBoolean("preCache", false);
            notify(15, need);
        }
    }

    void notifyPage() {
        Bundle p = new Bundle();
        p.putInt("ChapterId", chapterId);
        p.putInt("Page", page + 1);
        p.putInt("PageCount", pageStarts.size());
        notify(6, p);
    }

    /** Puts the page's menu view (action 35) over root, hidden, in place of the old one; returns it. */
    static View attachMenu(FrameLayout root, View old, View menu) {
        if (old != null) {
            root.removeView(old);
        }
        if (menu.getParent() instanceof ViewGroup) {
            ((ViewGroup) menu.getParent()).removeView(menu);
        }
        menu.setVisibility(View.GONE);
        root.addView(menu, new FrameLayout.LayoutParams(-1, -1));
        return menu;
    }

    void toggleMenu() {
        if (menuView == null) {
            notify(25, null);
        }
        if (menuView != null) {
            menuView.setVisibility(menuView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    void split(String content) {
        pieces.clear();
        offsets.clear();
        if (content == null) {
            return;
        }
        int pos = 0;
        for (String line : content.split("\n", -1)) {
            int start = pos;
            pos += line.length() + 1;
            String text = line.trim();
            if (text.length() == 0) {
                continue;
            }
            int lead = line.indexOf(text);
            for (int i = 0; i < text.length(); i += PIECE_MAX) {
                pieces.add(text.substring(i, Math.min(text.length(), i + PIECE_MAX)));
                offsets.add(start + lead + i);
            }
        }
    }

    void paginate() {
        pageStarts.clear();
        pageStarts.add(0);
        float ts = bodyView.getTextSize();
        int w = bodyView.getWidth() > 0 ? bodyView.getWidth() : 480;
        int h = bodyView.getHeight() > 0 ? bodyView.getHeight() : 640;
        int perLine = Math.max(8, (int) (w / ts));
        int lines = Math.max(3, (int) (h / (ts * 1.3f)));
        int used = 0;
        for (int i = 0; i < pieces.size(); i++) {
            int cost = Math.max(1, (pieces.get(i).length() + 2 + perLine - 1) / perLine);
            if (used > 0 && used + cost > lines) {
                pageStarts.add(i);
                used = 0;
            }
            used += cost;
        }
    }

    void repaginate() {
        if (pieces.isEmpty()) {
            return;
        }
        paginate();
        page = pageOfPiece(anchor);
        render();
    }

    int pieceOfOffset(int offset) {
        int found = 0;
        for (int i = 0; i < offsets.size(); i++) {
            if (offsets.get(i) <= offset) {
                found = i;
            }
        }
        return found;
    }

    int pageOfPiece(int piece) {
        int p = 0;
        for (int i = 0; i < pageStarts.size(); i++) {
            if (pageStarts.get(i) <= piece) {
                p = i;
            }
        }
        return p;
    }

    int pageEnd(int p) {
        return p + 1 < pageStarts.size() ? pageStarts.get(p + 1) : pieces.size();
    }

    void fillParagraphs(int chapter, int paraId, Bundle result) {
        ArrayList<Bundle> list = new ArrayList<Bundle>();
        int nextChapter = chapter, nextPara = paraId;
        if (chapter == chapterId && !pageStarts.isEmpty()) {
            int start = paraId < 0 ? pageStarts.get(page) : Math.min(paraId, pieces.size());
            int p = pageOfPiece(start);
            int end = pageEnd(p);
            for (int i = start; i < end; i++) {
                Bundle item = new Bundle();
                item.putInt("Type", 0);
                item.putInt("ChapterId", chapter);
                item.putInt("ParaId", i);
                item.putString("Content", pieces.get(i));
                list.add(item);
            }
            Bundle separator = new Bundle();
            separator.putInt("Type", 1);
            separator.putInt("ChapterId", chapter);
            separator.putInt("ParaId", end);
            list.add(separator);
            if (p + 1 < pageStarts.size()) {
                nextPara = end;
            } else {
                nextChapter = chapter + 1;
                nextPara = 0;
            }
        }
        result.putInt("ChapterId", nextChapter);
        result.putInt("ParaId", nextPara);
        result.putParcelableArrayList("List", list);
    }

    void render() {
        if (root == null) {
            return;
        }
        titleView.setText(chapterName);
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (!pageStarts.isEmpty() && !pieces.isEmpty()) {
            int start = pageStarts.get(page);
            for (int i = start; i < pageEnd(page); i++) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                int s = text.length();
                text.append(pieces.get(i));
                if (i == highlightPara) {
                    text.setSpan(new BackgroundColorSpan(night ? 0xff3a4a5a : 0xffcfe3f7), s, text.length(), 0);
                }
            }
            footerView.setText((page + 1) + "/" + pageStarts.size() + "    " + chapterId + "/" + total);
        }
        bodyView.setText(text);
    }

    void drawInto(Bitmap bmp, float offsetX, float offsetY) {
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(bmp.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(bmp.getHeight() + (int) offsetY, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            repaginate();
        }
        Canvas canvas = new Canvas(bmp);
        canvas.translate(-offsetX, -offsetY);
        root.draw(canvas);
    }
}
