/*
 * Acts as a phone and its user for the app on Robolectric. It keeps its own single activity stack
 * with lifecycle flags, settles the main looper and AsyncTask's pool after each step, and prints
 * and saves the screen. It copies Android's activity manager, push delivery, connectivity and
 * input only in part.
 */
package com.lanmetra.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.DisplayMetrics;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.view.menu.SubMenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.lanmetra.thechurchapp.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the phone and its user on the Robolectric host: starts the API server stand-in with a
 * content folder, launches SplashActivity from the launcher intent (or ACTION_VIEW with -Duri),
 * starts every activity the app starts in turn, runs the main looper and waits for the app's
 * background work until the screen is settled, then plays the steps of -Dsteps (separated by ';'):
 *
 * <pre>
 *   launch[:&lt;uri&gt;]       start the app here (default: before the first step), from the launcher or a link
 *   server:&lt;switch&gt;=&lt;json&gt;  set a switch of the server stand-in (POST /_stub/&lt;switch&gt;), e.g. auth, rule, down
 *   tap:&lt;text&gt;          click the view showing the text (exact, else contained; "#name" = view id)
 *   longpress:&lt;text&gt;    long click it
 *   back                 the back key
 *   menu:&lt;title&gt;        pick an options/overflow menu item by title (a submenu it opens is searched first next time)
 *   link:&lt;uri&gt;          open a link, as from another app
 *   push:k=v,k=v         deliver a push message with these data extras (a value may hold JSON)
 *   notification[:text]  tap the newest notification (or the one showing the text)
 *   type:&lt;text&gt;         type into the focused (else first) text field and press its IME action
 *   network:off|on       phone connectivity (and the server unreachable) off or on
 *   receiver:&lt;name&gt;      a Cast receiver (video and audio) appears on the network (Cast stand-in)
 *   wait:&lt;ms&gt;           let that much app time pass (delayed work runs), and settle
 *   screenshot:&lt;file&gt;   save the screen as PNG
 * </pre>
 *
 * -Dtimezone=America/Detroit sets the phone's time zone, -Dqualifiers=... its screen (e.g. a tablet:
 * "w800dp-h1280dp-xlarge-xhdpi"; the default is a phone, w360dp-h640dp-xhdpi).
 * After the launch and each step it prints the activity, the texts on screen, dialogs, toasts and
 * notifications, the requests the server got, and saves target/screens/NN.png. Run:
 * mvn -q test -Dtest=DeviceDriver -Dsurefire.failIfNoSpecifiedTests=false -Dcontent=DIR -Duri=URI -Dsteps="..."
 */
@RunWith(DeviceDriver.Runs.class)
public class DeviceDriver {
    /** Runs {@link Run}: JUnit takes a test class with one constructor only, the driver has two. */
    public static class Runs extends org.junit.runner.Runner {
        private final org.junit.runner.Runner run;

        public Runs(Class<?> testClass) throws Exception {
            run = new org.robolectric.RobolectricTestRunner(Run.class);
        }

        @Override
        public org.junit.runner.Description getDescription() {
            return run.getDescription();
        }

        @Override
        public void run(org.junit.runner.notification.RunNotifier notifier) {
            run.run(notifier);
        }
    }

    /** The run of -Dsteps. */
    @RunWith(org.robolectric.RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowXml.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            new DeviceDriver().run();
        }
    }

    // a bound only: the first start in a JVM alone can take 20 s (classes are instrumented)
    private static final long SETTLE_MAX_MS = 120000;
    private static final int QUIET_ROUNDS = 6;

    /** One activity of the task, with how far its lifecycle has gone. */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        boolean started;
        boolean resumed;
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller) {
            this.controller = controller;
            this.activity = controller.get();
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    private final List<String> failures = new ArrayList<>();
    private final List<Intent> outside = new ArrayList<>();
    private StubServer server;
    private Application app;
    private int stepNo;
    private int toastCount;
    private int requestsSeen;

    public void run() throws Exception {
        String content = System.getProperty("content", "stubs/server/content");
        String uri = System.getProperty("uri", "");
        String steps = System.getProperty("steps", "");
        app = RuntimeEnvironment.getApplication();
        if (System.getProperty("qualifiers") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        if (System.getProperty("timezone") != null) {
            java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(System.getProperty("timezone")));
        }
        File screens = new File("target/screens");
        screens.mkdirs();
        for (File old : screens.listFiles((dir, name) -> name.matches("\\d+\\.png"))) {
            old.delete();
        }

        server = StubServer.start(content);
        try {
            // without a "launch" step the app starts first; steps before one run before it
            // (e.g. server switches)
            if (!hasLaunchStep(steps)) {
                launch(uri);
            }
            play(steps, uri);
        } finally {
            server.stop();
        }
        if (!failures.isEmpty()) {
            throw new AssertionError("driver steps failed:\n  " + String.join("\n  ", failures));
        }
    }

    public DeviceDriver() {
    }

    /** For tests: a phone on the running server stand-in; drive it with {@link #steps}. */
    public DeviceDriver(StubServer server) {
        this.server = server;
        this.app = RuntimeEnvironment.getApplication();
    }

    /** Plays the steps ("launch[:uri]" among them) and fails on the first step that fails. */
    public DeviceDriver steps(String steps) {
        play(steps, "");
        if (!failures.isEmpty()) {
            throw new AssertionError("driver steps failed:\n  " + String.join("\n  ", failures));
        }
        return this;
    }

    /** The activity on top, null when the app is closed. */
    public Activity activity() {
        return top() != null ? top().activity : null;
    }

    /** The intents the app started for other apps (browser, dialer, ...), oldest first. */
    public List<Intent> outside() {
        return outside;
    }

    /** The texts on screen, a showing dialog's first. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) {
            List<View> views = new ArrayList<>();
            collect(root, views);
            for (View v : views) {
                if (label(v) != null) texts.add(label(v));
            }
        }
        return texts;
    }

    private void play(String steps, String uri) {
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            stepNo++;
            final String s = step;
            if (s.equals("launch") || s.startsWith("launch:")) {
                launch(s.equals("launch") ? uri : s.substring("launch:".length()).trim());
                continue;
            }
            String shot = null;
            if (s.startsWith("screenshot:")) {
                shot = s.substring("screenshot:".length()).trim();
            }
            if (guard(s, () -> step(s))) {
                guard(s, this::settle);
            }
            report(s, shot);
        }
    }

    private static boolean hasLaunchStep(String steps) {
        for (String step : steps.split(";")) {
            String s = step.trim();
            if (s.equals("launch") || s.startsWith("launch:")) return true;
        }
        return false;
    }

    /** SplashActivity from the launcher intent, or ACTION_VIEW with the URI, as the phone starts it. */
    private void launch(String uri) {
        Intent launch;
        if (uri.isEmpty()) {
            launch = new Intent(Intent.ACTION_MAIN);
            launch.addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            launch = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        launch.setComponent(new ComponentName(app, SplashActivity.class));
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String first = uri.isEmpty() ? "launch" : "launch " + uri;
        if (guard(first, () -> start(launch))) {
            guard(first, this::settle);
        }
        report(first, null);
    }

    private interface Action {
        void run() throws Exception;
    }

    /** Runs one action; a failure or an app crash is printed and recorded, and the run goes on. */
    private boolean guard(String step, Action action) {
        try {
            action.run();
            return true;
        } catch (Throwable t) {
            failures.add(step + ": " + t);
            System.out.println("!! " + step + ": " + t);
            t.printStackTrace(System.out);
            return false;
        }
    }

    private void step(String step) throws Exception {
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon).trim();
        String arg = colon < 0 ? "" : step.substring(colon + 1).trim();
        switch (verb) {
            case "server": {
                // server:<switch>=<json>, e.g. server:auth={"path":...}; posted to /_stub/<switch>
                int eq = arg.indexOf('=');
                server.control(eq < 0 ? arg : arg.substring(0, eq), eq < 0 ? "" : arg.substring(eq + 1));
                break;
            }
            case "tap":
                tap(arg, false);
                break;
            case "longpress":
                tap(arg, true);
                break;
            case "back":
                back();
                break;
            case "menu":
                menu(arg);
                break;
            case "link": {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(arg));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startIntent(intent);
                break;
            }
            case "push":
                push(arg);
                break;
            case "notification":
                notification(arg);
                break;
            case "type":
                type(arg);
                break;
            case "network":
                network(!arg.equals("off"));
                break;
            case "receiver":
                CastContext.getSharedInstance(app).addDevice(new CastDevice(arg, arg, CastDevice.CAPABILITY_VIDEO_OUT | CastDevice.CAPABILITY_AUDIO_OUT));
                break;
            case "wait": {
                long ms = Long.parseLong(arg);
                // App time here is Robolectric's main-looper clock, moved forward by ms so that
                // delayed work falls due; no wall-clock time passes, unlike on a phone.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
                break;
            }
            case "screenshot":
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    // ---- activities ------------------------------------------------------------------------

    private Entry top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** An intent the app (or the phone) started: an activity of the app, or another app. */
    private void startIntent(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri != null && ri.activityInfo != null && app.getPackageName().equals(ri.activityInfo.packageName)) {
                intent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
            }
        }
        // An intent meant for another app is only printed and stored in outside; on a phone, the
        // activity it resolves to in that app would start.
        if (intent.getComponent() == null || !isAppClass(intent.getComponent().getClassName())) {
            System.out.println("   -> outside the app: " + describe(intent));
            outside.add(intent);
            return;
        }
        start(intent);
    }

    private boolean isAppClass(String name) {
        try {
            return Activity.class.isAssignableFrom(Class.forName(name));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        int flags = intent.getFlags();
        int launchMode = ActivityInfo.LAUNCH_MULTIPLE;
        try {
            launchMode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        System.out.println("   -> start " + describe(intent));

        Entry previous = top();
        if (previous != null && previous.resumed) {
            previous.controller.pause();
            previous.resumed = false;
        }

        // Every entry of the one stack is finished here. On Android, CLEAR_TASK with NEW_TASK
        // clears only the task the activity goes into, so activities in other tasks stay alive.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            for (Entry e : stack) {
                e.activity.finish();
            }
        }

        // an existing instance: CLEAR_TOP finishes what is above it; singleTop/singleTask (or
        // SINGLE_TOP) hands it the intent, else it is finished and started again
        Entry existing = null;
        for (Entry e : stack) {
            if (e.activity.getClass() == cls && !e.activity.isFinishing()) existing = e;
        }
        boolean reuseTop = previous != null && previous == existing && !previous.activity.isFinishing()
                && (launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        // singleTask and singleInstance both just clear the top of this one stack. On Android, a
        // singleInstance activity sits alone in its own task, so what it starts goes to another
        // task and nothing above it is finished.
        boolean clearTop = existing != null
                && ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                        || launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE);
        if (clearTop || reuseTop) {
            for (int i = stack.indexOf(existing) + 1; i < stack.size(); i++) {
                stack.get(i).activity.finish();
            }
            boolean deliver = reuseTop || launchMode != ActivityInfo.LAUNCH_MULTIPLE
                    || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
            if (deliver) {
                reapFinished();
                existing.controller.newIntent(intent);
                resumeTop();
                return;
            }
            existing.activity.finish();
        }

        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        Entry entry = new Entry(controller);
        stack.add(entry);
        controller.create();
        if (!entry.activity.isFinishing()) {
            controller.start().postCreate(null).resume().visible();
            entry.started = true;
            entry.resumed = true;
            entry.stopped = false;
        }
        // the one below is no longer seen; NO_HISTORY ones leave the task
        if (previous != null && !previous.activity.isFinishing()) {
            if ((previous.activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) {
                previous.activity.finish();
            } else if (!previous.stopped) {
                previous.controller.stop();
                previous.stopped = true;
            }
        }
        reapFinished();
    }

    /** Drops finished activities (ending their lifecycle) and resumes the top one. */
    private boolean reapFinished() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (!e.activity.isFinishing() && !e.activity.isDestroyed()) continue;
            stack.remove(i);
            changed = true;
            if (!e.activity.isDestroyed()) {
                if (e.resumed) e.controller.pause();
                if (e.started && !e.stopped) e.controller.stop();
                e.controller.destroy();
            }
            System.out.println("   <- finished " + e.activity.getClass().getName());
        }
        if (changed) resumeTop();
        return changed;
    }

    private void resumeTop() {
        Entry t = top();
        if (t == null || t.resumed) return;
        if (t.stopped) {
            t.controller.restart();
            t.stopped = false;
        }
        t.controller.resume().topActivityResumed(true);
        t.resumed = true;
    }

    /** Starts what the app asked for since the last look; true if anything happened. */
    private boolean processStarted() throws Exception {
        boolean any = false;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            any = true;
            startIntent(next);
        }
        return any;
    }

    /**
     * Runs the main looper and waits for the app's threads until nothing new happens for a while:
     * no task due on the main looper, no background task running, no activity started or
     * finished, no new request at the server.
     */
    private void settle() throws Exception {
        long end = System.currentTimeMillis() + SETTLE_MAX_MS;
        int quiet = 0;
        int lastCount = -1;
        while (System.currentTimeMillis() < end && quiet < QUIET_ROUNDS) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = processStarted();
            changed |= reapFinished();
            int count = server.requestCount();
            // the app's background work (HTTP, parsing, images) runs on AsyncTask's pool
            java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            quiet = (!changed && idle && count == lastCount) ? quiet + 1 : 0;
            lastCount = count;
            Thread.sleep(100);
        }
    }

    private void back() {
        openSubMenu = null;
        Dialog dialog = topDialog();
        if (dialog != null) {
            // With a dialog showing, the back step calls its onBackPressed directly; the key
            // events a phone dispatches (onKeyDown, onKeyUp, key listeners) never happen.
            dialog.onBackPressed();
            return;
        }
        Entry t = top();
        if (t == null) throw new IllegalStateException("no activity");
        t.activity.onBackPressed();
    }

    // ---- views -----------------------------------------------------------------------------

    private Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** The windows a user sees, top first: a showing dialog, then the activity. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog d = topDialog();
        if (d != null && d.getWindow() != null) roots.add(d.getWindow().getDecorView());
        Entry t = top();
        if (t != null && t.activity.getWindow() != null) roots.add(t.activity.getWindow().getDecorView());
        return roots;
    }

    private static void collect(View v, List<View> out) {
        if (!v.isShown()) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    private static String label(View v) {
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) return t.toString();
            if (v instanceof EditText && ((EditText) v).getHint() != null) return ((EditText) v).getHint().toString();
        }
        CharSequence d = v.getContentDescription();
        return d != null && d.length() > 0 ? d.toString() : null;
    }

    private View find(String text) {
        for (View root : roots()) {
            List<View> views = new ArrayList<>();
            collect(root, views);
            if (text.startsWith("#")) {
                String name = text.substring(1);
                for (View v : views) {
                    if (v.getId() > 0) {
                        try {
                            if (name.equals(v.getResources().getResourceEntryName(v.getId()))) return v;
                        } catch (Exception ignored) {
                        }
                    }
                }
                continue;
            }
            for (View v : views) {
                String l = label(v);
                if (l != null && l.trim().equalsIgnoreCase(text)) return v;
            }
            for (View v : views) {
                String l = label(v);
                if (l != null && l.toLowerCase().contains(text.toLowerCase())) return v;
            }
        }
        return null;
    }

    /** The view showing the text; lists are scrolled through until it shows. */
    private View findScrolling(String text) {
        View v = find(text);
        if (v != null) return v;
        for (View root : roots()) {
            List<View> views = new ArrayList<>();
            collect(root, views);
            for (View list : views) {
                if (!(list instanceof AbsListView)) continue;
                AbsListView lv = (AbsListView) list;
                for (int i = 0; v == null && i < lv.getCount(); i++) {
                    lv.setSelection(i);
                    lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
                    lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
                    v = find(text);
                }
                if (v != null) return v;
            }
        }
        return null;
    }

    private void tap(String text, boolean longPress) throws Exception {
        View v = findScrolling(text);
        if (v == null) {
            if (!longPress && top() != null && findMenuItem(text) != null) {
                menu(text);
                return;
            }
            throw new IllegalStateException("no view showing \"" + text + "\"");
        }
        for (View cur = v; cur != null; ) {
            if (!longPress && cur.isClickable() && cur.hasOnClickListeners()) {
                cur.performClick();
                return;
            }
            if (longPress && cur.isLongClickable() && !(cur instanceof AdapterView)) {
                if (cur.performLongClick()) return;
            }
            ViewParent p = cur.getParent();
            if (p instanceof AdapterView) {
                AdapterView<?> av = (AdapterView<?>) p;
                int pos = av.getPositionForView(cur);
                if (pos != AdapterView.INVALID_POSITION) {
                    long id = av.getItemIdAtPosition(pos);
                    if (!longPress) {
                        // as a touch: a list clicks no row that holds a focusable view
                        if (!cur.hasExplicitFocusable()) av.performItemClick(cur, pos, id);
                    } else if (av.getOnItemLongClickListener() != null) {
                        av.getOnItemLongClickListener().onItemLongClick(av, cur, pos, id);
                    } else if (av instanceof AbsListView) {
                        Method m = AbsListView.class.getDeclaredMethod("performLongPress", View.class, int.class, long.class);
                        m.setAccessible(true);
                        m.invoke(av, cur, pos, id);
                    }
                    return;
                }
            }
            cur = p instanceof View ? (View) p : null;
        }
        if (longPress) v.performLongClick();
        else v.performClick();
    }

    private void type(String text) {
        EditText field = null;
        for (View root : roots()) {
            List<View> views = new ArrayList<>();
            collect(root, views);
            for (View v : views) {
                if (v instanceof EditText && (field == null || v.isFocused())) {
                    if (field == null || v.isFocused()) field = (EditText) v;
                    if (v.isFocused()) break;
                }
            }
            if (field != null) break;
        }
        if (field == null) throw new IllegalStateException("no text field");
        field.requestFocus();
        field.setText(text);
        int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        // The whole text is set at once and then the editor action fires; no key events or
        // per-character input reach the field as they would from a keyboard.
        field.onEditorAction(action != EditorInfo.IME_ACTION_UNSPECIFIED ? action : EditorInfo.IME_ACTION_DONE);
    }

    // ---- menus -----------------------------------------------------------------------------

    /** The submenu the last menu: step opened, until the next one. */
    private Menu openSubMenu;
    /** The menu the last item was found in. */
    private Menu foundIn;

    private List<Menu> menus() {
        Entry t = top();
        List<Menu> menus = new ArrayList<>();
        if (t == null) return menus;
        t.activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        List<View> views = new ArrayList<>();
        collect(t.activity.getWindow().getDecorView(), views);
        for (View v : views) {
            if (v instanceof android.support.v7.widget.Toolbar) menus.add(((android.support.v7.widget.Toolbar) v).getMenu());
            else if (v instanceof android.widget.Toolbar) menus.add(((android.widget.Toolbar) v).getMenu());
        }
        Menu options = shadowOf(t.activity).getOptionsMenu();
        if (options != null) menus.add(options);
        return menus;
    }

    private static MenuItem findIn(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            if (item.getTitle() != null && item.getTitle().toString().trim().equalsIgnoreCase(title)) return item;
            if (item.hasSubMenu()) {
                MenuItem sub = findIn(item.getSubMenu(), title);
                if (sub != null) return sub;
            }
        }
        return null;
    }

    private MenuItem findMenuItem(String title) {
        if (openSubMenu != null) {
            MenuItem item = findIn(openSubMenu, title);
            if (item != null) return item;
        }
        for (Menu m : menus()) {
            MenuItem item = findIn(m, title);
            foundIn = m;
            if (item != null) return item;
        }
        return null;
    }

    private void menu(String title) throws Exception {
        MenuItem item = findMenuItem(title);
        if (item == null) {
            List<String> titles = new ArrayList<>();
            for (Menu m : menus()) {
                for (int i = 0; i < m.size(); i++) {
                    if (m.getItem(i).isVisible()) titles.add(String.valueOf(m.getItem(i).getTitle()));
                }
            }
            throw new IllegalStateException("no menu item \"" + title + "\"; menu: " + titles);
        }
        if (!item.isEnabled()) throw new IllegalStateException("menu item \"" + title + "\" is disabled");
        // a tap on an item: its click listener, else the window callback, else its intent
        boolean handled = false;
        try {
            Method invoke = item.getClass().getMethod("invoke");
            handled = (Boolean) invoke.invoke(item);
        } catch (NoSuchMethodException ignored) {
        }
        if (!handled) top().activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        openSubMenu = null;
        // an item whose action provider has a submenu (e.g. share targets) opens it, as the
        // phone's menu does (MenuBuilder.performItemAction); the next menu: step picks from it
        if (item instanceof MenuItemImpl && ((MenuItemImpl) item).getSupportActionProvider() != null
                && ((MenuItemImpl) item).getSupportActionProvider().hasSubMenu()) {
            MenuItemImpl impl = (MenuItemImpl) item;
            if (!impl.hasSubMenu()) {
                MenuBuilder parent = foundIn instanceof MenuBuilder ? (MenuBuilder) foundIn : new MenuBuilder(top().activity);
                impl.setSubMenu(new SubMenuBuilder(top().activity, parent, impl));
            }
            impl.getSupportActionProvider().onPrepareSubMenu(impl.getSubMenu());
            openSubMenu = impl.getSubMenu();
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < openSubMenu.size(); i++) titles.add(String.valueOf(openSubMenu.getItem(i).getTitle()));
            System.out.println("   submenu: " + titles);
        }
    }

    // ---- push and notifications ------------------------------------------------------------

    /**
     * Delivers a push message as the phone would: a broadcast with the data as extras to the app's
     * push entry point (PushMessageReceiver), then the job it enqueued (PushIntentService's work)
     * run on a worker thread, as the system runs it.
     */
    private void push(String arg) throws Exception {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // a comma starts the next extra only before "name=", so JSON values keep theirs
        for (String pair : arg.split(",(?=\\s*[A-Za-z_][A-Za-z0-9_.]*=)")) {
            int i = pair.indexOf('=');
            if (i > 0) intent.putExtra(pair.substring(0, i).trim(), pair.substring(i + 1));
        }
        // each test's app is a new process: JobIntentService's static enqueuers (with the job
        // scheduler of an earlier test's app) belong to the old one
        Field enqueuers = Class.forName("android.support.v4.app.JobIntentService").getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        // The receiver is built and called directly with the intent, not through a system
        // broadcast, so no broadcast permission or manifest filter is checked as it would be on a
        // phone.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName("com.lanmetra.thechurchapp.api.PushMessageReceiver")
                .getDeclaredConstructor().newInstance();
        receiver.onReceive(app, intent);

        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean ran = false;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getService() != null && job.getService().getClassName().equals(PUSH_SERVICE)) {
                scheduler.cancel(job.getId());
                runWork(intent);
                ran = true;
            }
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(PUSH_SERVICE)) {
                runWork(intent);
                ran = true;
            }
        }
        if (!ran) throw new IllegalStateException("the push was not handed to " + PUSH_SERVICE);
    }

    private static final String PUSH_SERVICE = "com.lanmetra.thechurchapp.api.PushIntentService";

    /** Runs PushIntentService's work for the intent on a worker thread, the main looper going on meanwhile. */
    private void runWork(Intent intent) throws Exception {
        Class<?> cls = Class.forName(PUSH_SERVICE);
        @SuppressWarnings("unchecked")
        Object service = Robolectric.buildService((Class<android.app.Service>) cls).create().get();
        Method work = cls.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        Throwable[] error = new Throwable[1];
        // onHandleWork runs once, on a new thread, right after the push is handled. On a phone,
        // JobScheduler runs the job when the system allows it, and JobIntentService's own work
        // loop calls the method.
        Thread worker = new Thread(() -> {
            try {
                work.invoke(service, intent);
            } catch (Throwable t) {
                error[0] = t;
            }
        }, "PushIntentService");
        worker.start();
        long end = System.currentTimeMillis() + 15000;
        while (worker.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(50);
        }
        if (error[0] != null) throw new RuntimeException("push work failed", error[0]);
    }

    private List<StatusBarNotification> notifications() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<StatusBarNotification> list = new ArrayList<>();
        for (StatusBarNotification n : nm.getActiveNotifications()) list.add(n);
        list.sort((a, b) -> Long.compare(a.getPostTime(), b.getPostTime()));
        return list;
    }

    private static String text(Notification n) {
        CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence body = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        return (title != null ? title + ": " : "") + (body != null ? body : "");
    }

    private void notification(String match) throws Exception {
        StatusBarNotification chosen = null;
        for (StatusBarNotification n : notifications()) {
            if (match.isEmpty() || text(n.getNotification()).toLowerCase().contains(match.toLowerCase())) chosen = n;
        }
        if (chosen == null) throw new IllegalStateException("no notification" + (match.isEmpty() ? "" : " showing \"" + match + "\""));
        Notification n = chosen.getNotification();
        if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(chosen.getTag(), chosen.getId());
        }
        PendingIntent pi = n.contentIntent;
        if (pi == null) throw new IllegalStateException("notification has no content intent");
        Intent intent = shadowOf(pi).getSavedIntent();
        if (shadowOf(pi).isBroadcastIntent()) {
            if (intent.getComponent() != null) {
                BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance();
                receiver.onReceive(app, intent);
            } else {
                app.sendBroadcast(intent);
            }
        } else if (shadowOf(pi).isActivityIntent()) {
            startIntent(intent);
        } else {
            throw new IllegalStateException("notification intent is neither an activity nor a broadcast");
        }
    }

    // ---- network ---------------------------------------------------------------------------

    private void network(boolean on) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        // With the network off, there is no active network at all, while the Wi-Fi entry stays as
        // DISCONNECTED.
        shadowOf(cm).setActiveNetworkInfo(on ? info : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setDefaultNetworkActive(on);
        server.down(!on);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    // ---- output ----------------------------------------------------------------------------

    private void report(String step, String shot) {
        System.out.println();
        System.out.println(String.format("== %02d %s", stepNo, step));
        Entry t = top();
        System.out.println("activity: " + (t != null ? t.activity.getClass().getName() : "(none: the app is closed)"));
        Dialog d = topDialog();
        for (View root : roots()) {
            List<View> views = new ArrayList<>();
            collect(root, views);
            List<String> texts = new ArrayList<>();
            for (View v : views) {
                String l = label(v);
                if (l == null) continue;
                if (v instanceof EditText) l = "[" + l + "]";
                else if (!(v instanceof TextView)) l = "(" + l + ")";
                texts.add(l.replace('\n', ' '));
            }
            boolean isDialog = d != null && d.getWindow() != null && root == d.getWindow().getDecorView();
            System.out.println((isDialog ? "dialog: " : "texts: ") + texts);
        }
        int toasts = ShadowToast.shownToastCount();
        if (toasts > toastCount) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            toastCount = toasts;
        }
        for (StatusBarNotification n : notifications()) {
            System.out.println("notification: " + text(n.getNotification()));
        }
        CastContext cast = CastContext.getSharedInstance(app);
        RemoteMediaClient receiver = cast.getSessionManager().getCurrentCastSession() != null
                ? cast.getSessionManager().getCurrentCastSession().getRemoteMediaClient() : null;
        if (receiver != null && receiver.getMediaInfo() != null) {
            System.out.println("receiver: " + cast.getSessionManager().getCurrentCastSession().getCastDevice().getFriendlyName()
                    + " " + receiver.getMediaInfo().getContentId() + " \"" + receiver.getMediaInfo().getMetadata().getString("com.google.android.gms.cast.metadata.TITLE")
                    + "\" state " + receiver.getPlayerState() + " at " + receiver.getApproximateStreamPosition() + " ms");
        }
        try {
            List<Map<String, Object>> requests = server.requests();
            for (Map<String, Object> r : requests.subList(Math.min(requestsSeen, requests.size()), requests.size())) {
                Object status = r.get("status");
                System.out.println("server: " + r.get("method") + " " + r.get("host") + r.get("path")
                        + (r.get("query") != null ? "?" + r.get("query") : "") + " -> "
                        + (status instanceof Number ? ((Number) status).intValue() : status));
            }
            requestsSeen = requests.size();
        } catch (Exception e) {
            System.out.println("server: " + e);
        }
        String file = String.format("target/screens/%02d.png", stepNo);
        save(file);
        if (shot != null) save(shot);
    }

    /** Draws the activity window (and a showing dialog over it) into a PNG. */
    private void save(String file) {
        Entry t = top();
        if (t == null) return;
        try {
            View decor = t.activity.getWindow().getDecorView();
            DisplayMetrics dm = app.getResources().getDisplayMetrics();
            int w = decor.getWidth() > 0 ? decor.getWidth() : dm.widthPixels;
            int h = decor.getHeight() > 0 ? decor.getHeight() : dm.heightPixels;
            if (decor.getWidth() == 0) {
                decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
                decor.layout(0, 0, w, h);
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            decor.draw(canvas);
            Dialog d = topDialog();
            if (d != null && d.getWindow() != null) {
                View dv = d.getWindow().getDecorView();
                if (dv.getWidth() > 0 && dv.getHeight() > 0) {
                    // The dialog is drawn centred over a fixed dim. On a phone, the window manager
                    // places it by its window gravity and attributes and applies its own dim
                    // amount.
                    canvas.drawColor(0x99000000);
                    canvas.save();
                    canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
                    dv.draw(canvas);
                    canvas.restore();
                }
            }
            File f = new File(file);
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(f)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + file);
        } catch (Exception e) {
            System.out.println("screen: failed " + e);
        }
    }

    private static String describe(Intent intent) {
        StringBuilder b = new StringBuilder();
        if (intent.getComponent() != null) b.append(intent.getComponent().getShortClassName()).append(' ');
        if (intent.getAction() != null) b.append(intent.getAction()).append(' ');
        if (intent.getData() != null) b.append(intent.getData()).append(' ');
        if (intent.getExtras() != null) {
            Map<String, Object> extras = new LinkedHashMap<>();
            for (String k : intent.getExtras().keySet()) extras.put(k, intent.getExtras().get(k));
            b.append(extras);
        }
        return b.toString().trim();
    }
}
