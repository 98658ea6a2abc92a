package org.fenmetor.app;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.pinlock.PinLockManager;

/** The PIN lock and protect delay as the setup screen uses them: one PinLockManager per app. */
public final class PinLock {
    public static final PinLock INSTANCE = new PinLock();

    private PinLockManager manager;
    private Context managerContext;

    private PinLock() {
    }

    /**
     * The app's one manager, so that callers locking it exclude each other. Its countdowns are
     * banked on this boot when it is made: one saved before a reboot runs on from what it had left.
     */
    public synchronized PinLockManager getManager(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (manager == null || managerContext != app) {
            manager = new PinLockManager(new AppSettings(app, 1), new AppSettings(app, 2),
                    new app.pinlock.ProtectDelay(app), new SelectionListener(1, new AppSettings(app, 0)));
            managerContext = app;
            manager.persistDeadlines();
        }
        return manager;
    }

    /** A pending change was applied or dropped: the lockout left is banked afresh on this boot. */
    public void reset(Context context) {
        getManager(context).persistDeadlines();
    }

    /** The stop gate: returns when the filter may stop now, else throws "protected" with the details. */
    public void stopService(Context context) throws ReplyException, JSONException {
        PinLockManager lock = getManager(context);
        Gate gate = lock.getStatus();
        if (gate != null) {
            throw new ReplyException("protected", buildProtectedDetails(lock, "stop", null, gate,
                    ((Number) new app.pinlock.ProtectDelay(context).invoke()).intValue()));
        }
    }

    /**
     * What the UI needs to get past the gate: whether the PIN is asked (and any lockout end) and
     * whether the change must wait delayMinutes, and the action already parked with its due time.
     * The UI sends the same key and value to settings.request to go on.
     */
    public static String buildProtectedDetails(PinLockManager lock, String key, Object value, Gate gate, int delayMinutes)
            throws JSONException {
        JSONObject details = new JSONObject().put("key", key).put("value", JSONObject.wrap(value))
                .put("pin", gate.needsPin).put("wait", gate.needsDelay).put("delayMinutes", delayMinutes)
                .put("lockedUntil", gate.needsPin ? lock.getLockUntil() : null);
        PinLockManager pending = lock.getPending();
        if (pending != null) {
            details.put("pending", pending.store).put("pendingUntil", lock.getWaitMillis(pending));
        }
        return details.toString();
    }
}
