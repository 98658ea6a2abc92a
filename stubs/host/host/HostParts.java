/*
 * Stand-in for the user's and the system's parts that the filter, the tiles, Shizuku and the cover helper
 * need, as host lines of the start command (README), each run between the app's steps:
 *   @phone                 prints what the phone shows (its notices among them)
 *   @deny                  the user denies the last permission request
 *   @consent [cancel]      the user allows (or cancels) the capture-consent dialog
 *   @feed <level>|off      other apps play a constant level (0.25) or go quiet; prints what the AudioTrack got
 *   @grant <permission>    the permission is granted to the app (e.g. android.permission.DUMP via adb)
 *   @dump <text>           what the audio service's dump lists ("\n" between lines; nothing = empty)
 *   @dump policy <text>    what the audio policy service's dump (media.audio_policy) lists, e.g.
 *                          "Session ID: 41; uid 10123; State: Active\n  Attributes: { Usage: AUDIO_USAGE_MEDIA Flags: 0x0 }"
 *   @playback [<usage> ...]  other apps' playback changes to those usages (media, game, ...; none = stopped):
 *                          the app's playback callbacks are told; prints the callbacks told
 *   @muter [ms]            time passes (default 1500 ms), then prints the muter's sessions and state
 *   @wait <ms>             time passes
 *   @blur                  prints the running blur's overlay: its host (app windows or cover layers) and covers
 *   @frame <png file>      what the screen shows from now on, in the frames the screen capture sends (mid
 *                          grey before); prints the picture's size
 *   @systemstop            the system ends the capture (the user stops the sharing from the status bar)
 *   @tile filter|text [tap]  the quick-settings tile is shown (and tapped); prints it and any dialog it shows
 *   @dialog positive|negative  the user presses that button of the dialog shown last
 *   @shizuku installed | running granted|allow|deny  the Shizuku app installed, or its server running with the
 *                          permission granted, or its dialog answered allow/deny when the app asks
 *   @helper                the shell starts the cover helper (app_process CoverHelper <uid> 15): its
 *                          watchdog hands the helper's binder to the app through CoverHelperProvider
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ContentProviderHolder;
import android.app.Dialog;
import android.app.IActivityManager;
import android.app.PendingIntent;
import android.content.ContentProviderClient;
import android.content.DialogInterface;
import android.content.IContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import moe.shizuku.privileged.api.ShizukuServer;

import org.fenmetor.app.CoverHelperProvider;
import org.fenmetor.app.CoverHelperWatchdog;
import org.fenmetor.app.CoverService;
import org.fenmetor.app.FilterService;
import org.fenmetor.app.FilterTileService;
import org.fenmetor.app.ScreenShareTileService;
import org.fenmetor.app.VolumeMuter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public final class HostParts {
    interface Starter {
        void start(Intent intent) throws Exception;
    }

    private static final Map<String, TileService> tiles = new HashMap<>();
    private static final Map<String, QsPanel> panels = new HashMap<>();

    static boolean handles(String method) {
        return List.of("@deny", "@consent", "@feed", "@grant", "@dump", "@playback", "@muter", "@wait", "@frame", "@systemstop", "@tile",
                "@dialog", "@shizuku", "@helper", "@phone", "@blur").contains(method);
    }

    static void run(Application app, String method, String args, List<ActivityController<?>> activities, Starter starter) throws Exception {
        try {
            play(app, method, args, activities, starter);
        } catch (RuntimeException e) {
            print("hostError", method + ": " + e);
        }
    }

    private static void play(Application app, String method, String args, List<ActivityController<?>> activities, Starter starter) throws Exception {
        switch (method) {
            case "@deny": {
                for (int i = activities.size() - 1; i >= 0; i--) {
                    Activity activity = activities.get(i).get();
                    if (shadowOf(activity).getLastRequestedPermission() != null) {
                        answerPermissions(app, activity, false);
                        return;
                    }
                }
                return;
            }
            case "@consent": {
                // The consent dialog answers the newest activity still open (the one that asked for it).
                Intent asked = app.getSystemService(MediaProjectionManager.class)
                        .createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay());
                boolean allowed = !args.equals("cancel");
                for (int i = activities.size() - 1; i >= 0; i--) {
                    Activity activity = activities.get(i).get();
                    if (activity.isFinishing() || activity.isDestroyed()) continue;
                    shadowOf(activity).receiveResult(asked, allowed ? CaptureHost.ALLOWED : Activity.RESULT_CANCELED,
                            allowed ? CaptureHost.consent() : null);
                    return;
                }
                return;
            }
            case "@feed": {
                float[] hop = null;
                if (!args.equals("off")) {
                    hop = new float[960];
                    java.util.Arrays.fill(hop, Float.parseFloat(args));
                }
                CaptureHost.played = null;
                CaptureHost.feed = hop;
                float level = hop == null ? 0f : hop[0];
                for (int i = 0; i < 100 && (CaptureHost.played == null || CaptureHost.played[0] != level); i++) idle(20);
                float[] played = CaptureHost.played;
                org.fenmetor.app.HealthReport stats = FilterService.stats;
                print("audio", new JSONObject().put("fed", (double) level).put("played", played == null ? JSONObject.NULL : (Object) (double) played[0])
                        .put("model", stats == null ? JSONObject.NULL : stats.model).put("hops", stats == null ? 0 : stats.hops));
                return;
            }
            case "@phone":
                print("phone", new JSONObject(PhoneDevice.state(app)));
                return;
            case "@grant":
                shadowOf(app).grantPermissions(args);
                return;
            case "@dump": {
                boolean policy = args.equals("policy") || args.startsWith("policy ");
                String text = policy ? args.substring("policy".length()).trim() : args;
                text = text.isEmpty() ? "" : text.replace("\\n", "\n") + "\n";
                if (policy) CaptureHost.policyDump = text; else CaptureHost.audioDump = text;
                return;
            }
            case "@playback": {
                FilterService service = FilterService.instance == null ? null : FilterService.instance.get();
                String[] names = args.isEmpty() ? new String[0] : args.split("\\s+");
                int[] usages = new int[names.length];
                for (int i = 0; i < names.length; i++) {
                    try {
                        usages[i] = android.media.AudioAttributes.class.getField("USAGE_" + names[i].toUpperCase(java.util.Locale.ROOT)).getInt(null);
                    } catch (NoSuchFieldException e) {
                        throw new IllegalArgumentException("no usage " + names[i] + " (media, game, alarm, ...)");
                    }
                }
                List<String> told = CaptureHost.playback(service == null ? app : service, usages);
                print("playback", new JSONObject().put("usages", new JSONArray(names)).put("told", new JSONArray(told)));
                return;
            }
            case "@muter": {
                idle(args.isEmpty() ? 1500 : Integer.parseInt(args));
                FilterService service = FilterService.instance == null ? null : FilterService.instance.get();
                VolumeMuter muter = service == null ? null : service.muter;
                if (muter == null) {
                    print("muter", JSONObject.NULL);
                    return;
                }
                List<Integer> sessions;
                synchronized (muter.effects) {
                    sessions = new ArrayList<>(muter.effects.keySet());
                }
                Collections.sort(sessions);
                print("muter", new JSONObject().put("active", muter.active).put("state", String.valueOf(muter.state))
                        .put("mutedSessions", new JSONArray(sessions)).put("read", muter.source).putOpt("lastError", muter.lastError));
                return;
            }
            case "@blur": {
                FilterService service = FilterService.instance == null ? null : FilterService.instance.get();
                org.fenmetor.app.BlurOverlayController overlay = service == null || service.blur == null ? null : service.blur.overlay;
                if (overlay == null) {
                    print("blur", JSONObject.NULL);
                    return;
                }
                JSONObject out = new JSONObject().put("overlay", String.valueOf(org.fenmetor.app.ScreenBlur.overlayState))
                        .put("hostMode", String.valueOf(overlay.hostMode)).put("windows", overlay.overlayWindows.size());
                org.fenmetor.app.CoverController layer = overlay.shellLayer;
                if (layer != null) {
                    JSONObject covers = new JSONObject().put("status", layer.status).put("connected", layer.service != null);
                    if (layer.service instanceof CoverService) {
                        CoverService drawn = (CoverService) layer.service;
                        covers.put("layers", drawn.coverLayers.size()).put("visible", drawn.coversVisible);
                    }
                    out.put("coverLayer", covers);
                }
                print("blur", out);
                return;
            }
            case "@wait":
                idle(Integer.parseInt(args));
                return;
            case "@frame":
                print("frame", ScreenCapture.show(new java.io.File(args)));
                return;
            case "@systemstop":
                CaptureHost.systemStop();
                return;
            case "@tile":
                tile(app, args, starter);
                return;
            case "@dialog": {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog instanceof AlertDialog && dialog.isShowing()) {
                    ((AlertDialog) dialog).getButton(args.equals("negative") ? DialogInterface.BUTTON_NEGATIVE
                            : DialogInterface.BUTTON_POSITIVE).performClick();
                }
                idle(0);
                startPanelActivities(starter);
                return;
            }
            case "@shizuku": {
                PackageInfo shizuku = new PackageInfo();
                shizuku.packageName = "moe.shizuku.privileged.api";
                shadowOf(app.getPackageManager()).installPackage(shizuku);
                // Its launcher screen, which the app opens for the user to start Shizuku.
                android.content.ComponentName main = new android.content.ComponentName(shizuku.packageName, "moe.shizuku.manager.MainActivity");
                android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
                launcher.addCategory(Intent.CATEGORY_LAUNCHER);
                shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
                shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
                if (args.startsWith("running")) {
                    String answer = args.substring("running".length()).trim();
                    ShizukuServer.start(app, answer.equals("granted"), !answer.equals("deny"));
                }
                return;
            }
            case "@helper": {
                // The shell runs "app_process /system/bin org.fenmetor.app.CoverHelper <uid> 15", as the app's start command does.
                boolean handedOver = startHelper(app, List.of(org.fenmetor.app.CoverHelper.class.getName(),
                        String.valueOf(app.getApplicationInfo().uid), "15"));
                print("helper", new JSONObject().put("handedOver", handedOver));
                return;
            }
            default:
        }
    }

    /**
     * app_process running a start class with its arguments as the shell (the @helper line and the adbd
     * stand-in's shell). Only CoverHelper is known: its main's part, without the Looper.loop and System.exit
     * the host can't run. An unreadable uid exits at once, starting nothing; a missing or unreadable version is
     * 0. Its CoverService for that uid and its watchdog, which lives while the app's apk exists and hands the
     * binder over as the shell. True once that binder reached the app through CoverHelperProvider, within the
     * five seconds the app's start command waits for the helper.
     */
    static boolean startHelper(Application app, List<String> main) {
        if (main.isEmpty() || !main.get(0).equals(org.fenmetor.app.CoverHelper.class.getName())) return false;
        Integer uid = number(main, 1);
        Integer version = number(main, 2);
        if (uid == null) return false;
        String sourceDir = app.getApplicationInfo().sourceDir;
        File apk = sourceDir != null && new File(sourceDir).exists() ? new File(sourceDir) : new File(".");
        CoverService service = new CoverService(uid);
        Thread watchdog = new Thread(() -> new CoverHelperWatchdog(apk, service, version == null ? 0 : version).invoke(),
                "waaiya-helper-watch");
        watchdog.setDaemon(true);
        watchdog.start();
        try {
            for (int i = 0; i < 250 && org.fenmetor.app.CoverHelper.binder != service; i++) Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return org.fenmetor.app.CoverHelper.binder == service;
    }

    /** The argument at index as a number, or null when it is missing or not one. */
    private static Integer number(List<String> main, int index) {
        try {
            return main.size() > index ? Integer.valueOf(main.get(index)) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The permission dialog's answer to what activity last asked, as Android gives it: a result for the
     * dialog's intent, which also ends the activity's pending request.
     */
    static void answerPermissions(Application app, Activity activity, boolean granted) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] names = request.requestedPermissions;
        int[] results = new int[names.length];
        if (granted) {
            shadowOf(app).grantPermissions(names);
        } else {
            shadowOf(app).denyPermissions(names);
            java.util.Arrays.fill(results, -1);
        }
        Intent asked = app.getPackageManager().buildRequestPermissionsIntent(names);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Lets ms pass, on the app's threads and on the main thread's clock, while the main thread runs what is due. */
    private static void idle(int ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (int waited = 0; waited < ms; waited += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
    }

    private static void tile(Application app, String args, Starter starter) throws Exception {
        String[] words = args.split("\\s+");
        String name = words[0];
        TileService tile = tiles.get(name);
        if (tile == null) {
            Class<? extends TileService> type = name.equals("filter") ? FilterTileService.class
                    : name.equals("text") ? ScreenShareTileService.class : null;
            if (type == null) {
                print("tile", new JSONObject().put("error", "no tile " + name + " (filter or text)"));
                return;
            }
            tile = Robolectric.buildService(type).create().get();
            panels.put(name, QsPanel.attach(tile));
            tile.onStartListening();
            tiles.put(name, tile);
        }
        Dialog before = ShadowDialog.getLatestDialog();
        if (words.length > 1 && words[1].equals("tap")) tile.onClick();
        idle(0);
        Tile shown = tile.getQsTile();
        JSONObject out = new JSONObject().put("name", name).put("label", String.valueOf(shown.getLabel()))
                .put("state", shown.getState() == Tile.STATE_ACTIVE ? "active" : shown.getState() == Tile.STATE_INACTIVE ? "inactive" : "unavailable")
                .put("subtitle", String.valueOf(shown.getSubtitle()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != before && dialog instanceof AlertDialog && dialog.isShowing()) {
            ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
            out.put("dialog", new JSONObject().put("title", String.valueOf(shadow.getTitle())).put("message", String.valueOf(shadow.getMessage()))
                    .put("positive", ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()));
        }
        print("tile", out);
        startPanelActivities(starter);
    }

    /** What a tile started through the panel (startActivityAndCollapse) is started. */
    private static void startPanelActivities(Starter starter) throws Exception {
        for (QsPanel panel : panels.values()) {
            while (!panel.started.isEmpty()) {
                PendingIntent sent = panel.started.remove(0);
                starter.start(shadowOf(sent).getSavedIntent());
            }
        }
    }

    private static void print(String key, Object value) throws Exception {
        System.out.println(new JSONObject().put(key, value));
        System.out.flush();
    }

    /**
     * The activity manager as the helper process (the shell) sees it: the app's process is running, and its
     * helper provider is reached as the shell (uid 2000) calls it.
     */
    @Implements(ActivityManager.class)
    public static class ShellActivityManager extends ShadowActivityManager {
        @Implementation
        protected static IActivityManager getService() {
            return (IActivityManager) Proxy.newProxyInstance(HostParts.class.getClassLoader(), new Class<?>[] {IActivityManager.class},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getRunningAppProcesses": {
                                ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo();
                                app.processName = CoverHelperProvider.PACKAGE;
                                return new ArrayList<>(List.of(app));
                            }
                            case "getContentProviderExternal": {
                                ContentProviderClient client = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                                        .acquireContentProviderClient((String) args[0]);
                                if (client == null) return null;
                                ContentProviderHolder holder = new ContentProviderHolder(null);
                                holder.provider = asShell(client.getLocalContentProvider().getIContentProvider());
                                client.close();
                                return holder;
                            }
                            default:
                                return ReflectionHelpers.defaultValueForType(method.getReturnType().getName());
                        }
                    });
        }

        /** The provider's binder, called as the shell's uid. */
        private static IContentProvider asShell(IContentProvider provider) {
            return (IContentProvider) Proxy.newProxyInstance(HostParts.class.getClassLoader(), new Class<?>[] {IContentProvider.class},
                    (proxy, method, args) -> {
                        int caller = android.os.Binder.getCallingUid();
                        if (method.getName().equals("call")) ShadowBinder.setCallingUid(2000);
                        try {
                            return method.invoke(provider, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        } finally {
                            ShadowBinder.setCallingUid(caller);
                        }
                    });
        }
    }

    /**
     * The host's runner: the app's classes are instrumented for the clock (AppHost), but not those whose
     * natives are the stand-in JNI libraries (Engine, Vision), which instrumentation would turn into no-ops.
     */
    public static class Runner extends org.robolectric.RobolectricTestRunner {
        public Runner(Class<?> type) throws org.junit.runners.model.InitializationError {
            super(type);
        }

        @Override
        protected org.robolectric.internal.bytecode.InstrumentationConfiguration createClassLoaderConfig(org.junit.runners.model.FrameworkMethod method) {
            return new org.robolectric.internal.bytecode.InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotInstrumentClass("org.fenmetor.app.Engine").doNotInstrumentClass("org.fenmetor.app.Vision").build();
        }
    }

    private HostParts() {
    }
}
