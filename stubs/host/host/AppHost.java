/*
 * The start command's host (README): runs the app under Robolectric as its launcher would and plays the
 * part of the missing Dart UI. It launches the launcher activity (UiActivity), listens on the state event
 * channel, then reads lines "method {json args}" from standard input, sends each on "waaiya/app" and
 * prints each reply, error and state push as one JSON line. Activities and services the app starts are
 * named and started in turn. "@start page" starts the launcher activity again with that page extra, "@allow"
 * allows the last permission request, and "@adbd" turns on developer options and Wireless debugging with the
 * adbd stand-in (AdbdDevice), printing its pairing code. HostParts plays the user's and the system's further
 * parts (permission denial, capture consent, fed audio, tiles, Shizuku, the cover helper): see its lines there.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;

import calls.Call;
import handlers.MethodCodec;
import io.flutter.embedding.android.FlutterActivity;
import messaging.Messenger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(HostParts.Runner.class)
@org.robolectric.annotation.Config(instrumentedPackages = {"org.fenmetor.app", "app.pinlock"}, shadows = {PhoneDevice.Audio.class, PhoneDevice.NoSim.class, CaptureHost.Playback.class, ScreenCapture.CaptureDisplay.class, ScreenCapture.CaptureImage.class, HostParts.ShellActivityManager.class})
public class AppHost {
    static final String METHODS = "waaiya/app";
    static final String EVENTS = "waaiya/state";
    static final String PAGE = "org.fenmetor.app.PAGE";

    private final List<ActivityController<?>> activities = new ArrayList<>();
    private ActivityController<?> launcher;
    private Object lastPermissionRequest;
    private int serviceStarts;
    private final java.util.Map<Class<?>, ServiceController<? extends Service>> services = new java.util.HashMap<>();

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(AppHost.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String page = System.getProperty("host.page", "");
        PhoneDevice.setUp(app);
        CaptureHost.install();
        launcher = launch(page.isEmpty() ? null : page);
        Messenger messenger = ((FlutterActivity) launcher.get()).getMessenger();
        // The UI side: what the app sends it is printed.
        messenger.sender = (transport.MessageSender) (channel, message, callback) -> {
            Object data = decode(message);
            if (EVENTS.equals(channel) && data instanceof JSONArray) {
                print(json("state", ((JSONArray) data).opt(0)));
            } else {
                print(json("channel", channel, "message", data));
            }
        };
        send(messenger, EVENTS, "listen", "null");
        settle(app);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            String args = space < 0 ? "null" : line.substring(space + 1).trim();
            if (method.equals("@start")) {
                newIntent(launchIntent(args.equals("null") ? null : args));
            } else if (method.equals("@adbd")) {
                AdbdStandIn adbd = AdbdDevice.start(app);
                print(json("adbd", json("code", adbd.code, "pairingPort", adbd.pairingPort, "connectPort", adbd.connectPort)));
            } else if (method.equals("@clock")) {
                PhoneDevice.clock(app, args);
                print(json("phone", new JSONObject(PhoneDevice.state(app))));
            } else if (method.equals("@call") || method.equals("@tap")) {
                if (method.equals("@call")) PhoneDevice.call(app, args); else PhoneDevice.tap(app, args);
                print(json("phone", new JSONObject(PhoneDevice.state(app))));
            } else if (method.equals("@allow")) {
                allow();
            } else if (ScreenParts.handles(method)) {
                ScreenParts.run(app, method, args.equals("null") ? "" : args, activities, intent -> startActivity(app, intent, -1));
                if (method.equals("@display")) {
                    for (ServiceController<? extends Service> running : services.values()) {
                        configurationChanged(app, running.get());
                    }
                }
            } else if (HostParts.handles(method)) {
                HostParts.run(app, method, args.equals("null") ? "" : args, activities, intent -> startActivity(app, intent, -1));
            } else {
                send(messenger, METHODS, method, args);
            }
            settle(app);
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = activities.get(i);
            controller.pause().stop().destroy();
            print(json("destroyed", controller.get().getClass().getName()));
        }
    }

    /** Sends one method call on channel and prints its answer when it comes. */
    private void send(Messenger messenger, String channel, String method, String args) throws Exception {
        Object json;
        try {
            json = new JSONTokener(args).nextValue();
        } catch (Exception e) {
            print(json("method", method, "inputError", "arguments are not JSON: " + args));
            return;
        }
        ByteBuffer call = MethodCodec.INSTANCE.encodeCall(new Call(method, MethodCodec.INSTANCE.decode(
                ByteBuffer.wrap(String.valueOf(json).getBytes(StandardCharsets.UTF_8)))));
        messenger.receive(channel, call, reply -> {
            Object envelope = decode(reply);
            if (!(envelope instanceof JSONArray)) {
                print(json("method", method, "notImplemented", true));
            } else if (((JSONArray) envelope).length() == 1) {
                print(json("method", method, "reply", ((JSONArray) envelope).opt(0)));
            } else {
                JSONArray error = (JSONArray) envelope;
                print(json("method", method, "error", json("code", error.opt(0), "message", error.opt(1), "details", error.opt(2))));
            }
        });
    }

    /** Runs what the main thread has queued, then starts what the app asked to start, until nothing is left. */
    private void settle(Application app) throws Exception {
        for (int round = 0; round < 20; round++) {
            Thread.sleep(round == 0 ? 0 : 20);
            shadowOf(Looper.getMainLooper()).idle();
            boolean started = false;
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
                started = true;
                startActivity(app, next.intent, next.requestCode);
            }
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                started = true;
                startService(app, service);
            }
            // A service that stopped itself is destroyed, as on Android.
            for (java.util.Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> running = it.next();
                if (shadowOf(running.get()).isStoppedBySelf()) {
                    it.remove();
                    running.destroy();
                    print(json("destroyed", running.get().getClass().getName()));
                    started = true;
                }
            }
            ShadowActivity.PermissionsRequest request = shadowOf(launcher.get()).getLastRequestedPermission();
            if (request != null && request != lastPermissionRequest) {
                lastPermissionRequest = request;
                print(json("permissionsRequested", new JSONArray(java.util.Arrays.asList(request.requestedPermissions)),
                        "requestCode", request.requestCode));
            }
            if (!started && round > 0) {
                return;
            }
        }
    }

    /**
     * The system's part of a display change for a running service: its resources take the application's new
     * configuration and display metrics (keeping the service's own language), then it is told.
     */
    public static void configurationChanged(Application app, Service service) {
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.setLocales(service.getResources().getConfiguration().getLocales());
        service.getResources().updateConfiguration(config, app.getResources().getDisplayMetrics());
        service.onConfigurationChanged(config);
    }

    private void startActivity(Application app, Intent intent, int requestCode) throws Exception {
        JSONObject out = describe("activity", intent);
        if (requestCode >= 0) {
            out.put("requestCode", requestCode);
        }
        print(out);
        String component = component(app, intent);
        if (component == null) {
            return;
        }
        try {
            if (component.equals(launcher.get().getClass().getName())) {
                newIntent(intent);
            } else {
                Class<? extends Activity> type = Class.forName(component).asSubclass(Activity.class);
                activities.add(Robolectric.buildActivity(type, intent).setup());
            }
        } catch (Throwable e) {
            print(json("failed", component, "error", String.valueOf(e)));
        }
    }

    private void startService(Application app, Intent intent) throws Exception {
        print(describe("service", intent));
        String component = component(app, intent);
        if (component == null) {
            return;
        }
        try {
            Class<? extends Service> type = Class.forName(component).asSubclass(Service.class);
            // A running service gets the start, as on Android; one that stopped itself is destroyed first.
            ServiceController<? extends Service> running = services.get(type);
            if (running != null && shadowOf(running.get()).isStoppedBySelf()) {
                running.destroy();
                running = null;
            }
            if (running == null) {
                running = Robolectric.buildService(type, intent).create();
                services.put(type, running);
            }
            running.withIntent(intent).startCommand(0, ++serviceStarts);
        } catch (Throwable e) {
            print(json("failed", component, "error", String.valueOf(e)));
        }
    }

    /** The app's own class that intent starts, or null for another app's (a system screen, a chooser). */
    private static String component(Application app, Intent intent) {
        if (intent.getComponent() != null) {
            return app.getPackageName().equals(intent.getComponent().getPackageName()) ? intent.getComponent().getClassName() : null;
        }
        return null;
    }

    private static JSONObject describe(String kind, Intent intent) throws Exception {
        JSONObject out = new JSONObject().put("started", kind);
        if (intent.getComponent() != null) {
            out.put("component", intent.getComponent().getClassName());
        }
        out.putOpt("action", intent.getAction()).putOpt("data", intent.getDataString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            JSONObject values = new JSONObject();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                values.put(key, value instanceof Intent ? describe("inner", (Intent) value) : String.valueOf(value));
            }
            out.put("extras", values);
        }
        return out;
    }

    private ActivityController<?> launch(String page) throws Exception {
        Intent intent = launchIntent(page);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<?> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        print(describe("activity", intent));
        return controller;
    }

    /** The launcher's intent for the app, with the page extra when page is not null. */
    private static Intent launchIntent(String page) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("the manifest has no launcher activity");
        }
        return page == null ? intent : intent.putExtra(PAGE, page);
    }

    /** The user allows what the launcher activity last asked for: granted, and the activity told. */
    private void allow() {
        ShadowActivity.PermissionsRequest request = shadowOf(launcher.get()).getLastRequestedPermission();
        if (request != null) {
            HostParts.answerPermissions(RuntimeEnvironment.getApplication(), launcher.get(), true);
        }
    }

    /** A new start of the running launcher activity (singleTop): paused, given the intent, resumed. */
    private void newIntent(Intent intent) {
        launcher.pause().newIntent(intent).resume();
    }

    private static Object decode(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        ByteBuffer copy = message.duplicate();
        byte[] data = new byte[copy.remaining()];
        copy.get(data);
        try {
            return new JSONTokener(new String(data, StandardCharsets.UTF_8)).nextValue();
        } catch (Exception e) {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** A JSON object of the given keys and values; a null value stays as JSON null. */
    private static JSONObject json(Object... keysAndValues) {
        JSONObject out = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                out.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
            }
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return out;
    }

    private static void print(JSONObject line) {
        System.out.println(line);
        System.out.flush();
    }
}
