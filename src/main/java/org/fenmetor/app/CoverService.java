/*
 * Serves the cover binder interface inside the helper process. start() builds a container root
 * layer on the default display's layer stack, placed high, marked as a trusted overlay, skipped in
 * screenshots, and gives it one hidden child. update() grows the child list to match a flat float
 * array of rectangles, positions and colors them, and hides the rest; stop() and destroy() detach
 * and release everything. One lock guards the layer list, root layer and app binder, while the
 * volatile fields can be read without it by the watchdog thread started in the constructor. Hidden
 * SurfaceControl methods are reached through invokeMethod.
 */
package org.fenmetor.app;

import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceControl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import kotlin.concurrent.ThreadsKt;
import kotlin.collections.CollectionsKt;
import death.DeathWatcher;
import tasks.BackgroundTask;
import kotlin.ranges.RangesKt;

/**
 * The helper process's implementation of [ICoverService].
 *
 * Uses hidden framework APIs reflectively.
 *
 * Mirrors the app's current cover rectangles onto this process's own
 * surface layers.
 */
public final class CoverService extends ICoverService.Stub {
    @Deprecated
    public static final int MAX_LAYERS = 258;

    /**
     * start, update, health and releaseLayers synchronize on this, so stop and destroy lock only
     * through releaseLayers.
     */
    public final Object lock = new Object();
    public final int callerUid;
    /**
     * Only grows between releases; update hides surplus layers instead of removing them.
     */
    public final ArrayList<SurfaceControl> coverLayers = new ArrayList<>();
    public SurfaceControl rootLayer;
    public IBinder appBinder;

    /** Uptime of the app's last start or update. */
    public volatile long lastUpdateMillis;
    /** True after an update has left cover rectangles visible. */
    public volatile boolean coversVisible;
    /** True once an update has thrown, until health() or start() clears it. */
    public volatile boolean updateFailed;

    /**
     * Linked to the app's binder in start and unlinked in releaseLayers.
     */
    public final DeathWatcher deathRecipient = new DeathWatcher(this, 1);

    /**
     * @param callerUid the only permitted caller UID, or negative to skip the check.
     */
    public CoverService(int callerUid) {
        this.callerUid = callerUid;
        // Each instance starts its own watchdog thread as a daemon thread, so that thread does not
        // keep the process alive.
        ThreadsKt.thread(true, true, null, "covers-watchdog", -1, new BackgroundTask(2, this));
    }

    public final void checkCaller() {
        if (callerUid >= 0 && Binder.getCallingUid() != callerUid) {
            throw new SecurityException("not Waaiya");
        }
    }

    public CoverService() {
        // A caller UID of -1 lets any caller through checkCaller and lets destroy end the process.
        this(-1);
    }

    @Override
    public boolean start(IBinder app) {
        synchronized (lock) {
            checkCaller();
            // Releasing first makes a repeated start replace the old layers instead of stacking a
            // second root.
            releaseLayers();
            try {
                SurfaceControl.Builder builder = new SurfaceControl.Builder().setName("waaiya-covers");
                invokeMethod(builder, "setContainerLayer");
                SurfaceControl root = builder.build();
                // Layer stack 0 is the default display's.
                SurfaceControl.Transaction tx = new SurfaceControl.Transaction();
                invokeMethod(tx, "setLayerStack", root, 0);
                // Z-order 1000000 places the root above layers with lower values on the same
                // stack.
                tx.setLayer(root, 1000000);
                markTrustedOverlay(tx, root);
                invokeMethod(tx, "setSkipScreenshot", root, true);
                tx.setVisibility(root, true);
                tx.apply();
                rootLayer = root;
                SurfaceControl first = createChildLayer(root);
                coverLayers.add(first);
                SurfaceControl.Transaction reset = new SurfaceControl.Transaction();
                // The first child is sized 1x1 at the origin in black with kind 1 (rounded, z 1),
                // then hidden until update shows it.
                configureLayer(reset, first, 0, 0, 1, 1, 1, new float[] { 0f, 0f, 0f });
                reset.setVisibility(first, false);
                reset.apply();
                appBinder = app;
                // Linked last, after the layers exist; if linking throws, for instance for an
                // already-dead binder, the catch releases everything and start returns false.
                app.linkToDeath(deathRecipient, 0);
                lastUpdateMillis = SystemClock.uptimeMillis();
                updateFailed = false;
                return true;
            } catch (Throwable e) {
                Log.e("FenmeTor", "covers: cannot create the layer", e);
                releaseLayers();
                return false;
            }
        }
    }

    @Override
    public void update(float[] rects, int count) {
        synchronized (lock) {
            // A wrong caller is ignored here without an exception, unlike start, and an update
            // before start does nothing.
            if (callerUid >= 0 && Binder.getCallingUid() != callerUid) return;
            SurfaceControl root = rootLayer;
            if (root == null) return;
            lastUpdateMillis = SystemClock.uptimeMillis();
            // Eight floats per rectangle: left, top, right, bottom, kind, red, green, blue.
            int rectCount = RangesKt.coerceIn(count, 0, rects.length / 8);
            if (rectCount > MAX_LAYERS) rectCount = MAX_LAYERS;
            SurfaceControl.Transaction tx = new SurfaceControl.Transaction();
            try {
                // Layers are created inside the try, so a failed creation sets updateFailed like
                // any other failure.
                while (coverLayers.size() < rectCount) {
                    coverLayers.add(createChildLayer(root));
                }
                int layerIndex = 0;
                for (SurfaceControl layer : coverLayers) {
                    // Post-incremented: with rectCount 2 and four layers, the first two are shown
                    // and the last two hidden.
                    if (layerIndex++ >= rectCount) {
                        tx.setVisibility(layer, false);
                        continue;
                    }
                    int offset = (layerIndex - 1) * 8;
                    int left = (int) rects[offset];
                    int top = (int) rects[offset + 1];
                    // Size is at least one pixel: left 10.7 and right 40.2 give left 10 and width
                    // 29, while right below left gives width 1.
                    int width = Math.max(1, (int) (rects[offset + 2] - rects[offset]));
                    int height = Math.max(1, (int) (rects[offset + 3] - rects[offset + 1]));
                    int kind = (int) rects[offset + 4];
                    // Kind 91 and kind 99 each use a fixed color; any other kind takes its color
                    // from the last three floats of its rectangle.
                    float[] color = kind == 91
                        ? new float[] { 0.8f, 0.15f, 0.15f }
                        : kind == 99
                        ? new float[] { 1f, 0f, 1f }
                        : new float[] {
                            rects[offset + 5],
                            rects[offset + 6],
                            rects[offset + 7],
                        };
                    configureLayer(tx, layer, left, top, width, height, kind, color);
                    tx.setVisibility(layer, true);
                }
                tx.apply();
                // Set only after apply succeeds, so a failed update leaves the previous value.
                coversVisible = rectCount > 0;
            } catch (Throwable e) {
                updateFailed = true;
                Log.e("FenmeTor", "covers: update failed", e);
            }
        }
    }

    @Override
    public void stop() {
        checkCaller();
        releaseLayers();
    }

    @Override
    public void destroy() {
        checkCaller();
        releaseLayers();
        // Only an instance without a caller UID ends its process.
        if (callerUid < 0) {
            // Ends the helper process after its layers are released.
            System.exit(0);
            throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
        }
    }

    @Override
    public int health() {
        synchronized (lock) {
            checkCaller();
            // 1: no layers, 2: an update failed, 0: fine.
            int result = rootLayer == null
                ? 1
                : updateFailed ? 2
                    : 0;
            // Reporting a failed update clears it.
            updateFailed = false;
            return result;
        }
    }

    @Override
    public boolean putScreenShareProtection(int value) {
        checkCaller();
        // Only 0 or 1 are passed on, as the strings "0" and "1"; any other value returns false.
        if (value != 0 && value != 1) {
            return false;
        }
        try {
            return CoverSupport.setScreenShareProtection(String.valueOf(value));
        } catch (Throwable e) {
            Log.w("FenmeTor", "helper: cannot write disable_screen_share_protections_for_apps_and_notifications", e);
            return false;
        }
    }

    @Override
    public boolean dumpVisibleApps(android.os.ParcelFileDescriptor sink) throws RemoteException {
        try {
            try {
                // The caller check sits inside the try, so a SecurityException still closes the
                // sink and is rethrown unchanged.
                checkCaller();
                @SuppressWarnings("JavaReflectionMemberAccess")
                Method getService = Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class);
                // ServiceManager.getService is hidden, so it is looked up by reflection; the
                // window service is then asked to dump with the single argument "visible-apps".
                Object service = getService.invoke(null, "window");
                if (!(service instanceof IBinder)) return false;
                ((IBinder) service).dumpAsync(sink.getFileDescriptor(), new String[] {
                    "visible-apps"
                });
                return true;
            } finally {
                try {
                    // Runs on every path, including the early false return and a failed caller
                    // check.
                    sink.close();
                } catch (Throwable e) {
                    // Closing is best effort.
                }
            }
        } catch (Throwable e) {
            // Rethrows the original throwable, checked or not, without wrapping.
            throw sneakyThrow(e);
        }
    }

    @Override
    public boolean dumpAudio(String name, android.os.ParcelFileDescriptor sink) throws RemoteException {
        try {
            try {
                checkCaller();
                // Names outside AUDIO_SERVICE_NAMES return false before any lookup, and the sink
                // is still closed.
                if (!CoverSupport.AUDIO_SERVICE_NAMES.contains(name)) return false;
                @SuppressWarnings("JavaReflectionMemberAccess")
                Method getService = Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class);
                Object service = getService.invoke(null, name);
                if (!(service instanceof IBinder)) return false;
                ((IBinder) service).dumpAsync(sink.getFileDescriptor(), new String[0]);
                return true;
            } finally {
                try {
                    sink.close();
                } catch (Throwable e) {
                    // Closing is best effort.
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final void releaseLayers() {
        synchronized (lock) {
            // Every layer is detached in one transaction before its handle is released.
            SurfaceControl.Transaction tx = new SurfaceControl.Transaction();
            for (SurfaceControl layer : coverLayers) {
                tx.reparent(layer, null);
            }
            if (rootLayer != null) tx.reparent(rootLayer, null);
            try {
                tx.apply();
            } catch (Throwable e) {
                // The layers are released below anyway.
            }
            // Released even if the detach transaction threw.
            for (SurfaceControl layer : coverLayers) layer.release();
            coverLayers.clear();
            if (rootLayer != null) rootLayer.release();
            rootLayer = null;
            coversVisible = false;
            try {
                if (appBinder != null) {
                    appBinder.unlinkToDeath(deathRecipient, 0);
                }
            } catch (Throwable e) {
                // Unlinking is best effort.
            }
            appBinder = null;
        }
    }

    /**
     * Calls the first method named [name] that takes as many parameters as
     * [args], searching the target's class and then its superclasses.
     */
    public static void invokeMethod(Object target, String name, Object... args) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // Matches by name and parameter count only, and getDeclaredMethods has no set order, so
        // with two same-arity overloads either may be chosen.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            Method found = null;
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    found = method;
                    break;
                }
            }
            if (found != null) {
                found.setAccessible(true);
                found.invoke(target, Arrays.copyOf(args, args.length));
                return;
            }
        }
        // The message reads as class, method name and argument count, such as
        // "...Transaction.setCrop/2".
        throw new NoSuchMethodException(target.getClass().getName() + "." + name + "/" + args.length);
    }

    public static void configureLayer(SurfaceControl.Transaction transaction, SurfaceControl control, int left, int top,
            int width, int height, int kind, float[] color) throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        invokeMethod(transaction, "setPosition", control, (float) left, (float) top);
        invokeMethod(transaction, "setCrop", control, new Rect(0, 0, width, height));
        invokeMethod(transaction, "setColor", control, color);
        transaction.setAlpha(control, 1.0F);
        // Square when kind is 4 or 90, or below 90 with bit 0x10 set: kind 17 is square, kinds 1
        // and 91 get a 24-pixel radius.
        boolean square = kind == 4 || kind == 90 || kind < 90 && (kind & 0x10) != 0;
        try {
            // A missing setCornerRadius leaves the layer square instead of failing the whole
            // update.
            invokeMethod(transaction, "setCornerRadius", control, square ? 0.0F : 24.0F);
        } catch (Throwable e) {
            // Rounded corners are optional.
        }
        // Kinds 91 and 99 sit at z 10, above the other children at z 1.
        transaction.setLayer(control, kind == 91 || kind == 99 ? 10 : 1);
    }

    public static SurfaceControl createChildLayer(SurfaceControl parent) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // Each child is parented to the root, so releasing or hiding the root affects all covers.
        SurfaceControl.Builder builder = new SurfaceControl.Builder().setName("waaiya-cover").setParent(parent);
        invokeMethod(builder, "setEffectLayer");
        return builder.build();
    }

    public static void markTrustedOverlay(SurfaceControl.Transaction transaction, SurfaceControl control)
            throws IllegalAccessException, InvocationTargetException {
        // Collects every public two-parameter setTrustedOverlay overload.
        ArrayList<Method> candidates = new ArrayList<>();
        for (Method method : transaction.getClass().getMethods()) {
            if (method.getName().equals("setTrustedOverlay") && method.getParameterTypes().length == 2) {
                candidates.add(method);
            }
        }
        // Prefer the boolean overload; otherwise take the first one and pass an int.
        Method method = null;
        for (Method candidate : candidates) {
            if (candidate.getParameterTypes()[1] == boolean.class) {
                method = candidate;
                break;
            }
        }
        if (method == null) {
            // With no candidate, first() throws NoSuchElementException, which start catches, so
            // start returns false.
            method = (Method) CollectionsKt.first(candidates);
        }
        method.setAccessible(true);
        if (method.getParameterTypes()[1] == boolean.class) {
            method.invoke(transaction, control, Boolean.TRUE);
        } else {
            // The non-boolean overload receives the integer 1.
            method.invoke(transaction, control, 1);
        }
    }

    // Passes checked exceptions through the binder methods unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown; the RuntimeException
        // return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
