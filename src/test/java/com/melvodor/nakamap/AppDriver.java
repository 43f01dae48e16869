package com.melvodor.nakamap;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.melvodor.nakamap.activity.setting.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as Android and a user would, for StartApp and the tests of the jobs: opens the
 * launcher with storage permission granted, starts every activity the app starts, and runs the
 * steps tap/type/form/back on the screen on top.
 */
public class AppDriver {
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> mStopped = new ArrayList<>();
    private int mShot;

    public void step(String line) throws Exception {
        String[] word = line.split("\\s+", 2);
        String rest = word.length > 1 ? word[1] : "";
        Activity top = top();
        View root = top.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) root = dialog.getWindow().getDecorView();
        switch (word[0]) {
            case "tap":
                View view = find(root, rest);
                // the nearest tappable view around it, or the list row it is in
                while (view != null && !view.isClickable() && !(view.getParent() instanceof AdapterView)) {
                    view = view.getParent() instanceof View ? (View) view.getParent() : null;
                }
                if (view == null) throw new AssertionError("nothing to tap shows \"" + rest + "\"");
                if (view.isClickable()) {
                    view.performClick();
                } else {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                }
                break;
            case "type":
                String[] field = rest.split("\\s+", 2);
                View edit = find(root, field[0]);
                if (!(edit instanceof EditText)) throw new AssertionError("no text field " + field[0]);
                ((EditText) edit).setText(field.length > 1 ? field[1] : "");
                break;
            case "form":
                submit(top, rest);
                break;
            case "back":
                if (root != top.getWindow().getDecorView()) dialog.dismiss(); else top.onBackPressed();
                break;
            default:
                throw new AssertionError("unknown step: " + line);
        }
    }

    /** The web page on screen posts its form as a browser would; a redirect out of http goes to the page's WebViewClient. */
    private void submit(Activity top, String fields) throws Exception {
        WebView web = (WebView) all(top.getWindow().getDecorView()).stream().filter(v -> v instanceof WebView).findFirst()
                .orElseThrow(() -> new AssertionError("no web page on screen"));
        StringBuilder body = new StringBuilder();
        for (String pair : fields.split("\\s+")) {
            String[] kv = pair.split("=", 2);
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(kv[0], "UTF-8")).append('=')
                    .append(URLEncoder.encode(kv.length > 1 ? kv[1] : "", "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        String location = c.getHeaderField("Location");
        if (location == null) {
            System.out.println("page: " + new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(),
                    StandardCharsets.UTF_8).replaceAll("<[^>]*>", " ").trim());
        } else if (location.startsWith("http") || !shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location)) {
            web.loadUrl(location);
        }
    }

    /** Points the app at the stub server (server setting 3) and opens the launcher as a user does. */
    public AppDriver start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.setServerSetting(3);
        com.melvodor.nakamap.application.AppInitializeManager.initHttpEndpoint(app, false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage: mounted, 1 GB free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 18, 1 << 18, 1 << 18);
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, "com.melvodor.nakamap.Nakamap"));
        settle();
        return this;
    }

    /** Runs each step in turn, letting the app settle after each. */
    public AppDriver steps(String... lines) throws Exception {
        for (String line : lines) {
            step(line);
            settle();
        }
        return this;
    }

    /** Signs a new user up with mail (NAME@example.com, password "secret"), names them, and lands on the root tabs. */
    public AppDriver signUp(String name) throws Exception {
        return steps("tap Sign up with mail", "form mail=" + name.toLowerCase() + "@example.com password=secret",
                "type lobi_signup_profile_name " + name, "tap Done");
    }

    /** The user leaves the app: every screen is closed (the process and its data stay). */
    public void close() {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = mStack.get(i);
            if (!mStopped.remove(c)) c.pause().stop();
            c.destroy();
        }
        mStack.clear();
    }

    /** The visible texts of the screen on top (and of its dialog). */
    public String texts() {
        StringBuilder out = new StringBuilder();
        View root = top().getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (View r : dialog != null && dialog.isShowing() ? new View[]{root, dialog.getWindow().getDecorView()} : new View[]{root}) {
            for (View v : all(r)) {
                CharSequence text = v.isShown() && v instanceof TextView ? ((TextView) v).getText() : null;
                if (text != null && text.length() > 0) out.append(text).append('\n');
            }
        }
        return out.toString();
    }

    private void launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        ActivityController<? extends Activity> below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        if (below != null) below.pause();
        mStack.add(controller);
        controller.create();
        if (controller.get().isFinishing()) {
            mStopped.add(controller); // as on a phone, a screen that finishes in onCreate is neither started nor resumed
        } else {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        if (below != null) {
            below.stop();
            mStopped.add(below);
        }
    }

    /** Runs the main thread, the app's own threads and the server until no new screen comes for two seconds (the splash waits a second on its own thread before the login screen). */
    public void settle() throws Exception {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 2000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the clock runs: frames and delayed posts come
            List<Intent> started = new ArrayList<>(); // Robolectric hands the newest first; they start in the app's order
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) started.add(0, i);
            boolean topGone = false;
            for (ActivityController<? extends Activity> c : new ArrayList<>(mStack)) {
                if (c.get().isFinishing()) {
                    topGone |= c == mStack.get(mStack.size() - 1);
                    if (mStack.indexOf(c) > 0) result(c.get(), mStack.get(mStack.indexOf(c) - 1).get());
                    if (!mStopped.remove(c)) c.pause().stop();
                    c.destroy();
                    mStack.remove(c);
                    quietSince = System.currentTimeMillis();
                }
            }
            if (topGone && !mStack.isEmpty() && mStopped.remove(mStack.get(mStack.size() - 1))) {
                mStack.get(mStack.size() - 1).restart().resume();
            }
            for (Intent next : started) {
                if (next.getComponent() != null // another app's screen (the system's consent) stays out
                        && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    launch(next);
                    quietSince = System.currentTimeMillis();
                }
            }
            Thread.sleep(20);
        }
    }

    /** Hands a finished screen's result to the one below, when that one started it for a result. */
    private static void result(Activity done, Activity below) {
        try {
            shadowOf(below).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        } catch (RuntimeException notForResult) {
            // started with startActivity: no result goes back
        }
    }

    public Activity top() {
        if (mStack.isEmpty()) throw new AssertionError("the app has no screen left");
        return mStack.get(mStack.size() - 1).get();
    }

    public void show(String after) {
        if (mStack.isEmpty()) {
            System.out.println("== after \"" + after + "\": no screen (the app finished)");
            return;
        }
        Activity top = top();
        View root = top.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("== after \"" + after + "\": " + top.getClass().getName());
        print(root);
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            print(dialog.getWindow().getDecorView());
        }
        try {
            File png = new File("target/start/" + String.format("%02d", mShot++) + "-" + top.getClass().getSimpleName() + ".png");
            png.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + png);
        } catch (RuntimeException | java.io.IOException e) {
            System.out.println("  no picture: " + e);
        }
    }

    /** The server's answer to another phone: the form goes in the body, or in the query of a GET. */
    public static String http(String method, String url, String form) throws Exception {
        boolean get = method.equals("GET");
        HttpURLConnection c = (HttpURLConnection) new URL(url + (get ? "?" + form : "")).openConnection();
        c.setRequestMethod(method);
        if (!get) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The form of a token's user; params are name, value pairs. */
    public static String form(String token, String... params) throws Exception {
        StringBuilder form = new StringBuilder("token=" + token);
        for (int i = 0; i < params.length; i += 2) {
            form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        return form.toString();
    }

    private static void print(View root) {
        for (View v : all(root)) {
            if (!v.isShown()) continue;
            CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
            if (v instanceof EditText && (text == null || text.length() == 0)) text = "[" + ((EditText) v).getHint() + "]";
            if (text != null && text.length() > 0) System.out.println("  " + text);
        }
    }

    /** The shown view whose text, hint, content description or id name is the given one. */
    private static View find(View root, String name) {
        for (View v : all(root)) {
            if (!v.isShown()) continue;
            String id = v.getId() == View.NO_ID || v.getId() >>> 24 == 0 ? "" : v.getResources().getResourceEntryName(v.getId()); // ids made in code have no name
            if (name.equals(id) || name.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) return v;
            if (v instanceof TextView && (name.contentEquals(((TextView) v).getText())
                    || name.contentEquals(((TextView) v).getHint() == null ? "" : ((TextView) v).getHint()))) return v;
        }
        return null;
    }

    private static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int j = 0; j < group.getChildCount(); j++) views.add(group.getChildAt(j));
            }
        }
        return views;
    }
}
