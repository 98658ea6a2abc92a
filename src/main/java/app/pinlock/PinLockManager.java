/*
 * Guards settings changes behind an optional PIN and a configurable delay, keeping all state as
 * strings in SharedPreferences reached through the store field. requestAction, setPin and unlock
 * first ask verifyPin for the PIN when one is set, then either apply at once or park the action
 * with schedulePending under the pending_* keys. getPendingStatus and getStatus later read the
 * parked action back through getPending and carry it out once its Countdown reports no time left.
 * Failed PIN attempts are counted in pin_fails, and every fifth one writes a pin_lock lockout in
 * the same "remaining,elapsedRealtime,bootCount" form as pending_due. Within this class,
 * schedulePending, verifyPin and clearPending are only called from synchronized methods.
 */
package app.pinlock;

import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.fenmetor.app.Apply;
import org.fenmetor.app.AppSettings;
import org.fenmetor.app.Countdown;
import org.fenmetor.app.Gate;
import org.fenmetor.app.Outcome;
import org.fenmetor.app.PrivacySettings;
import org.fenmetor.app.SelectionListener;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;
import values.ParkedValues;

public final class PinLockManager {
    /**
     * The four fields are typed Object because an instance plays two roles. As the manager, store
     * and settings are AppSettings, delay is a ProtectDelay read as minutes and extra is a
     * SelectionListener. As a pending record built by getPending, they hold the action name, its
     * value, its Countdown and the new PIN hash.
     */
    public Object store;
    public Object settings;
    public Object extra;
    public Object delay;

    /**
     * Fields do not follow parameter order: the third argument goes to delay and the
     * fourth to extra.
     */
    public PinLockManager(Object store, Object settings, Object delay, Object extra) {
        this.store = store;
        this.settings = settings;
        this.delay = delay;
        this.extra = extra;
    }

    /**
     * Returns null when neither a PIN nor a delay is configured. It also returns null when a
     * parked stop action has finished its countdown, clearing that action so the gate no longer
     * applies. A stop still counting down, or any other pending action, leaves the Gate with its
     * two flags in place.
     */
    public synchronized Gate getStatus() {
        boolean hasPin = this.hasPin();
        // Any value above zero minutes turns the delay on.
        int delayMinutes = ((Number) ((ProtectDelay) this.delay).invoke()).intValue();
        boolean needsDelay;
        Gate gate = new Gate(hasPin, needsDelay = delayMinutes > 0);
        if (!hasPin && !needsDelay) {
            return null;
        }
        PinLockManager pending = this.getPending();
        if (needsDelay && pending != null && ((String) pending.store).equals("stop")) {
            AppSettings device = (AppSettings) this.settings;
            Countdown countdown = (Countdown) pending.delay;
            if (countdown.remaining(device) <= 0L) {
                this.clearPending();
                return null;
            }
        }
        return gate;
    }

    /**
     * Re-banks both stored countdowns against the current clock by writing the remaining
     * milliseconds back with a fresh elapsedRealtime and boot count. A later read then measures
     * only time passed after this call. For example, a lock saved with 60000 ms that now reports
     * 20000 ms left is stored again as 20000. An absent or malformed pin_lock entry is left
     * untouched.
     */
    public synchronized void persistDeadlines() {
        PinLockManager pending = this.getPending();
        if (pending != null) {
            AppSettings store = (AppSettings) this.store;
            Countdown countdown = (Countdown) pending.delay;
            AppSettings device = (AppSettings) this.settings;
            store.putOrRemove("pending_due", countdown.remaining(device) + "," + SystemClock.elapsedRealtime() + "," + device.getBootCount());
        }
        String stored = ((SharedPreferences) ((AppSettings) this.store).prefs).getString("pin_lock", null);
        Countdown lock = null;
        if (stored != null) {
            // The record must split into exactly three comma parts that parse as long, long and
            // int; anything else leaves lock null.
            List<String> parts = StringsKt.split(stored, new char[]{','}, false, 0);
            if (parts.size() == 3) {
                Long when = StringsKt.toLongOrNull((String) parts.get(0));
                if (when != null) {
                    long remainingAtSave = when;
                    Long at = StringsKt.toLongOrNull((String) parts.get(1));
                    if (at != null) {
                        long savedAt = at;
                        Integer boot = StringsKt.toIntOrNull((String) parts.get(2));
                        if (boot != null) {
                            lock = new Countdown(boot, remainingAtSave, savedAt);
                        }
                    }
                }
            }
        }
        if (lock != null) {
            AppSettings store = (AppSettings) this.store;
            AppSettings device = (AppSettings) this.settings;
            store.putOrRemove("pin_lock", lock.remaining(device) + "," + SystemClock.elapsedRealtime() + "," + device.getBootCount());
        }
    }

    /**
     * Writes null for each of the four pending keys, so getPending then finds no pending_what and
     * returns null.
     */
    public void clearPending() {
        for (String key : (List<String>) CollectionsKt.listOf(new String[]{"pending_what", "pending_value", "pending_pin",
                "pending_due"})) {
            ((AppSettings) this.store).putOrRemove(key, null);
        }
    }

    /**
     * Removes the PIN after it is verified. With no PIN there is nothing to do, and it reports
     * done. A refusal from verifyPin (lockout, missing or wrong PIN) is passed straight through.
     * With a delay configured, the removal is parked as pin_clear and applied later by
     * getPendingStatus.
     */
    public synchronized Outcome unlock(String pin) throws NoSuchAlgorithmException,
            InvalidKeySpecException {
        if (!this.hasPin()) {
            return new Outcome("done", null, null, null,
                    null, 30);
        }
        Outcome refused = this.verifyPin(pin);
        if (refused != null) {
            return refused;
        }
        if (((Number) ((ProtectDelay) this.delay).invoke()).intValue() > 0) {
            return this.schedulePending(null, "pin_clear", null);
        }
        ((AppSettings) this.store).putOrRemove("pin", null);
        return new Outcome("done", null, null, null,
                null, 30);
    }

    /**
     * Reports none, or waiting with the wall-clock finish time, or carries out the parked action
     * once its countdown has run out. The keys are cleared before acting, so a second call after
     * completion reports none.
     */
    public synchronized Outcome getPendingStatus() {
        PinLockManager pending = this.getPending();
        if (pending == null) {
            return new Outcome("none", null, null, null,
                    null, 30);
        }
        Countdown countdown = (Countdown) pending.delay;
        AppSettings device = (AppSettings) this.settings;
        if (countdown.remaining(device) > 0L) {
            return new Outcome("waiting", this.getWaitMillis(pending), null, null,
                    null, 28);
        }
        this.clearPending();
        String what = (String) pending.store;
        // pin_clear and pin_change change the stored PIN here, and pin_change writes the hash kept
        // in pending_pin. Any other action, stop included, is returned as an Apply of its name and
        // value for the caller to perform.
        switch (what) {
            case "pin_clear": {
                ((AppSettings) this.store).putOrRemove("pin", null);
                return new Outcome("done", null, null, null,
                        null, 30);
            }
            case "pin_change": {
                ((AppSettings) this.store).putOrRemove("pin", (String) pending.extra);
                return new Outcome("done", null, null, null,
                        null, 30);
            }
        }
        return new Outcome("done", null, null, null,
                new Apply((String) pending.store, pending.settings), 14);
    }

    /**
     * Converts the remaining milliseconds to a wall-clock time: with 90000 ms left, the result is
     * currentTimeMillis plus 90000.
     */
    public long getWaitMillis(PinLockManager pending) {
        AppSettings device = (AppSettings) this.settings;
        return System.currentTimeMillis() + ((Countdown) pending.delay).remaining(device);
    }

    public synchronized boolean hasPin() {
        return ((SharedPreferences) ((AppSettings) this.store).prefs).getString("pin", null) != null;
    }

    /**
     * Returns the wall-clock end of an active lockout, or null. An expired lock is deleted here,
     * while a malformed pin_lock value yields null but stays stored.
     */
    public synchronized Long getLockUntil() {
        Countdown lock = null;
        String stored = ((SharedPreferences) ((AppSettings) this.store).prefs).getString("pin_lock", null);
        if (stored != null) {
            // Same three-part parse as in persistDeadlines.
            List<String> parts = StringsKt.split(stored, new char[]{','}, false, 0);
            if (parts.size() == 3) {
                Long when = StringsKt.toLongOrNull((String) parts.get(0));
                if (when != null) {
                    long remainingAtSave = when;
                    Long at = StringsKt.toLongOrNull((String) parts.get(1));
                    if (at != null) {
                        long savedAt = at;
                        Integer boot = StringsKt.toIntOrNull((String) parts.get(2));
                        if (boot != null) {
                            int bootCount = boot;
                            lock = new Countdown(bootCount, remainingAtSave, savedAt);
                        }
                    }
                }
            }
        }
        if (lock == null) {
            return null;
        }
        long left = lock.remaining((AppSettings) this.settings);
        if (left <= 0) {
            ((AppSettings) this.store).putOrRemove("pin_lock", null);
            return null;
        } else {
            return System.currentTimeMillis() + left;
        }
    }

    /**
     * Reads the parked action back into a record instance. If pending_what is set but pending_due
     * is missing or malformed, every pending key is cleared and null is returned. The same happens
     * when the action has been ready too long.
     */
    public synchronized PinLockManager getPending() {
        SharedPreferences prefs = (SharedPreferences) ((AppSettings) this.store).prefs;
        //What to do, null if nothing is pending.
        String what = prefs.getString("pending_what", null);
        if (what == null) {
            return null;
        }
        //Banked remaining ms, the real-elapsed clock reading and boot count when pending was stored.
        String due = prefs.getString("pending_due", null);
        Countdown decoded = null;
        if (due != null) {
            List<String> parts = StringsKt.split(due, new char[]{','}, false, 0);
            if (parts.size() == 3) {
                Long when = StringsKt.toLongOrNull((String) parts.get(0));
                if (when != null) {
                    long remainingAtSave = when;
                    Long at = StringsKt.toLongOrNull((String) parts.get(1));
                    if (at != null) {
                        long savedAt = at;
                        Integer boot = StringsKt.toIntOrNull((String) parts.get(2));
                        if (boot != null) {
                            decoded = new Countdown(boot, remainingAtSave, savedAt);
                        }
                    }
                }
            }
        }
        PinLockManager pending = null;
        if (decoded != null) {
            // pending_value holds the type-tagged form written by schedulePending.
            Object value = ParkedValues.decodeValue(prefs.getString("pending_value", null));
            //A pending pin change also stores the new pin here.
            String newPin = prefs.getString("pending_pin", null);
            // The four-argument constructor reuses this class as a record: store holds what,
            // settings the value, delay the countdown and extra the new PIN.
            pending = new PinLockManager(what, value, decoded, newPin);
        }
        //Drop the pending action once it has been ready for 15 minutes.
        if (pending != null) {
            Countdown left = (Countdown) pending.delay;
            // remaining goes negative once the countdown is over, and -900000 ms is 15 minutes. An
            // action that ran out 10 minutes ago is still returned, but one 16 minutes past is
            // discarded.
            if (left.remaining((AppSettings) this.settings) > -900000L) {
                return pending;
            }
        }
        this.clearPending();
        return null;
    }

    /**
     * Decides whether a settings change applies now, needs the PIN, or waits out the delay.
     * Non-stop values go through PrivacySettings.validate, and a null result is rejected. The gate
     * for stop depends only on whether a PIN and a delay exist. Other actions pass the current
     * value from the extra listener to PrivacySettings.evaluate.
     */
    public synchronized Outcome requestAction(Object value, String what, String pin)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        //stop carries no value.
        Object checked = what.equals("stop") ? null : PrivacySettings.validate(what, value);
        if (checked == null && !what.equals("stop")) {
            throw new IllegalArgumentException(what + " cannot take " + value);
        }

        Gate needed = what.equals("stop")
                    ? new Gate(this.hasPin(), ((Number) ((ProtectDelay) this.delay).invoke()).intValue() > 0)
                    : PrivacySettings.evaluate(what, ((SelectionListener) this.extra).invoke(what), checked,
                        this.hasPin(), ((Number) ((ProtectDelay) this.delay).invoke()).intValue());

        if (!needed.needsPin && !needed.needsDelay) {
            return new Outcome("done", null, null, null,
                    new Apply(what, checked), 14);
        }

        // Same action as pending: keep the parked countdown from restarting.
        PinLockManager pending = this.getPending();
        // Matching means the same action name and an equal value, and it is answered before the
        // PIN check, so repeating the same change needs no PIN. A different request falls through;
        // if it needs a delay, schedulePending replaces the parked one with a fresh countdown.
        if (pending != null && ((String) pending.store).equals(what) && Intrinsics.areEqual(pending.settings, checked)) {
            Countdown countdown = (Countdown) pending.delay;
            AppSettings device = (AppSettings) this.settings;

            //Still parked in its countdown, so report waiting instead of the apply outcome.
            return countdown.remaining(device) > 0L
                ? new Outcome("waiting", Long.valueOf(this.getWaitMillis(pending)), null, null, null, 28)
                : this.getPendingStatus();
        }

        //2. An active lock needs the PIN first.
        if (needed.needsPin) {
            Outcome refused = this.verifyPin(pin);
            if (refused != null) {
                return refused;
            }
        }

        //3. Correct PIN passes when no countdown was earned.
        if (!needed.needsDelay) {
            return new Outcome("done", null, null, null,
                    new Apply(what, checked), 14);
        }

        //4. Otherwise start the countdown.
        return this.schedulePending(checked, what, null);
    }

    /**
     * Accepts only 4 to 8 ASCII digits, so 1234 passes while 123 or 12a4 throw. The new PIN is
     * hashed before any other check. The first PIN is stored without verification. Replacing an
     * existing PIN requires the current one and, with a delay configured, is parked as pin_change
     * carrying the new hash.
     */
    public synchronized Outcome setPin(String newPin, String currentPin)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        //Reject anything that is not as per format requirements.
        boolean ok = newPin != null && newPin.length() >= 4 && newPin.length() < 9;
        // The loop stops once ok turns false; ok is already false for null, so newPin is never
        // dereferenced then.
        for (int index = 0; ok && index < newPin.length(); ++index) {
            char digit = newPin.charAt(index);
            if (digit < '0' || digit > '9') {
                ok = false;
            }
        }
        if (!ok) {
            throw new IllegalArgumentException("the PIN is 4 to 8 digits");
        }
        Intrinsics.checkNotNull(newPin);
        String encoded = hashPin(newPin);
        // With no PIN yet the new one is stored at once
        if (!this.hasPin()) {
            ((AppSettings) this.store).putOrRemove("pin", encoded);
            return new Outcome("done", null, null, null,
                    null, 30);
        }
        //proof of ownership before replacing PIN
        Outcome failed = this.verifyPin(currentPin);
        if (failed != null) {
            return failed;
        }
        //even successful changes join shared waiting line
        if (((Number) ((ProtectDelay) this.delay).invoke()).intValue() > 0) {
            return this.schedulePending(null, "pin_change", encoded);
        }
        ((AppSettings) this.store).putOrRemove("pin", encoded);
        return new Outcome("done", null, null, null,
                null, 30);
    }

    /**
     * Parks an action by writing all four pending keys and reports its wall-clock finish time. The
     * delay is read as minutes, so 5 becomes 300000 ms, banked in pending_due with the current
     * elapsedRealtime and boot count. Values are tagged by type: true is stored as b:true, 3 as
     * i:3, null as n:, and anything else as s: plus its string form.
     */
    public Outcome schedulePending(Object value, String what, String pendingPin) {
        long ms = ((Number) ((ProtectDelay) this.delay).invoke()).longValue() * 60000L;
        AppSettings store = (AppSettings) this.store;

        store.putOrRemove("pending_what", what);
        String encodedValue = value == null
                ? "n:"
                : value instanceof Boolean
                ? "b:" + value
                : value instanceof Integer
                ? "i:" + value
                : "s:" + value;
        store.putOrRemove("pending_value", encodedValue);
        // pendingPin is written even when null, so a new PIN left by an earlier pin_change does
        // not carry over to another action.
        store.putOrRemove("pending_pin", pendingPin);
        AppSettings device = (AppSettings) this.settings;
        store.putOrRemove("pending_due", ms + "," + String.valueOf(SystemClock.elapsedRealtime()) + "," + device.getBootCount());
        return new Outcome("pending", System.currentTimeMillis() + ms, null, null,
                null, 28);
    }

    /**
     * Returns null when pin matches the stored hash, otherwise an outcome saying why not. A
     * running lockout is reported before the pin is looked at, so even a correct PIN is refused
     * until it ends. An empty pin is refused without counting as a failure.
     */
    public Outcome verifyPin(String pin) throws NoSuchAlgorithmException, InvalidKeySpecException {
        //Check whether an active PIN lockout exists (pin_lock).
        Long lockedUntil = this.getLockUntil();
        if (lockedUntil != null) {
            return new Outcome("locked", null, null, lockedUntil,
                    null, 22);
        }
        if (pin == null || pin.length() == 0) {
            return new Outcome("pin_needed", null, null, null,
                    null, 30);
        }

        // The stored PIN has three ':'-separated parts: iteration count, salt and hash.
        AppSettings store = (AppSettings) this.store;
        SharedPreferences prefs = (SharedPreferences) store.prefs;
        String storedPin = prefs.getString("pin", null);

        boolean accepted;
        List<String> parts;
        Integer iterations;
        // A stored value that is missing, lacks three parts or has a non-numeric count is treated
        // as a mismatch. The attempt is derived with the stored salt and count.
        // MessageDigest.isEqual then compares the full arrays without stopping at the first
        // differing byte.
        if (storedPin != null && (parts = StringsKt.split(storedPin, new char[]{':'}, false, 0)).size() == 3
                && (iterations = StringsKt.toIntOrNull((String) parts.get(0))) != null) {
            int iterationCount = iterations;
            byte[] attemptHash = deriveKey(pin, fromHex((String) parts.get(1)), iterationCount);
            byte[] storedHash = fromHex((String) parts.get(2));
            accepted = MessageDigest.isEqual(attemptHash, storedHash);
        } else {
            accepted = false;
        }
        if (accepted) {
            // Success resets both the failure count and any lock.
            store.putOrRemove("pin_fails", null);
            store.putOrRemove("pin_lock", null);
            return null;
        }

        // Count the failed attempt
        String storedFailureCount = prefs.getString("pin_fails", null);
        Integer parsed = storedFailureCount == null ? null : StringsKt.toIntOrNull(storedFailureCount);
        // Only a correct PIN resets the count, so it keeps growing across lockouts; an unreadable
        // stored count starts again from zero.
        int failures = 1 + (parsed != null ? parsed : 0);
        store.putOrRemove("pin_fails", String.valueOf(failures));

        long lockMs;
        // Every fifth failure locks, doubling each time and capped at 12 doublings. Five failures
        // give 30000 ms, 10 give 60000 and 15 give 120000. From 65 failures on, the lock is 30000
        // << 12 = 122880000 ms.
        if (failures > 0 && failures % 5 == 0) {
            int doublings = failures / 5 - 1;
            lockMs = 30000L << (doublings > 12 ? 12 : doublings);
        } else {
            lockMs = 0;
        }
        // Store the lock
        if (lockMs > 0) {
            AppSettings device = (AppSettings) this.settings;
            store.putOrRemove("pin_lock", lockMs + "," + String.valueOf(SystemClock.elapsedRealtime()) + "," + device.getBootCount());
            return new Outcome("locked", null, null, System.currentTimeMillis() + lockMs,
                    null, 22);
        }
        // The third argument is how many tries remain before the next lock: after 7 failures, 5 -
        // 2 = 3.
        return new Outcome("pin_wrong", null, 5 - failures % 5, null,
                null, 26);
    }

    /** A new PIN's stored form "iterations:saltHex:hashHex": PBKDF2 (HMAC-SHA256) over a random 16-byte salt. */
    private static String hashPin(String pin) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // The count is stored with the hash, so verifyPin keeps using whatever count each PIN was
        // hashed with.
        int iterations = 100000;
        return iterations + ":" + toHex(salt) + ":" + toHex(deriveKey(pin, salt, iterations));
    }

    /** The 256-bit PBKDF2-HMAC-SHA256 key of pin. */
    private static byte[] deriveKey(String pin, byte[] salt, int iterations) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(pin.toCharArray(), salt, iterations, 256)).getEncoded();
    }

    /**
     * Reads two hex digits per byte. parseInt gives 0 to 255, and the cast wraps values above 127
     * to negative bytes, so ff becomes -1. A trailing odd digit is ignored.
     */
    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Formats each byte as two lowercase hex digits. Formatter treats a negative byte as unsigned,
     * so -1 becomes ff, which fromHex turns back into -1.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
