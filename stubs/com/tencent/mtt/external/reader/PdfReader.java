// Stand-in for the host reader plug-in's PDF reader: opens the file, reads its page count from the file
// (android.graphics.pdf.PdfRenderer, else the count of "/Type /Page" objects), shows one page at a time and
// jumps to a page and reads the file's outline (titles and destination pages, see Outline). A tap on the left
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
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        pageCount = file != null && file.isFile() ? countPages(file) : 0;
        if (pageCount <= 0) {
            notify(23, null);
            return;
        }
        Bundle flags = new Bundle();
        flags.putBoolean("bflag", false);
        notify(204, flags);
        notify(205, Outline.read(file));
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
                    if (menuView != null) {
                        root.removeView(menuView);
                    }
                    menuView = (View) arg;
                    if (menuView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) menuView.getParent()).removeView(menuView);
                    }
                    menuView.setVisibility(View.GONE);
                    root.addView(menuView, new FrameLayout.LayoutParams(-1, -1));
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

    /**
     * The file's outline: the entries under the catalog's /Outlines, depth first, each with its title and the
     * 1-based number of the page its destination (/Dest or a /GoTo action; an explicit array, or a name looked up
     * in the catalog's /Dests or /Names tree) points to. Objects are read where they stand in the file, and from
     * Flate-compressed object streams. Entries without a page are left out.
     */
    static class Outline {
        final HashMap<Integer, Object[]> objects = new HashMap<Integer, Object[]>(); // number -> {source, offset}
        final ArrayList<Integer> pages = new ArrayList<Integer>();
        Map<?, ?> catalog;

        static ArrayList<PDFOutlineData> read(File file) {
            ArrayList<PDFOutlineData> list = new ArrayList<PDFOutlineData>();
            try {
                String src = new String(java.nio.file.Files.readAllBytes(file.toPath()), "ISO-8859-1");
                Outline o = new Outline();
                o.index(src);
                Matcher root = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R").matcher(src);
                Integer rootNum = null;
                while (root.find()) {
                    rootNum = Integer.valueOf(root.group(1));
                }
                o.catalog = rootNum == null ? null : o.dict(new Ref(rootNum));
                if (o.catalog == null) {
                    return list;
                }
                o.listPages(o.catalog.get("/Pages"), 0);
                Map<?, ?> outlines = o.dict(o.catalog.get("/Outlines"));
                if (outlines != null) {
                    o.entries(outlines.get("/First"), list, new HashSet<Integer>(), 0);
                }
            } catch (Exception e) {
                // an unreadable outline is no outline
            }
            return list;
        }

        void index(String src) {
            Matcher m = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b").matcher(src);
            ArrayList<Integer> streams = new ArrayList<Integer>();
            while (m.find()) { // a later copy (an incremental update) replaces an earlier one
                objects.put(Integer.valueOf(m.group(1)), new Object[]{src, Integer.valueOf(m.end())});
                streams.add(Integer.valueOf(m.group(1)));
            }
            for (Integer num : streams) {
                Object[] at = objects.get(num);
                if (!src.substring((Integer) at[1], Math.min(src.length(), (Integer) at[1] + 512)).contains("/ObjStm")) {
                    continue;
                }
                Parser p = new Parser((String) at[0], (Integer) at[1]);
                Object d = p.value();
                if (d instanceof Map && "/ObjStm".equals(((Map<?, ?>) d).get("/Type"))) {
                    try {
                        unpack((Map<?, ?>) d, p);
                    } catch (Exception e) {
                        // a broken object stream adds nothing
                    }
                }
            }
        }

        /** The objects of a compressed object stream ("num offset" pairs, then the objects from /First). */
        void unpack(Map<?, ?> dict, Parser p) throws Exception {
            int start = p.s.indexOf("stream", p.pos) + 6;
            start += p.s.charAt(start) == '\r' ? 2 : 1;
            Object len = resolve(dict.get("/Length"));
            int end = len instanceof Number ? start + ((Number) len).intValue() : p.s.indexOf("endstream", start);
            byte[] raw = p.s.substring(start, end).getBytes("ISO-8859-1");
            Inflater inflater = new Inflater();
            inflater.setInput(raw);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
            }
            inflater.end();
            String data = out.toString("ISO-8859-1");
            Parser header = new Parser(data, 0);
            int first = ((Number) dict.get("/First")).intValue();
            for (int i = 0; i < ((Number) dict.get("/N")).intValue(); i++) {
                Integer num = Integer.valueOf(((Number) header.value()).intValue());
                int offset = ((Number) header.value()).intValue();
                if (!objects.containsKey(num)) {
                    objects.put(num, new Object[]{data, Integer.valueOf(first + offset)});
                }
            }
        }

        Object resolve(Object o) {
            for (int hops = 0; o instanceof Ref && hops < 32; hops++) {
                Object[] at = objects.get(((Ref) o).num);
                o = at == null ? null : new Parser((String) at[0], (Integer) at[1]).value();
            }
            return o;
        }

        Map<?, ?> dict(Object o) {
            o = resolve(o);
            return o instanceof Map ? (Map<?, ?>) o : null;
        }

        /** The page objects in page-tree order. */
        void listPages(Object node, int depth) {
            Map<?, ?> d = dict(node);
            if (d == null || depth > 32) {
                return;
            }
            Object kids = resolve(d.get("/Kids"));
            if (kids instanceof List) {
                for (Object kid : (List<?>) kids) {
                    listPages(kid, depth + 1);
                }
            } else if (node instanceof Ref) {
                pages.add(((Ref) node).num);
            }
        }

        void entries(Object item, ArrayList<PDFOutlineData> list, HashSet<Integer> seen, int depth) {
            while (item instanceof Ref && seen.add(((Ref) item).num) && depth < 32) {
                Map<?, ?> d = dict(item);
                if (d == null) {
                    return;
                }
                Object dest = d.get("/Dest");
                Map<?, ?> action = dict(d.get("/A"));
                if (dest == null && action != null && "/GoTo".equals(action.get("/S"))) {
                    dest = action.get("/D");
                }
                int page = page(dest, 0);
                Object title = resolve(d.get("/Title"));
                if (page > 0) {
                    list.add(new PDFOutlineData(title instanceof StringBuilder ? text((StringBuilder) title) : "", page));
                }
                entries(d.get("/First"), list, seen, depth + 1);
                item = d.get("/Next");
            }
        }

        /** The 1-based page a destination points to, 0 when none. */
        int page(Object dest, int depth) {
            dest = resolve(dest);
            if (dest instanceof Map) {
                dest = resolve(((Map<?, ?>) dest).get("/D"));
            }
            if ((dest instanceof String || dest instanceof StringBuilder) && depth < 4) {
                return page(named(dest.toString()), depth + 1);
            }
            if (dest instanceof List && !((List<?>) dest).isEmpty()) {
                Object target = ((List<?>) dest).get(0);
                if (target instanceof Ref) {
                    return pages.indexOf(((Ref) target).num) + 1;
                }
                if (target instanceof Number) {
                    return ((Number) target).intValue() + 1;
                }
            }
            return 0;
        }

        /** A named destination: the catalog's /Dests dictionary, else its /Names /Dests name tree. */
        Object named(String name) {
            String key = name.startsWith("/") ? name.substring(1) : name;
            Map<?, ?> dests = dict(catalog.get("/Dests"));
            if (dests != null && dests.containsKey("/" + key)) {
                return dests.get("/" + key);
            }
            Map<?, ?> names = dict(catalog.get("/Names"));
            return names == null ? null : lookup(dict(names.get("/Dests")), key, 0);
        }

        Object lookup(Map<?, ?> node, String key, int depth) {
            if (node == null || depth > 32) {
                return null;
            }
            Object pairs = resolve(node.get("/Names"));
            if (pairs instanceof List) {
                List<?> l = (List<?>) pairs;
                for (int i = 0; i + 1 < l.size(); i += 2) {
                    if (key.equals(String.valueOf(resolve(l.get(i))))) {
                        return l.get(i + 1);
                    }
                }
            }
            Object kids = resolve(node.get("/Kids"));
            if (kids instanceof List) {
                for (Object kid : (List<?>) kids) {
                    Object found = lookup(dict(kid), key, depth + 1);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        /** A text string: UTF-16BE or UTF-8 after their byte order marks, else one byte a character. */
        static String text(StringBuilder raw) {
            try {
                byte[] b = raw.toString().getBytes("ISO-8859-1");
                if (b.length >= 2 && (b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff) {
                    return new String(b, 2, b.length - 2, "UTF-16BE");
                }
                if (b.length >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb && (b[2] & 0xff) == 0xbf) {
                    return new String(b, 3, b.length - 3, "UTF-8");
                }
                return raw.toString();
            } catch (IOException e) {
                return raw.toString();
            }
        }
    }

    /** A reference to object num. */
    static class Ref {
        final int num;

        Ref(int num) {
            this.num = num;
        }
    }

    /**
     * Reads one PDF value at pos: a dictionary (Map with "/Name" keys), an array (List), a name ("/Name"), a string
     * (StringBuilder of its bytes), a number (Integer or Double), a reference (Ref); anything else is null.
     */
    static class Parser {
        static final Pattern REF = Pattern.compile("\\s+\\d+\\s+R(?![^\\s()<>\\[\\]{}/%])");
        final String s;
        int pos;

        Parser(String s, int pos) {
            this.s = s;
            this.pos = pos;
        }

        void skip() {
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c == '%') {
                    while (pos < s.length() && s.charAt(pos) != '\n' && s.charAt(pos) != '\r') {
                        pos++;
                    }
                } else if (c <= ' ') {
                    pos++;
                } else {
                    return;
                }
            }
        }

        static boolean delimiter(char c) {
            return c <= ' ' || "()<>[]{}/%".indexOf(c) >= 0;
        }

        String token() {
            int start = pos;
            while (pos < s.length() && !delimiter(s.charAt(pos))) {
                pos++;
            }
            return s.substring(start, pos);
        }

        Object value() {
            skip();
            if (pos >= s.length()) {
                return null;
            }
            char c = s.charAt(pos);
            if (s.startsWith("<<", pos)) {
                pos += 2;
                HashMap<String, Object> map = new HashMap<String, Object>();
                for (skip(); pos < s.length() && !s.startsWith(">>", pos); skip()) {
                    Object key = value();
                    Object v = value();
                    if (key instanceof String) {
                        map.put((String) key, v);
                    }
                }
                pos += 2;
                return map;
            }
            if (c == '[') {
                pos++;
                ArrayList<Object> list = new ArrayList<Object>();
                for (skip(); pos < s.length() && s.charAt(pos) != ']'; skip()) {
                    list.add(value());
                }
                pos++;
                return list;
            }
            if (c == '/') {
                pos++;
                return "/" + token();
            }
            if (c == '(') {
                return literal();
            }
            if (c == '<') {
                int end = s.indexOf('>', pos);
                String hex = s.substring(pos + 1, end < 0 ? s.length() : end).replaceAll("\\s", "");
                pos = end < 0 ? s.length() : end + 1;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < hex.length(); i += 2) {
                    sb.append((char) Integer.parseInt(i + 1 < hex.length() ? hex.substring(i, i + 2) : hex.charAt(i) + "0", 16));
                }
                return sb;
            }
            if (c == ')' || c == ']' || c == '>' || c == '{' || c == '}') {
                pos++;
                return null;
            }
            String t = token();
            if (t.isEmpty()) {
                pos++;
                return null;
            }
            if (t.matches("\\d+")) {
                Matcher ref = REF.matcher(s).region(pos, s.length());
                if (ref.lookingAt()) {
                    pos = ref.end();
                    return new Ref(Integer.parseInt(t));
                }
                return Integer.valueOf(t);
            }
            try {
                return Double.valueOf(t);
            } catch (NumberFormatException e) {
                return null; // true, false, null, stream and other keywords
            }
        }

        StringBuilder literal() {
            StringBuilder sb = new StringBuilder();
            int depth = 0;
            pos++;
            while (pos < s.length()) {
                char c = s.charAt(pos++);
                if (c == '\\' && pos < s.length()) {
                    char e = s.charAt(pos++);
                    int i = "nrtbf".indexOf(e);
                    if (i >= 0) {
                        sb.append("\n\r\t\b\f".charAt(i));
                    } else if (e >= '0' && e <= '7') {
                        int end = pos - 1;
                        while (end < s.length() && end < pos + 2 && s.charAt(end) >= '0' && s.charAt(end) <= '7') {
                            end++;
                        }
                        sb.append((char) (Integer.parseInt(s.substring(pos - 1, end), 8) & 0xff));
                        pos = end;
                    } else if (e == '\r') {
                        if (pos < s.length() && s.charAt(pos) == '\n') {
                            pos++;
                        }
                    } else if (e != '\n') {
                        sb.append(e);
                    }
                } else if (c == '(') {
                    depth++;
                    sb.append(c);
                } else if (c == ')') {
                    if (depth-- == 0) {
                        break;
                    }
                    sb.append(c);
                } else {
                    sb.append(c);
                }
            }
            return sb;
        }
    }
}
