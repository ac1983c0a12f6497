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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: opens the plug-in under Robolectric at a qb://ext/novel URL (NovelActivityImpl) or, for a local book
 * file path, through the host MainActivity (checkLocalNovel / openLocalNovel); then runs the actions given in
 * -Dnovel.do, prints the text on screen and writes a PNG screenshot. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NovelStart {
    private Activity activity;
    private int shots;

    @Test
    public void start() throws Exception {
        String open = System.getProperty("novel.open", "qb://ext/novel/shelf");
        File server = StartBooks.placeServerBooks(RuntimeEnvironment.getApplication());
        System.out.println("novel server folder: " + server + ", local books: " + StartBooks.placeLocalTxt()
                + ", " + StartBooks.placePdf());
        if (open.startsWith("qb://")) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), NovelActivityImpl.class);
            intent.setData(Uri.parse(open));
            activity = Robolectric.buildActivity(NovelActivityImpl.class, intent).setup().get();
        } else {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            NovelInterfaceImpl host = NovelInterfaceImpl.getInstance();
            System.out.println("checkLocalNovel(" + open + ") = " + host.checkLocalNovel(open));
            host.openLocalNovel(open);
            idle(500);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            }
        }
        idle(1000);
        for (String step : System.getProperty("novel.do", "").split(";")) {
            if (!step.trim().isEmpty()) {
                act(step.trim());
            }
        }
        dump();
        shot(System.getProperty("novel.png", "target/novel-start.png"));
    }

    private void act(String step) throws Exception {
        System.out.println("> " + step);
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        if (verb.equals("click")) {
            View v = find(activity.getWindow().getDecorView(), arg);
            if (v == null) {
                System.out.println("  no view shows \"" + arg + "\"");
            } else {
                while (!v.isClickable() && v.getParent() instanceof View) {
                    v = (View) v.getParent();
                }
                v.performClick();
            }
        } else if (verb.equals("tap")) {
            String[] xy = arg.split(",");
            tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
        } else if (verb.equals("back")) {
            activity.onBackPressed();
        } else if (verb.equals("key")) {
            int code = Integer.parseInt(arg);
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        } else if (verb.equals("wait")) {
            idle(Long.parseLong(arg));
            return;
        } else if (verb.equals("dump")) {
            dump();
        } else if (verb.equals("shot")) {
            shot("target/novel-start-" + (++shots) + ".png");
        } else if (verb.equals("open")) {
            Intent intent = new Intent(activity, NovelActivityImpl.class).setData(Uri.parse(arg));
            activity = Robolectric.buildActivity(NovelActivityImpl.class, intent).setup().get();
        } else if (verb.equals("host")) {
            System.out.println("  = " + callHost(arg.split("\\|")));
        } else {
            System.out.println("  unknown step");
        }
        idle(300);
    }

    /** host:method|arg|arg... calls the host-facing method of NovelInterfaceImpl with string, int or boolean arguments. */
    private Object callHost(String[] parts) throws Exception {
        NovelInterfaceImpl host = NovelInterfaceImpl.getInstance();
        for (Method m : host.getClass().getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(parts[0]) || types.length != parts.length - 1) {
                continue;
            }
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String s = parts[i + 1];
                if (types[i] == int.class) {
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
                } else {
                    args[i] = null;
                }
            }
            return m.invoke(host, args);
        }
        return "no such host method";
    }

    private void tap(float x, float y) {
        View root = activity.getWindow().getDecorView();
        long t = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return v;
        }
        if (v.getContentDescription() != null && v.getContentDescription().toString().contains(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper();
        for (long t = 0; t < ms; t += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException ignored) {
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private void dump() {
        System.out.println("=== screen of " + activity.getClass().getSimpleName());
        dump(activity.getWindow().getDecorView(), 0);
        android.speech.tts.TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && shadowOf(tts).getLastSpokenText() != null) {
            System.out.println("=== spoken: " + shadowOf(tts).getLastSpokenText());
        }
    }

    private static void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        if (!text.isEmpty() || v.isClickable()) {
            System.out.println("  ".repeat(Math.min(depth, 20)) + v.getClass().getSimpleName()
                    + (v.isClickable() ? " [click]" : "") + (text.isEmpty() ? "" : " \"" + text.replace('\n', ' ') + "\""));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), depth + 1);
            }
        }
    }

    private void shot(String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = 720, h = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: " + new File(path).getAbsolutePath());
    }
}
