/*
 * Stand-in for the user's eyes and fingers on the app's own screens, and for the phone around them
 * (other apps, the window manager's dump, the overlay permission, the display), as host lines of the
 * start command (README), each run between the app's steps:
 *   @screen                 prints the top activity: its shown texts, buttons, bars and web pages, and the last toast
 *   @click <id>|<text>      the user taps that view (by id name or button text); a disabled one does nothing
 *   @type <id> <text>       the user types text into that field and presses the keyboard's action key
 *   @back                   the user presses Back on the top activity
 *   @drag x0 y0 x1 y1       the user drags a finger across the top activity, in screen pixels
 *   @share <text>           another app shares the text (ACTION_SEND text/plain) to the app that takes it
 *   @notice <id> [open|<n>] prints that notification, or taps it (open) or its action n (0 = the first)
 *   @broadcast <action> {extras}  another app sends the app that broadcast with those string extras
 *   @app <package> <label>  an app with a launcher icon is installed
 *   @visible [<package> ...]  the window manager's "visible-apps" dump shows those apps, the first focused
 *   @overlay allow|deny     the user switches "Display over other apps" for the app
 *   @display <qualifiers>   the display changes (e.g. w1300dp-h2000dp-mdpi, a large tablet)
 *   @logcat <tag>           prints what the app logged under that tag since the last @logcat
 *   @covers                 prints the screen blur's state and what each of its overlay windows shows
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Binder;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.view.IWindowManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.fenmetor.app.FilterService;
import org.fenmetor.app.OverlayHolder;
import org.fenmetor.app.R;
import org.fenmetor.app.ScreenBlur;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

final class ScreenParts {
    /** What the window manager's "visible-apps" dump prints. */
    static volatile String windowDump = "";
    private static int apps;
    private static final Map<String, Integer> logged = new java.util.HashMap<>();

    static boolean handles(String method) {
        return List.of("@screen", "@back", "@click", "@type", "@drag", "@share", "@notice", "@broadcast", "@app", "@visible",
                "@overlay", "@display", "@covers", "@logcat").contains(method);
    }

    static void run(Application app, String method, String args, List<ActivityController<?>> activities, HostParts.Starter starter) throws Exception {
        String[] words = args.isEmpty() ? new String[0] : args.split("\\s+", 2);
        Activity top = top(activities);
        switch (method) {
            case "@screen":
                print("screen", screen(top));
                return;
            case "@back":
                if (top != null) top.onBackPressed();
                return;
            case "@click": {
                View view = find(top, args);
                if (view == null || !view.isShown()) {
                    print("click", new JSONObject().put("view", args).put("error", "not on screen"));
                } else if (!view.isEnabled()) {
                    print("click", new JSONObject().put("view", args).put("enabled", false));
                } else {
                    // performClick runs the click handling directly with no touch events, so touch
                    // listeners and the pressed state that a real tap goes through are skipped.
                    view.performClick();
                }
                return;
            }
            case "@type": {
                View view = find(top, words[0]);
                if (!(view instanceof EditText) || !view.isShown()) {
                    print("type", new JSONObject().put("view", words[0]).put("error", "no field on screen"));
                    return;
                }
                ((EditText) view).setText(words.length > 1 ? words[1] : "");
                ((EditText) view).onEditorAction(EditorInfo.IME_ACTION_GO);
                return;
            }
            case "@drag": {
                String[] at = args.split("\\s+");
                float x0 = Float.parseFloat(at[0]), y0 = Float.parseFloat(at[1]), x1 = Float.parseFloat(at[2]), y1 = Float.parseFloat(at[3]);
                View root = top.getWindow().getDecorView();
                long down = SystemClock.uptimeMillis();
                // Only three events reach the window: a down, one move at the midpoint after 50
                // ms, and an up after 100 ms, where a real finger sends a stream of moves.
                root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
                root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
                root.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x1, y1, 0));
                return;
            }
            case "@share": {
                Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, args)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // No chooser is shown: the activity resolveActivity returns gets the share
                // directly.
                ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
                if (target == null) {
                    print("share", new JSONObject().put("error", "no app takes shared text"));
                    return;
                }
                intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
                // A singleTop activity already on top gets the share as a new intent, as on Android.
                if (top != null && top.getClass().getName().equals(target.activityInfo.name)
                        && target.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
                    print("newIntent", new JSONObject().put("component", target.activityInfo.name).put("text", args));
                    controller(activities, top).newIntent(intent);
                } else {
                    starter.start(intent);
                }
                return;
            }
            case "@notice":
                notice(app, words);
                return;
            case "@broadcast": {
                Intent intent = new Intent(words[0]).setPackage(app.getPackageName());
                JSONObject extras = words.length > 1 ? new JSONObject(words[1]) : new JSONObject();
                for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Every extra goes in as a String, so a receiver that reads an int or boolean
                    // extra gets its default.
                    intent.putExtra(key, extras.getString(key));
                }
                app.sendBroadcast(intent);
                return;
            }
            case "@app": {
                ApplicationInfo info = new ApplicationInfo();
                info.packageName = words[0];
                info.nonLocalizedLabel = words.length > 1 ? words[1] : words[0];
                // Uids count up from 10100 with each @app, the icon is a solid colour, and the
                // launcher activity is named package plus ".Main", with no class behind it.
                info.uid = 10100 + apps++;
                info.flags = ApplicationInfo.FLAG_INSTALLED;
                PackageInfo pkg = new PackageInfo();
                pkg.packageName = info.packageName;
                pkg.applicationInfo = info;
                shadowOf(app.getPackageManager()).installPackage(pkg);
                shadowOf(app.getPackageManager()).setApplicationIcon(info.packageName, new ColorDrawable(0xFF3366CC));
                ResolveInfo launcher = new ResolveInfo();
                launcher.activityInfo = new ActivityInfo();
                launcher.activityInfo.packageName = info.packageName;
                launcher.activityInfo.name = info.packageName + ".Main";
                launcher.activityInfo.applicationInfo = info;
                shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
                return;
            }
            case "@visible": {
                installWindowDump();
                StringBuilder dump = new StringBuilder();
                String[] packages = args.isEmpty() ? new String[0] : args.split("\\s+");
                for (int i = 0; i < packages.length; i++) {
                    // The dump holds only these lines, with the focused app naming the first
                    // package; a real window dump carries far more per window.
                    if (i == 0) dump.append("  mFocusedApp=ActivityRecord{1a u0 ").append(packages[0]).append("/.Main t3}\n");
                    dump.append("  Window #").append(i + 1).append(" Window{2b u0 ").append(packages[i]).append("}:\n");
                }
                windowDump = dump.toString();
                return;
            }
            case "@overlay":
                // Any argument but "deny" allows, and the switch is the shadow's single setting
                // rather than one for each app.
                ShadowSettings.setCanDrawOverlays(!args.equals("deny"));
                return;
            case "@display":
                RuntimeEnvironment.setQualifiers(args);
                return;
            case "@logcat": {
                JSONArray lines = new JSONArray();
                List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(args);
                for (ShadowLog.LogItem item : items.subList(Math.min(logged.getOrDefault(args, 0), items.size()), items.size())) {
                    lines.put(item.msg + (item.throwable == null ? "" : ": " + item.throwable));
                }
                logged.put(args, items.size());
                print("logcat", new JSONObject().put("tag", args).put("lines", lines));
                return;
            }
            case "@covers":
                print("covers", covers(app));
                return;
            default:
        }
    }

    /** The newest activity still open. */
    private static Activity top(List<ActivityController<?>> activities) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) return activity;
        }
        return null;
    }

    private static ActivityController<?> controller(List<ActivityController<?>> activities, Activity activity) {
        for (ActivityController<?> controller : activities) {
            if (controller.get() == activity) return controller;
        }
        throw new IllegalStateException("no controller for " + activity);
    }

    /** The view with that id name, else the shown text view (a button) with that text. */
    private static View find(Activity top, String name) {
        if (top == null) return null;
        int id = top.getResources().getIdentifier(name, "id", top.getPackageName());
        if (id != 0 && top.findViewById(id) != null) return top.findViewById(id);
        return byText(top.getWindow().getDecorView(), name);
    }

    private static View byText(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equalsIgnoreCase(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static JSONObject screen(Activity top) throws Exception {
        JSONObject out = new JSONObject().put("activity", top == null ? JSONObject.NULL : top.getClass().getName());
        JSONArray views = new JSONArray();
        if (top != null) shown(top.getWindow().getDecorView(), views);
        out.put("views", views);
        out.put("toast", ShadowToast.getTextOfLatestToast() == null ? JSONObject.NULL : ShadowToast.getTextOfLatestToast());
        return out;
    }

    private static void shown(View view, JSONArray out) throws Exception {
        if (!view.isShown()) return;
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        if (view instanceof TextView) {
            JSONObject item = new JSONObject().putOpt("id", id).put("text", ((TextView) view).getText().toString());
            if (view.isClickable() || view instanceof EditText) item.put("enabled", view.isEnabled());
            out.put(item);
        } else if (view instanceof android.webkit.WebView) {
            // The page a web view shows: an app asset's text (its start), as the screen would show it.
            String url = shadowOf((android.webkit.WebView) view).getLastLoadedUrl();
            String asset = "file:///android_asset/";
            JSONObject item = new JSONObject().putOpt("id", id).put("page", url);
            if (url != null && url.startsWith(asset)) {
                try (java.io.InputStream in = view.getContext().getAssets().open(url.substring(asset.length()))) {
                    String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    item.put("text", text.length() > 300 ? text.substring(0, 300) + "…" : text);
                }
            }
            out.put(item);
        } else if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            out.put(new JSONObject().putOpt("id", id).put("progress", bar.isIndeterminate() ? "indeterminate" : bar.getProgress() + "%"));
        } else if (view.hasOnClickListeners() && id != null) {
            out.put(new JSONObject().put("id", id).put("enabled", view.isEnabled()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void notice(Application app, String[] words) throws Exception {
        int id = Integer.parseInt(words[0]);
        Notification note = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        if (note == null) {
            print("notice", new JSONObject().put("id", id).put("shown", false));
            return;
        }
        if (words.length > 1) {
            if (words[1].equals("open")) {
                // Sending the intent does not cancel the notification, unlike a tap in the real
                // shade on an auto-cancel notification.
                note.contentIntent.send();
            } else {
                note.actions[Integer.parseInt(words[1])].actionIntent.send();
            }
            return;
        }
        JSONArray actions = new JSONArray();
        for (int i = 0; note.actions != null && i < note.actions.length; i++) actions.put(String.valueOf(note.actions[i].title));
        JSONObject out = new JSONObject().put("id", id)
                .put("title", String.valueOf(note.extras.getCharSequence(Notification.EXTRA_TITLE)))
                .put("text", String.valueOf(note.extras.getCharSequence(Notification.EXTRA_TEXT)))
                .put("ongoing", (note.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .put("actions", actions);
        if (note.contentIntent != null) {
            Intent opens = shadowOf(note.contentIntent).getSavedIntent();
            out.put("opens", new JSONObject().putOpt("component", opens.getComponent() == null ? null : opens.getComponent().getClassName())
                    .putOpt("action", opens.getAction()).putOpt("data", opens.getDataString()).putOpt("type", opens.getType()));
        }
        print("notice", out);
    }

    /** The window service answers its dump with {@link #windowDump} (read with DUMP granted). */
    private static void installWindowDump() {
        IWindowManager system = IWindowManager.Stub.asInterface(ServiceManager.getService("window"));
        if (ServiceManager.getService("window") instanceof WindowDump) return;
        WindowDump window = new WindowDump();
        window.attachInterface(system, IWindowManager.Stub.DESCRIPTOR);
        Map<String, Object> services = ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
        ReflectionHelpers.setField(services.get("window"), "cachedBinder", window);
    }

    static final class WindowDump extends Binder {
        /**
         * The text is written at once on the calling thread and args are ignored, whereas
         * Binder.dumpAsync hands the dump to a new thread and passes the args on.
         */
        @Override
        public void dumpAsync(FileDescriptor fd, String[] args) {
            try {
                new FileOutputStream(fd).write(windowDump.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The blur's state and, per overlay window, where it sits and what it draws. */
    private static JSONObject covers(Application app) throws Exception {
        JSONObject out = new JSONObject().put("state", ScreenBlur.overlayState == null ? JSONObject.NULL : ScreenBlur.overlayState.name());
        FilterService service = FilterService.instance == null ? null : FilterService.instance.get();
        ScreenBlur blur = service == null ? null : service.blur;
        JSONArray windows = new JSONArray();
        if (blur != null) {
            for (OverlayHolder holder : blur.overlay.overlayWindows) {
                JSONArray shows = new JSONArray();
                if (holder.view.mode == 1) shows.put("the whole screen covered");
                if (holder.view.mode == 2) shows.put("pill: " + app.getString(R.string.panic_status));
                for (int i = 0; i < holder.view.rectCount; i++) {
                    float[] r = holder.view.rects;
                    shows.put(((int) r[i * 5 + 4] == 72 ? "hand cover " : "cover ") + String.format("%.2f,%.2f-%.2f,%.2f",
                            r[i * 5], r[i * 5 + 1], r[i * 5 + 2], r[i * 5 + 3]));
                }
                windows.put(new JSONObject().put("x", holder.params.x).put("y", holder.params.y).put("width", holder.params.width)
                        .put("height", holder.params.height).put("drawsAt", holder.view.scrollX + "," + holder.view.scrollY).put("shows", shows));
            }
        }
        return out.put("mode", blur == null || blur.overlay.hostMode == null ? JSONObject.NULL : String.valueOf(blur.overlay.hostMode))
                .put("windows", windows);
    }

    private static void print(String key, Object value) throws Exception {
        System.out.println(new JSONObject().put(key, value));
        System.out.flush();
    }

    private ScreenParts() {
    }
}
