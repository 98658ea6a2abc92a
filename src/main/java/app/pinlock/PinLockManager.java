package app.pinlock;

import transformer.Exporter;
import transformer.Track;

import codec.HexCodec;

import collect.PairList;
import collect.Source;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.media.session.ErrorReporter;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;
import android.util.SparseArray;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.view.LocaleStringAttribute;
import io.flutter.view.StringAttribute;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.Inflater;

import org.fenmetor.app.Apply;
import org.fenmetor.app.AppSettings;
import org.fenmetor.app.Countdown;
import org.fenmetor.app.Gate;
import org.fenmetor.app.Outcome;
import org.fenmetor.app.PrivacySettings;
import org.fenmetor.app.SelectionListener;

import adb.pairing.DeferredTask;

import attr.SpanType;
import cue.Cue;
import internal.Intrinsics;
import logging.Logger;
import pgs.BitmapState;
import strings.StringUtil;
import strings.StringsKt;
import collections.ListsKt;
import values.Closeables;
import common.ResultCallback;
import subtitle.Decoder;
import subtitle.Gap;
import subtitle.Position;
import util.Assertions;
import util.ByteParser;
import util.Consumer;
import util.InflaterUtils;

public final class PinLockManager implements Decoder {
    public Object store;
    public Object settings;
    public Object extra;
    public Object attemptCounter;

    /**
     * Fields do not follow parameter order: the third argument goes to attemptCounter and the
     * fourth to extra.
     */
    public PinLockManager(Object appSettings, Object pendingStore, Object privacySettings, Object appContext) {
        this.store = appSettings;
        this.settings = pendingStore;
        this.attemptCounter = privacySettings;
        this.extra = appContext;
    }

    /**
     * Kind 8 sets up the fields decode uses: two parse buffers and the bitmap state.
     */
    public PinLockManager(int kind) {
        switch (kind) {
            case 8:
                this.store = new ByteParser();
                this.settings = new ByteParser();
                this.attemptCounter = new BitmapState();
                return;
            default:
                {
                    HexCodec first = new HexCodec(18);
                    HexCodec second = new HexCodec(17);
                    this.store = new HashSet<>();
                    this.settings = first;
                    this.attemptCounter = second;
                    return;
                }
        }
    }

    public PinLockManager(Source callback, Payload berTlvEncoder, Payload callbackCertificate, Payload logger) {
        // A null source becomes Source.EMPTY.
        this.store = callback != null ? PairList.copyOf(callback) : Source.EMPTY;
        this.settings = berTlvEncoder;
        this.attemptCounter = callbackCertificate;
        this.extra = logger;
    }

    public PinLockManager() {}

    /**
     * Null when there is no text. Verbatim and locale attributes cover their own ranges; the URL
     * in extra and the locale in attemptCounter span the whole text.
     */
    public SpannableString toSpannable() {
        if ((String) this.store == null) {
            return null;
        }
        SpannableString spannableString = new SpannableString((String) this.store);
        ArrayList attributes = (ArrayList) this.settings;
        if (attributes != null) {
            for (StringAttribute span : (ArrayList<StringAttribute>) attributes) {
                int i = span.start;
                int i2 = span.end;
                int type = SpanType.typeOf(span.type);
                if (type == 0) {
                    spannableString.setSpan(new TtsSpan.Builder<TtsSpan.VerbatimBuilder>("android.type.verbatim").build(), i, i2, 0);
                } else if (type == 1) {
                    LocaleStringAttribute languageSpan = (LocaleStringAttribute) span;
                    spannableString.setSpan(new LocaleSpan(Locale.forLanguageTag(languageSpan.locale)), i, i2, 0);
                }
            }
        }
        String str = (String) this.extra;
        if (str != null && !str.isEmpty()) {
            spannableString.setSpan(new URLSpan((String) this.extra), 0, ((String) this.store).length(), 0);
        }
        String str2 = (String) this.attemptCounter;
        if (str2 != null && !str2.isEmpty()) {
            spannableString.setSpan(new LocaleSpan(Locale.forLanguageTag((String) this.attemptCounter)), 0, ((String) this.store).length(), 0);
        }
        return spannableString;
    }

    public synchronized Gate getStatus() {
        Set<String> set = PrivacySettings.blurKeys;
        boolean hasPin = this.hasPin();
        int intValue = ((Number) ((DeferredTask) this.attemptCounter).invoke()).intValue();
        boolean needsDelay;
        Gate gate = new Gate(hasPin, needsDelay = intValue > 0);
        // Null means no gate at all: no PIN is set and no delay is configured.
        if (!hasPin && !needsDelay) {
            return null;
        }
        PinLockManager pinLockManager = this.getPending();
        // A parked "stop" whose countdown has run out is consumed here and the gate is dropped.
        if (needsDelay && pinLockManager != null && ((String) pinLockManager.store).equals("stop")) {
            AppSettings appSettings = (AppSettings) this.settings;
            Countdown countdown = (Countdown) pinLockManager.attemptCounter;
            if (countdown.remaining(appSettings) <= 0L) {
                this.clearPending();
                return null;
            }
        }
        return gate;
    }

    /**
     * Rebanks both countdowns: each remaining time is stored again with the current clock reading
     * and boot count. A pin_lock value that does not split into three numeric parts is left as it
     * is.
     */
    public synchronized void persistDeadlines() {
        PinLockManager pinLockManager = this.getPending();
        if (pinLockManager != null) {
            AppSettings appSettings = (AppSettings) this.store;
            Countdown countdown = (Countdown) pinLockManager.attemptCounter;
            AppSettings appSettings2 = (AppSettings) this.settings;
            appSettings.putOrRemove("pending_due", countdown.remaining(appSettings2) + "," + SystemClock.elapsedRealtime() + "," + appSettings2.getBootCount());
        }
        String string = ((SharedPreferences) ((AppSettings) this.store).prefs).getString("pin_lock", null);
        Countdown countdown = null;
        if (string != null) {
            List<String> parts = StringUtil.split(string, new char[]{','});
            if (parts.size() == 3) {
                Long l = StringsKt.toLongOrNull((String) parts.get(0));
                if (l != null) {
                    long longValue = l;
                    Long savedAt = StringsKt.toLongOrNull((String) parts.get(1));
                    if (savedAt != null) {
                        long longValue2 = savedAt;
                        Integer i = StringsKt.toIntOrNull((String) parts.get(2));
                        if (i != null) {
                            countdown = new Countdown(i, longValue, longValue2);
                        }
                    }
                }
            }
        }
        if (countdown != null) {
            AppSettings appSettings = (AppSettings) this.store;
            AppSettings appSettings2 = (AppSettings) this.settings;
            appSettings.putOrRemove("pin_lock", countdown.remaining(appSettings2) + "," + SystemClock.elapsedRealtime() + "," + appSettings2.getBootCount());
        }
    }

    /**
     * All four keys go together, so getPending never finds half of an action.
     */
    public void clearPending() {
        for (String key : (List<String>) ListsKt.listOf(new String[]{"pending_what", "pending_value", "pending_pin",
                "pending_due"})) {
            ((AppSettings) this.store).putOrRemove(key, null);
        }
    }

    // Decoder implementation

    @Override
    public void decode(byte[] b, int n, int n1, Position syncMarker, Consumer cueConsumer) {
        ByteParser c = (ByteParser) this.store;
        c.reset(n + n1, b);
        c.setPosition(n);
        if(c.bytesLeft() > 0 && (c.data[c.position] & 0xFF) == 120) {
            // zlib-compressed data starts with 0x78
            if((Inflater) this.extra == null) {
                // Created once and reused for later calls.
                this.extra = new Inflater();
            }
            Inflater inflater = (Inflater) this.extra;
            ByteParser buffer = (ByteParser) this.settings;
            // If inflation fails, parsing continues on the bytes as they were.
            if(InflaterUtils.inflate(c, buffer, inflater)) {
                byte[] inflated = buffer.data;
                c.reset(buffer.limit, inflated);
            }
        }

        // State left from an earlier call is discarded; a picture is built only from segments
        // within this call.
        BitmapState state = (BitmapState) this.attemptCounter;
        state.planeWidth = 0;
        state.planeHeight = 0;
        state.bitmapX = 0;
        state.bitmapY = 0;
        state.bitmapWidth = 0;
        state.bitmapHeight = 0;
        ByteParser pixelData = state.bitmapData;
        pixelData.resize(0);
        state.colorsSet = false;
        List<Cue> lists = new ArrayList<>();
        // Each segment starts with a 3-byte header: a type byte and a 16-bit length.
        while(c.bytesLeft() >= 3) {
            int limit = c.limit;
            int sectionType = c.readUnsignedByte();
            int segmentLength = c.readUnsignedShort();
            int nextSegmentStart = c.position + segmentLength;

            Cue cue = null;
            // A segment running past the data jumps to the end, which ends the loop.
            if(nextSegmentStart > limit) {
                c.setPosition(limit);
            }
            else {
                int[] colors = state.colors;
                switch (sectionType) {
                    case 128:
                        int bitsLength;
                        // A bitmap is built only when plane size, object size, a palette and a
                        // completely filled pixel buffer are all present; otherwise this segment
                        // only resets state.
                        if(state.planeWidth != 0 && state.planeHeight != 0 && state.bitmapWidth != 0 && state.bitmapHeight != 0 && (bitsLength = pixelData.limit) != 0 && pixelData.position == bitsLength && state.colorsSet) {
                            pixelData.setPosition(0);
                            int planeSize = state.bitmapWidth * state.bitmapHeight;
                            int[] planes = new int[planeSize];
                            int plane_count = 0;
                            while (plane_count < planeSize) {
                                int bit = pixelData.readUnsignedByte();
                                int next;
                                // A nonzero byte is one pixel of that palette index.
                                if (bit != 0) {
                                    next = plane_count + 1;
                                    planes[plane_count] = colors[bit];
                                } else {
                                    bit = pixelData.readUnsignedByte();
                                    if (bit == 0) {
                                        // Two zero bytes end a line: nothing is written and
                                        // plane_count stays put.
                                        continue;
                                    }
                                    // run length: 6 bits, or 14 bits when bit 6 is set
                                    int run = (bit & 0x40) == 0 ? bit & 0x3f : (bit & 0x3f) << 8 | pixelData.readUnsignedByte();
                                    // color: palette entry 0 unless bit 7 is set
                                    int color = (bit & 0x80) == 0 ? colors[0] : colors[pixelData.readUnsignedByte()];
                                    // Clamped so a run longer than the bitmap stops at its last
                                    // pixel.
                                    next = Math.min(run + plane_count, planeSize);
                                    Arrays.fill(planes, plane_count, next, color);
                                }
                                plane_count = next;
                            }
                            Bitmap bitmap = Bitmap.createBitmap(planes, state.bitmapWidth, state.bitmapHeight, Bitmap.Config.ARGB_8888);
                            float f1 = state.bitmapX;
                            float f2 = state.planeWidth;
                            float f3 = state.bitmapY;
                            float f4 = state.planeHeight;
                            float f5 = state.bitmapWidth / f2;
                            float f6 = state.bitmapHeight / f4;
                            // Position and size are fractions of the plane: bitmapX 480 on a
                            // 1920-wide plane gives 0.25.
                            cue = new Cue(null, null, null, bitmap, f3 / f4, 0, 0, f1 / f2, 0, Integer.MIN_VALUE,
                                    -3.4028235E38F, f5, f6, false, -16777216, Integer.MIN_VALUE, 0.0F);

                        }
                        state.planeWidth = 0;
                        state.planeHeight = 0;
                        state.bitmapX = 0;
                        state.bitmapY = 0;
                        state.bitmapWidth = 0;
                        state.bitmapHeight = 0;
                        pixelData.resize(0);
                        state.colorsSet = false;
                        break;
                    case 20:
                        // Two header bytes and then 5-byte entries, so the length must leave
                        // remainder 2: 12 gives 2 entries. Any other length ignores the segment
                        // and keeps the old palette.
                        if(segmentLength % 5 != 2) {
                            break;
                        }
                        else {
                            c.skipBytes(2);
                            Arrays.fill(colors, 0);
                        }

                        // Each entry is index, Y, Cr, Cb, alpha; chroma is centred on 128 before
                        // conversion.
                        for(int hex_index = 0; hex_index < segmentLength / 5; hex_index++) {
                            int index = c.readUnsignedByte();
                            int y = c.readUnsignedByte();
                            int cr = c.readUnsignedByte() - 128;
                            int cb = c.readUnsignedByte() - 128;
                            int alpha = c.readUnsignedByte();
                            // YCbCr to RGB with the BT.601 full-range coefficients; results are
                            // clamped to 0..255 below.
                            int red = (int) (y + 1.402 * cr);
                            int green = (int) (y - 0.34414 * cb - 0.71414 * cr);
                            int blue = (int) (y + 1.772 * cb);
                            // Out-of-range indexes are skipped only after their 5 bytes are read,
                            // so the stream stays aligned.
                            if (index >= colors.length) {
                                continue;
                            }
                            colors[index] = alpha << 24 | InflaterUtils.constrain(red, 0, 255) << 16 | InflaterUtils.constrain(green, 0, 255) << 8 | InflaterUtils.constrain(blue, 0, 255);
                        }

                        state.colorsSet = true;
                        break;
                    case 21:
                        {
                            if (segmentLength < 4) {
                                break;
                            }
                            c.skipBytes(3);
                            // The three skipped bytes precede the sequence flag; bit 7 marks the
                            // first fragment of an object.
                            boolean isFirstSequence = (0x80 & c.readUnsignedByte()) != 0;
                            int remainingLength = segmentLength - 4;
                            if (isFirstSequence) {
                                if (remainingLength < 7) {
                                    break;
                                }
                                // The 24-bit length includes the 4 bytes of width and height,
                                // hence the subtraction; the first fragment's header is 4 + 3 + 4
                                // = 11 bytes.
                                int objectDataLength = c.readUnsignedInt24();
                                if (objectDataLength < 4) {
                                    break;
                                }
                                state.bitmapWidth = c.readUnsignedShort();
                                state.bitmapHeight = c.readUnsignedShort();
                                objectDataLength -= 4;
                                pixelData.resize(objectDataLength);
                                remainingLength = segmentLength - 11;
                            }

                            int x = pixelData.position;
                            int dataLimit = pixelData.limit;
                            // Later fragments append where the last one stopped; bytes beyond the
                            // declared size are dropped.
                            if (x < dataLimit && remainingLength > 0) {
                                int sizeToRead = Math.min(remainingLength, dataLimit - x);
                                c.readBytes(pixelData.data, x, sizeToRead);
                                pixelData.setPosition(x + sizeToRead);
                            }
                            break;
                        }
                    case 22:
                        // 19 bytes = width 2 + height 2 + 11 skipped + x 2 + y 2.
                        if (segmentLength < 19) {
                            break;
                        }
                        state.planeWidth = c.readUnsignedShort();
                        state.planeHeight = c.readUnsignedShort();
                        c.skipBytes(11);
                        state.bitmapX = c.readUnsignedShort();
                        state.bitmapY = c.readUnsignedShort();
                        break;
                    default:
                        break;
                }
                // Resumes at the declared segment end, however much the case consumed.
                c.setPosition(nextSegmentStart);
            }

            if(cue != null) {
                lists.add(cue);
            }
        }

        Gap gap = new Gap(lists, -9223372036854775807L, -9223372036854775807L);
        cueConsumer.accept(gap);
    }

    public synchronized Outcome unlock(String pin) throws NoSuchAlgorithmException,
            InvalidKeySpecException {
        if (!this.hasPin()) {
            return new Outcome("done", null, null, null,
                    null, 30);
        }
        Outcome waiting = this.verifyPin(pin);
        if (waiting != null) {
            return waiting;
        }
        // With a delay configured, removing the PIN goes through the same countdown as other
        // actions and is finished by getPendingStatus.
        if (((Number) ((DeferredTask) this.attemptCounter).invoke()).intValue() > 0) {
            return this.schedulePending(null, "pin_clear", null);
        }
        ((AppSettings) this.store).putOrRemove("pin", null);
        return new Outcome("done", null, null, null,
                null, 30);
    }

    public synchronized Outcome getPendingStatus() {
        PinLockManager p = this.getPending();
        if (p == null) {
            return new Outcome("none", null, null, null,
                    null, 30);
        }
        Countdown w = (Countdown) p.attemptCounter;
        AppSettings s = (AppSettings) this.settings;
        if (w.remaining(s) > 0L) {
            return new Outcome("waiting", this.getWaitMillis(p), null, null,
                    null, 28);
        }
        // Pending keys are cleared before the action is applied, so a second call reports "none"
        // instead of applying it twice.
        this.clearPending();
        String what = (String) p.store;
        switch (what) {
            case "pin_clear": {
                ((AppSettings) this.store).putOrRemove("pin", null);
                return new Outcome("done", null, null, null,
                        null, 30);
            }
            case "pin_change": {
                ((AppSettings) this.store).putOrRemove("pin", (String) p.extra);
                return new Outcome("done", null, null, null,
                        null, 30);
            }
        }
        // Any other action is handed back to the caller to apply, with the value decoded from
        // pending_value.
        return new Outcome("done", null, null, null,
                new Apply((String) p.store, p.settings), 14);
    }

    public long getWaitMillis(PinLockManager p) {
        AppSettings s = (AppSettings) this.settings;
        return System.currentTimeMillis() + ((Countdown) p.attemptCounter).remaining(s);
    }

    public ResultCallback getBuffer(int groupIndex, int sampleIndex) {
        Track group = (Track) ((ArrayList) this.store).get(groupIndex);
        SparseArray buffers = group.entries;
        // The sample must already be present for that track.
        Assertions.checkState(InflaterUtils.contains(buffers, sampleIndex));
        return (ResultCallback) buffers.get(sampleIndex);
    }

    public synchronized boolean hasPin() {
        return ((SharedPreferences) ((AppSettings) this.store).prefs).getString("pin", null) != null;
    }

    public Exporter getExporter(int sampleIndex) {
        return (Exporter) ((SparseArray) this.settings).get(sampleIndex);
    }

    public File getLibraryFile(Context context) {
        // mapLibraryName gives the platform file name, "libflutter.so" on Android, placed in the
        // app's private "lib" directory.
        String str = System.mapLibraryName("flutter");
        File dir = context.getDir("lib", 0);
        return new File(dir, str);
    }

    /**
     * True only if every track has a known expected count (-1 means unknown) matching its entries;
     * an empty track list gives true.
     */
    public boolean isFinished() {
        ArrayList tracks = (ArrayList) this.store;
        boolean allPendingSamplesWritten = true;
        for (int i = 0; i < tracks.size(); i++) {
            Track trackState = (Track) tracks.get(i);
            if (trackState.expectedCount == -1) {
                allPendingSamplesWritten = false;
            } else if (trackState.expectedCount != trackState.entries.size()) {
                return false;
            }
        }
        return allPendingSamplesWritten;
    }

    /**
     * Returns wall-clock milliseconds when the lock ends; an expired lock string is removed so
     * later calls see no lock.
     */
    public synchronized Long getLockUntil() {
        Countdown lock = null;
        String stored = ((SharedPreferences) ((AppSettings) this.store).prefs).getString("pin_lock", null);
        if (stored != null) {
            List<String> parts = StringUtil.split(stored, new char[]{','});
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

    public void log(String msg, Object... args) {
        // Locale.US keeps number formatting independent of the device locale; the message is
        // formatted even when extra is null, but only passed on otherwise.
        String message = String.format(Locale.US, msg, args);
        if ((Logger) this.extra != null) {
            FlutterJNI.log(message);
        }
    }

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
            List<String> parts = StringUtil.split(due, new char[]{','});
            if (parts.size() == 3) {
                Long t = StringsKt.toLongOrNull((String) parts.get(0));
                if (t != null) {
                    long remainingAtSave = t;
                    Long ms = StringsKt.toLongOrNull((String) parts.get(1));
                    if (ms != null) {
                        long savedAt = ms;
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
            Object value = Closeables.decodeValue(prefs.getString("pending_value", null));
            //A pending pin change also stores the new pin here.
            String newPin = prefs.getString("pending_pin", null);
            // The four-argument constructor reuses this class as a record: store holds what,
            // settings the value, attemptCounter the countdown and extra the new PIN.
            pending = new PinLockManager(what, value, decoded, newPin);
        }
        //Drop the pending action once it has been ready for 15 minutes.
        if (pending != null) {
            Countdown left = (Countdown) pending.attemptCounter;
            if (left.remaining((AppSettings) this.settings) > -900000L) {
                return pending;
            }
        }
        this.clearPending();
        return null;
    }

    public void addExporter(int trackType, Exporter exporter) {
        SparseArray DEFAULT_EXPORTERS = (SparseArray) this.settings;
        Assertions.checkStateWithMessage("Exactly one SampleExporter can be added for each track type.",
                !InflaterUtils.contains(DEFAULT_EXPORTERS, trackType));
        DEFAULT_EXPORTERS.put(trackType, exporter);
    }

    public synchronized Outcome requestAction(Object value, String what, String pin)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        //stop carries no value.
        Object checked = what.equals("stop") ? null : PrivacySettings.validate(what, value);
        // Only "stop" may have a null checked value; any other value rejected by validate is an
        // exception, not an outcome.
        if (checked == null && !what.equals("stop")) {
            throw new IllegalArgumentException(what + " cannot take " + value);
        }

        Set<String> set = PrivacySettings.blurKeys;
        Gate needed = what.equals("stop")
                    ? new Gate(this.hasPin(), ((Number) ((DeferredTask) this.attemptCounter).invoke()).intValue() > 0)
                    : PrivacySettings.evaluate(what, ((SelectionListener) this.extra).invoke(what), checked,
                        this.hasPin(), ((Number) ((DeferredTask) this.attemptCounter).invoke()).intValue());

        if (!needed.needsPin && !needed.needsDelay) {
            return new Outcome("done", null, null, null,
                    new Apply(what, checked), 14);
        }

        // Same action as pending: keep the parked countdown from restarting.
        PinLockManager p = this.getPending();
        // areEqual compares null-safely, so a stop request (value null) matches a pending stop.
        // The match is checked before the PIN, so repeating a parked request needs no PIN.
        if (p != null && ((String) p.store).equals(what) && Intrinsics.areEqual(p.settings, checked)) {
            Countdown w = (Countdown) p.attemptCounter;
            AppSettings s = (AppSettings) this.settings;

            //Still parked in its countdown, so report waiting instead of the apply outcome.
            return w.remaining(s) > 0L
                ? new Outcome("waiting", Long.valueOf(this.getWaitMillis(p)), null, null, null, 28)
                : this.getPendingStatus();
        }

        //2. An active lock needs the PIN first.
        if (needed.needsPin) {
            Outcome locked = this.verifyPin(pin);
            if (locked != null) {
                return locked;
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

    public synchronized Outcome setPin(String newPin, String currentPin)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        Set<String> set = PrivacySettings.blurKeys;
        //Reject anything that is not as per format requirements.
        boolean ok = newPin != null && newPin.length() >= 4 && newPin.length() < 9;
        for (int index = 0; ok && index < newPin.length(); ++index) {
            char c0 = newPin.charAt(index);
            if (c0 < '0' || c0 >= ':') {
                ok = false;
            }
        }
        if (!ok) {
            throw new IllegalArgumentException("the PIN is 4 to 8 digits");
        }
        Intrinsics.checkNotNull(newPin);
        // Hashed before any check, so the same encoded string is either stored at once or parked
        // in pending_pin.
        String encoded = ErrorReporter.hashPin(newPin);
        //init PIN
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
        if (((Number) ((DeferredTask) this.attemptCounter).invoke()).intValue() > 0) {
            // The new PIN waits hashed in pending_pin and becomes active only when
            // getPendingStatus finds the countdown over.
            return this.schedulePending(null, "pin_change", encoded);
        }
        ((AppSettings) this.store).putOrRemove("pin", encoded);
        return new Outcome("done", null, null, null,
                null, 30);
    }

    public Outcome schedulePending(Object value, String what, String pendingPin) {
        // The delay setting is in minutes: 3 gives 180000 ms. It is read once here, so changing
        // the setting later does not alter an action already parked.
        long ms = ((Number) ((DeferredTask) this.attemptCounter).invoke()).longValue() * 60000L;
        AppSettings settings = (AppSettings) this.store;

        settings.putOrRemove("pending_what", what);
        // The type tag lets getPending tell Boolean and Integer values from strings when it
        // decodes pending_value; null is stored as "n:".
        String encodedValue = value == null
                ? "n:"
                : value instanceof Boolean
                ? "b:" + value
                : value instanceof Integer
                ? "i:" + value
                : "s:" + value;
        settings.putOrRemove("pending_value", encodedValue);
        settings.putOrRemove("pending_pin", pendingPin);
        AppSettings p = (AppSettings) this.settings;
        // elapsedRealtime counts from the last boot, so the boot count is stored beside it to tie
        // the reading to that boot.
        settings.putOrRemove("pending_due", ms + "," + String.valueOf(SystemClock.elapsedRealtime()) + "," + p.getBootCount());
        return new Outcome("pending", System.currentTimeMillis() + ms, null, null,
                null, 28);
    }

    public Outcome verifyPin(String pin) throws NoSuchAlgorithmException, InvalidKeySpecException {
        //Check whether an active PIN lockout exists (pin_lock).
        Long locked = this.getLockUntil();
        // An active lock answers before the PIN is looked at, so attempts made during a lock
        // neither pass nor add to pin_fails.
        if (locked != null) {
            return new Outcome("locked", null, null, locked,
                    null, 22);
        }
        if (pin == null || pin.length() == 0) {
            return new Outcome("pin_needed", null, null, null,
                    null, 30);
        }

        // The stored PIN has three ':'-separated parts: iteration count, salt and hash.
        AppSettings stored = (AppSettings) this.store;
        SharedPreferences prefs = (SharedPreferences) stored.prefs;
        String scheme = prefs.getString("pin", null);

        boolean accepted;
        List<String> parts;
        Integer iterations;
        // A missing or malformed stored PIN makes every attempt count as a failure, feeding the
        // lockout like a wrong PIN.
        if (scheme != null && (parts = StringUtil.split(scheme, new char[]{':'})).size() == 3
                && (iterations = StringsKt.toIntOrNull((String) parts.get(0))) != null) {
            int iterationCount = iterations;
            byte[] hashBytes = ErrorReporter.deriveKey(pin, ErrorReporter.fromHex((String) parts.get(1)), iterationCount);
            byte[] inputBytes = ErrorReporter.fromHex((String) parts.get(2));
            // isEqual compares the whole arrays, however early they differ.
            accepted = MessageDigest.isEqual(hashBytes, inputBytes);
        } else {
            accepted = false;
        }
        // Success resets the failure count and lifts any lock; null tells callers to go on.
        if (accepted) {
            stored.putOrRemove("pin_fails", null);
            stored.putOrRemove("pin_lock", null);
            return null;
        }

        //Count fail Attempt
        String storedFailureCount = prefs.getString("pin_fails", null);
        Integer parsed = storedFailureCount == null ? null : StringsKt.toIntOrNull(storedFailureCount);
        // The count is reset only by a correct PIN, never by a lock, so lock lengths keep growing
        // across lockouts. An unparsable stored count restarts at 1.
        int failures = 1 + (parsed != null ? parsed : 0);
        stored.putOrRemove("pin_fails", String.valueOf(failures));
        Set<String> set = PrivacySettings.blurKeys;

        long lockMs;
        // Every fifth failure locks, and each further block of five doubles the time: 5 failures
        // give 30000 ms, 10 give 60000 ms, 15 give 120000 ms. The shift stops at 12, so from 65
        // failures on each lock is 30000 << 12 = 122880000 ms, about 34 hours.
        if (failures > 0 && failures % 5 == 0) {
            int i = failures / 5 - 1;
            lockMs = 30000L << (i > 12 ? 12 : i);
        } else {
            lockMs = 0;
        }
        //Update lock data
        if (lockMs > 0) {
            AppSettings p = (AppSettings) this.settings;
            // Same "remaining,elapsedRealtime,bootCount" form as pending_due, so getLockUntil and
            // persistDeadlines read it back as a Countdown.
            stored.putOrRemove("pin_lock", lockMs + "," + String.valueOf(SystemClock.elapsedRealtime()) + "," + p.getBootCount());
            return new Outcome("locked", null, null, System.currentTimeMillis() + lockMs,
                    null, 22);
        }
        // Reached only when failures is not a multiple of five, so the attempts left before the
        // next lock are 1 to 4; 3 failures give 2.
        return new Outcome("pin_wrong", null, 5 - failures % 5, null,
                null, 26);
    }
}
