package com.tencent.mtt.external.novel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mtt.MainActivity;
import com.tencent.mtt.external.novel.outhost.NovelActivityImpl;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the plug-in as a person would, for the start and the tests: opens it at a qb://ext/novel URL
 * (NovelActivityImpl) or, for a local book file path, through the host MainActivity (checkLocalNovel /
 * openLocalNovel), runs steps, prints the text on screen and writes PNG screenshots.
 */
public class Screen {
    /**
     * Replaced by start and by each open step; every lookup, tap, key and screenshot goes through
     * its current value.
     */
    public Activity activity;
    /**
     * Counts screenshots so that each shot step writes a new file, e.g. target/novel-start-1.png,
     * then -2.png.
     */
    private int shots;
    /** The web view last made for a host call: a later reply to it (e.g. after signing in) shows in the dump. */
    private android.webkit.WebView web;

    /** Places the books, then opens the plug-in at a URL or a local book path. */
    public static Screen open(String open) throws Exception {
        // Must run before anything below touches a singleton, or a value left by the previous test
        // would be used.
        resetSingletons();
        // what a test's own calls set, and a static the reader keeps, start again as in a new process
        com.tencent.mtt.browser.share.ShareHelper.setPaid(false);
        // Resets the server answers to the values every test starts from; a test that wants other
        // answers sets them after open returns.
        com.tencent.mtt.novelserver.NovelServer.setTestAnswers(0, 100);
        com.tencent.mtt.external.novel.shelf.ContentPageBase.sAutoPay = false;
        Screen s = new Screen();
        File server = StartBooks.placeServerBooks(RuntimeEnvironment.getApplication());
        System.out.println("novel server folder: " + server + ", local books: " + StartBooks.placeLocalTxt()
                + ", " + StartBooks.placePdf());
        s.start(open);
        return s;
    }

    private void start(String open) throws Exception {
        // the host's main activity is there whenever the plug-in runs
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (open.startsWith("qb://")) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), NovelActivityImpl.class);
            intent.setData(Uri.parse(open));
            activity = Robolectric.buildActivity(NovelActivityImpl.class, intent).setup().get();
        } else {
            NovelInterfaceImpl host = NovelInterfaceImpl.getInstance();
            // The check result is only printed; the file is opened whatever the check returns.
            System.out.println("checkLocalNovel(" + open + ") = " + host.checkLocalNovel(open));
            host.openLocalNovel(open);
            idle(500);
            // If the host started an activity, its intent is rebuilt as a MainActivity and driven;
            // otherwise the host activity stays in use.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            }
        }
        idle(1000);
    }

    /**
     * Robolectric gives each test a new application but keeps static fields: the plug-in's and the host's singletons
     * (and the contexts they hold) are dropped so that each test starts as a new process would.
     */
    static void resetSingletons() throws Exception {
        // Scans the compiled classes under novel.classes, which defaults to target/classes
        // relative to the working directory.
        java.nio.file.Path base = java.nio.file.Paths.get(System.getProperty("novel.classes", "target/classes"));
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(base)) {
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) files::iterator) {
                String name = base.relativize(p).toString();
                // Skips resources and classes outside com/tencent; the prefix check relies on '/'
                // separators in the relative path.
                if (!name.endsWith(".class") || !name.startsWith("com/tencent/")) {
                    continue;
                }
                // initialize is false, so loading a class only to read its fields does not run its
                // static initializer.
                Class<?> c = Class.forName(name.replace('/', '.').replace(".class", ""), false, Screen.class.getClassLoader());
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    Class<?> t = f.getType();
                    // Only static, non-final fields of a reference type are cleared, and only if
                    // the type is in com.tencent or is a Context. For example, a static Context
                    // field becomes null, while a static String or List keeps its value.
                    if (java.lang.reflect.Modifier.isStatic(mod) && !java.lang.reflect.Modifier.isFinal(mod) && !t.isPrimitive()
                            && (t.getName().startsWith("com.tencent.") || android.content.Context.class.isAssignableFrom(t))) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        }
    }

    /** Runs steps separated by ';' (see README, Start). */
    public Screen run(String steps) throws Exception {
        // Empty segments are skipped, so "click:A;;wait:500;" runs two steps.
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty()) {
                act(step.trim());
            }
        }
        return this;
    }

    /** The text of every visible view, one line each. */
    public String text() {
        // Depth-first, so lines come in view-tree order; the tests compare indexOf positions to
        // check the order of a list.
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // An invisible or gone view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    public void act(String step) throws Exception {
        System.out.println("> " + step);
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        if (verb.equals("click")) {
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // A showing dialog is searched first because it covers the activity; if the text is
            // not in it, the activity is searched.
            View v = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), arg) : null;
            v = v != null ? v : find(activity.getWindow().getDecorView(), arg);
            if (v == null) {
                System.out.println("  no view shows \"" + arg + "\"");
            } else {
                // Climbs to the nearest clickable ancestor, but stops at a direct child of an
                // AdapterView, because list rows take item clicks rather than click listeners.
                while (!v.isClickable() && v.getParent() instanceof View
                        && !(v.getParent() instanceof android.widget.AdapterView)) {
                    v = (View) v.getParent();
                }
                if (!v.isClickable() && v.getParent() instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    // A non-clickable list row gets its position from the list and is clicked
                    // through the list's item click.
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                } else {
                    v.performClick();
                }
            }
        } else if (verb.equals("tap")) {
            String[] xy = arg.split(",");
            // tap:300,400 gives x 300 and y 400 in window pixels; an argument without a comma
            // throws.
            tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
        } else if (verb.equals("back")) {
            activity.onBackPressed();
        } else if (verb.equals("key")) {
            int code = Integer.parseInt(arg);
            // Sends a down and then an up of the same code, as one key press.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        } else if (verb.equals("wait")) {
            idle(Long.parseLong(arg));
            // Returns before the common idle, so wait:500 idles exactly 500 ms and not 800.
            return;
        } else if (verb.equals("dump")) {
            dump();
        } else if (verb.equals("shot")) {
            // The default path is target/novel-start.png, and the counter is inserted before .png,
            // so the third shot writes target/novel-start-3.png.
            shot(System.getProperty("novel.png", "target/novel-start.png").replace(".png", "-" + (++shots) + ".png"));
        } else if (verb.equals("open")) {
            Intent intent = new Intent(activity, NovelActivityImpl.class).setData(Uri.parse(arg));
            // The previous activity is not finished; it simply stops being driven.
            activity = Robolectric.buildActivity(NovelActivityImpl.class, intent).setup().get();
        } else if (verb.equals("host")) {
            // Arguments are separated by '|', e.g. host:requestNovelShelfData|0.
            System.out.println("  = " + callHost(arg.split("\\|")));
        } else if (verb.equals("js")) {
            // Splits into at most three parts, so anything after the second '|' stays in the
            // callback.
            System.out.println("  web page got: " + callPageScript(arg.split("\\|", 3)));
        } else {
            System.out.println("  unknown step");
        }
        // Every other step idles 300 ms so that clicks and posted work take effect before the next
        // step.
        idle(300);
    }

    /** host:method|arg|arg... calls the host-facing method of NovelInterfaceImpl with string, int or boolean arguments. */
    public Object callHost(String[] parts) throws Exception {
        NovelInterfaceImpl host = NovelInterfaceImpl.getInstance();
        for (Method m : host.getClass().getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            // Uses the first public method that has that name and one parameter per given part;
            // "requestNovelShelfData|0" needs a one-parameter method.
            if (!m.getName().equals(parts[0]) || types.length != parts.length - 1) {
                continue;
            }
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String s = parts[i + 1];
                // Each part is converted to its parameter's type. For Bitmap, Rect, Context and
                // IX5WebView the part is ignored and a 480x800 object, the activity or a new web
                // view is passed instead; any other type gets null.
                if (types[i] == int.class) {
                    // A non-numeric part throws NumberFormatException out of the step.
                    args[i] = Integer.parseInt(s);
                } else if (types[i] == boolean.class) {
                    args[i] = Boolean.parseBoolean(s);
                } else if (types[i] == Bitmap.class) {
                    args[i] = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
                } else if (types[i] == android.graphics.Rect.class) {
                    args[i] = new android.graphics.Rect(0, 0, 480, 800);
                } else if (types[i] == android.content.Context.class) {
                    args[i] = activity;
                } else if (types[i] == String.class) {
                    args[i] = s;
                } else if (types[i] == com.tencent.smtt.export.internal.interfaces.IX5WebView.class) {
                    args[i] = web = new com.tencent.smtt.export.internal.interfaces.IX5WebView.WebViewImpl(activity);
                } else {
                    args[i] = null;
                }
            }
            Object result = m.invoke(host, args);
            idle(300);
            // After idling, a web view argument reports the URL it last loaded, and a Bitmap
            // argument is saved, overwriting target/novel-host.png on each call.
            for (Object a : args) {
                if (a instanceof android.webkit.WebView && shadowOf((android.webkit.WebView) a).getLastLoadedUrl() != null) {
                    System.out.println("  web page got: " + shadowOf((android.webkit.WebView) a).getLastLoadedUrl());
                }
                if (a instanceof Bitmap) {
                    try (FileOutputStream out = new FileOutputStream("target/novel-host.png")) {
                        ((Bitmap) a).compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    System.out.println("  picture drawn: target/novel-host.png");
                }
            }
            return result;
        }
        // Returned instead of thrown, so act prints it and the step list goes on.
        return "no such host method";
    }

    /** js:COMMAND|JSON|CALLBACK: the showing page's script calls ReqBrowser on the JS object registered on its web view. */
    public String callPageScript(String[] parts) throws Exception {
        // Takes the first visible web view in the tree and looks up its registered JS object by
        // NovelWebView.JS_NAME.
        android.webkit.WebView web = shownWebView(activity.getWindow().getDecorView());
        Object bridge = web == null ? null : shadowOf(web).getJavascriptInterface(com.tencent.mtt.external.novel.base.ui.NovelWebView.JS_NAME);
        if (bridge == null) {
            return "(no JS object on the showing page)";
        }
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals("ReqBrowser") && m.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
                // Missing JSON becomes null, and so does an empty callback: js:cmd|{}| passes cmd,
                // {} and null.
                m.invoke(bridge, parts[0], parts.length > 1 ? parts[1] : null, parts.length > 2 && !parts[2].isEmpty() ? parts[2] : null);
            }
        }
        idle(300);
        // Reports what the script call made the page load, or null if nothing was loaded.
        return shadowOf(web).getLastLoadedUrl();
    }

    private static android.webkit.WebView shownWebView(View v) {
        // A visible WebView is returned without looking inside it, and an invisible view of any
        // kind ends that branch with null.
        if (v.getVisibility() != View.VISIBLE || v instanceof android.webkit.WebView) {
            return v.getVisibility() == View.VISIBLE ? (android.webkit.WebView) v : null;
        }
        // The instanceof check in the loop condition makes plain views fall through to null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            android.webkit.WebView w = shownWebView(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    private void tap(float x, float y) {
        View root = activity.getWindow().getDecorView();
        long t = android.os.SystemClock.uptimeMillis();
        // Down and up share the down time t; the up's event time is 50 ms later, which makes a
        // short tap.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The view that shows exactly text, else the first that shows text within a longer one. */
    public static View find(View v, String text) {
        // Makes two full passes, so an exact match anywhere beats a partial one earlier in the
        // tree: "编辑" is found on its own label before any longer text that contains it.
        View exact = find(v, text, true);
        return exact != null ? exact : find(v, text, false);
    }

    private static View find(View v, String text, boolean exact) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Both the text and the content description count, so views labelled only by a description
        // can be found.
        CharSequence[] shown = {v instanceof TextView ? ((TextView) v).getText() : null, v.getContentDescription()};
        for (CharSequence cs : shown) {
            // A parent is checked before its children, so a matching container is returned rather
            // than its child.
            if (cs != null && (exact ? cs.toString().equals(text) : cs.toString().contains(text))) {
                return v;
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text, exact);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Runs the main looper ms of simulated time, giving background threads (database, executors) real time too. */
    public static void idle(long ms) {
        // Runs the tasks that are already due before time moves.
        ShadowLooper.idleMainLooper();
        // Advances in 100 ms steps with a 20 ms real sleep in each: idle(500) runs five steps,
        // idle(250) runs three, rounding up to 300 ms, and idle(0) runs none.
        for (long t = 0; t < ms; t += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                // The real sleep lets database and executor threads post their results.
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
        // Picks up tasks posted during the last sleep.
        ShadowLooper.idleMainLooper();
    }

    public void dump() {
        // Prints the activity's views, then the views of a showing dialog, the last spoken text
        // and the host web view's last URL.
        System.out.println("=== screen of " + activity.getClass().getSimpleName());
        dump(activity.getWindow().getDecorView(), 0);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog over it");
            dump(dialog.getWindow().getDecorView(), 0);
        }
        android.speech.tts.TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && shadowOf(tts).getLastSpokenText() != null) {
            System.out.println("=== spoken: " + shadowOf(tts).getLastSpokenText());
        }
        if (web != null && shadowOf(web).getLastLoadedUrl() != null) {
            System.out.println("=== web page got: " + shadowOf(web).getLastLoadedUrl());
        }
    }

    private static void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        // Only views with text, clickable views and checkables get a line, but the children of
        // every view are still visited one level deeper.
        if (!text.isEmpty() || v.isClickable() || v instanceof android.widget.Checkable) {
            // Indentation is capped at 20 levels, and newlines in text are replaced so that each
            // view stays on one line.
            System.out.println("  ".repeat(Math.min(depth, 20)) + v.getClass().getSimpleName()
                    + (v.isClickable() ? " [click]" : "") + (text.isEmpty() ? "" : " \"" + text.replace('\n', ' ') + "\"")
                    + (v instanceof android.widget.Checkable ? (((android.widget.Checkable) v).isChecked() ? " [on]" : " [off]") : ""));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), depth + 1);
            }
        }
    }

    public void shot(String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The window's own size (robolectric.properties), so that the picture shows the layout the steps acted on.
        int w = root.getWidth() > 0 ? root.getWidth() : 720, h = root.getHeight() > 0 ? root.getHeight() : 1280;
        // A window that is not yet laid out is measured and laid out at the fallback 720x1280
        // before drawing.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // Overwrites any file already at path.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: " + new File(path).getAbsolutePath());
    }
}
