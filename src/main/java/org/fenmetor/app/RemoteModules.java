/*
 * Three RemoteSource objects map "settings", "places" and "status" commands to reply values, and
 * the static helpers below do the work they share. Each request switches on the command string,
 * and an unknown command throws ReplyException with key "unsupported". The city registry is read
 * from assets once and cached in a volatile field for search, lookup and prayerTimes. The settings
 * commands send every PinLockManager outcome through reply, which first writes an approved change
 * to the "settings" preferences, or stops FilterService, and then pushes the new state to the UI.
 */
package org.fenmetor.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import adb.pairing.PairingFunction;
import app.pinlock.PinLockManager;
import kotlin.io.ByteStreamsKt;

/** The channel's "<source>.<command>" groups that RemoteRouter lists beside FixController. */
public final class RemoteModules {

    /**
     * settings.*: the PIN lock and the delayed protected changes. setPin {pin, current},
     * unlock {pin}, status, request {key, value, pin} (key "stop" stops the filter), pending.
     * A PIN call answers its outcome: {status, until, triesLeft, lockedUntil}.
     */
    public static final RemoteSource settings = new RemoteSource() {
        @Override
        public String name() {
            return "settings";
        }

        @Override
        public Map<String, Object> describe(SourceHost host) {
            // The PIN manager is fetched for the bridge's activity on each call, so the feature
            // headers show the lock as it is right now.
            PinLockManager lock = PinLock.INSTANCE.getManager(host.bridge.activity);
            PinLockManager pending = lock.getPending();
            Map<String, Object> headers = new LinkedHashMap<>();
            headers.put("pin", lock.hasPin());
            // Both pending fields are null when no protected change is waiting; otherwise they
            // give its stored key and the wait that getWaitMillis reports.
            headers.put("pending", pending == null ? null : pending.store);
            headers.put("pendingUntil", pending == null ? null : lock.getWaitMillis(pending));
            return headers;
        }

        @Override
        public Object request(SourceHost host, String command, Map<String, Object> args) throws Exception {
            PinLockManager lock = PinLock.INSTANCE.getManager(host.bridge.activity);
            // The catch turns any IllegalArgumentException, including the missing-key one thrown
            // below, into a ReplyException with key "bad_args" and the same message; a null
            // message becomes the text "null".
            try {
                switch (command) {
                    case "setPin":
                        // Each PIN call goes through reply, so a change that the outcome approves
                        // is written before the answer is built.
                        return reply(host, lock.setPin((String) args.get("pin"), (String) args.get("current")));
                    case "unlock":
                        return reply(host, lock.unlock((String) args.get("pin")));
                    case "status": {
                        Map<String, Object> status = new LinkedHashMap<>();
                        status.put("pin", lock.hasPin());
                        status.put("lockedUntil", lock.getLockUntil());
                        return status;
                    }
                    case "request": {
                        String key = (String) args.get("key");
                        if (key == null) {
                            throw new IllegalArgumentException("key");
                        }
                        // The value is passed on as sent; validation and the gate are left to
                        // requestAction, which takes value, key and pin in that order.
                        return reply(host, lock.requestAction(args.get("value"), key, (String) args.get("pin")));
                    }
                    case "pending": {
                        PinLockManager pending = lock.getPending();
                        // This outcome also goes through reply, and the pending change's key is
                        // added to the map reply returns.
                        Map<String, Object> status = reply(host, lock.getPendingStatus());
                        status.put("key", pending == null ? null : pending.store);
                        return status;
                    }
                    // The bundled tones (ToneLibrary): tones, installTone {key} (set as the default when the
                    // app may write system settings), playTone {key}, stopTone.
                    case "tones":
                        return tones(host.bridge.activity);
                    case "installTone":
                        // The tone is looked up by its "key" argument, and the installTone helper
                        // below does the install.
                        return installTone(host.bridge.activity, ToneLibrary.findTone((String) args.get("key")));
                    case "playTone":
                        playTone(host.bridge.activity, ToneLibrary.findTone((String) args.get("key")));
                        // Playing gives no reply value, so the caller gets null.
                        return null;
                    case "stopTone":
                        ToneLibrary.INSTANCE.stopPlayer();
                        return null;
                    default:
                        throw new ReplyException("unsupported", "settings." + command);
                }
            } catch (IllegalArgumentException e) {
                throw new ReplyException("bad_args", String.valueOf(e.getMessage()));
            }
        }
    };

    /**
     * places.*: the city registry. search {query, limit}: cities with a name in any language matching
     * (normalizeArabic keys), best first; lookup {id} (a city id or custom:lat,lon,zone): its label and
     * suggested method; methods: the calculation methods' names, by prayer_method index.
     */
    public static final RemoteSource places = new RemoteSource() {
        @Override
        public String name() {
            return "places";
        }

        @Override
        public Map<String, Object> describe(SourceHost host) {
            return new LinkedHashMap<>();
        }

        @Override
        public Object request(SourceHost host, String command, Map<String, Object> args) throws Exception {
            // The current app language picks the labels in every reply and, for search, the name
            // used to order equal hits.
            UiActivity activity = host.bridge.activity;
            String lang = LocaleHelper.getCurrentLanguage(activity);
            switch (command) {
                case "search": {
                    Object limit = args.get("limit");
                    List<Map<String, Object>> hits = new ArrayList<>();
                    for (City city : search(loadRegistry(activity), (String) args.get("query"), lang,
                            limit instanceof Number ? ((Number) limit).intValue() : 20)) {
                        // Each hit is described with the city's id and the city's own latitude,
                        // longitude and zone, as a lookup of that id would give.
                        hits.add(describePlace(city.id, new Place(null, city, city.latitude, city.longitude,
                                city.zone.getValue()), lang));
                    }
                    return hits;
                }
                case "lookup": {
                    String id = (String) args.get("id");
                    // A missing id skips the lookup and ends as bad_args with the message "no
                    // place null".
                    Place place = id == null ? null : CityParser.resolveLocation(id, loadRegistry(activity));
                    if (place == null) {
                        throw new ReplyException("bad_args", "no place " + id);
                    }
                    return describePlace(id, place, lang);
                }
                case "methods": {
                    List<String> names = new ArrayList<>();
                    // The list keeps the order of calculationMethods, so a name's position is the
                    // prayer_method index it stands for.
                    for (Object method : PrayerTimesCalculator.calculationMethods) {
                        names.add(((CalcParams) method).name);
                    }
                    return names;
                }
                default:
                    throw new ReplyException("unsupported", "places." + command);
            }
        }
    };

    /**
     * status.*: prayerTimes (today's, for the chosen place), smsLog (the replies sent, newest first),
     * smsPermission (whether this app may send SMS at all) and requestSmsPermissions (for the SMS reply).
     */
    public static final RemoteSource status = new RemoteSource() {
        @Override
        public String name() {
            return "status";
        }

        @Override
        public Map<String, Object> describe(SourceHost host) {
            return new LinkedHashMap<>();
        }

        @Override
        public Object request(SourceHost host, String command, Map<String, Object> args) throws Exception {
            UiActivity activity = host.bridge.activity;
            switch (command) {
                case "prayerTimes":
                    return prayerTimes(activity);
                case "smsLog": {
                    List<Map<String, Object>> entries = new ArrayList<>();
                    // Each log entry is a Pair of the send time and the number, and becomes an
                    // {at, number} map.
                    for (Object entry : PhoneStateHandler.readSmsLog(activity)) {
                        Map<String, Object> line = new LinkedHashMap<>();
                        line.put("at", ((Pair) entry).getFirst());
                        line.put("number", ((Pair) entry).getSecond());
                        entries.add(line);
                    }
                    return entries;
                }
                case "smsPermission":
                    return PhoneStateHandler.hasSmsPermission(activity);
                case "requestSmsPermissions": {
                    // The call state with the caller's number, and sending: those not granted yet are asked for.
                    List<String> missing = new ArrayList<>();
                    // Both permission groups are checked in turn, phone permissions first.
                    for (String[] group : new String[][]{PhoneStateHandler.PHONE_PERMISSIONS, PhoneStateHandler.SMS_PERMISSIONS}) {
                        for (String permission : group) {
                            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
                        }
                    }
                    // The request, with code 9, is made only when something is missing. The reply
                    // is the list as it was before the user answers, and an empty list means all
                    // were already granted.
                    if (!missing.isEmpty()) activity.requestPermissions(missing.toArray(new String[0]), 9);
                    return missing;
                }
                default:
                    throw new ReplyException("unsupported", "status." + command);
            }
        }
    };

    /**
     * The field stays null until a read succeeds. A failed read leaves it null, so the next call
     * tries again, and two first calls at once may each parse the file, with the last write kept.
     */
    private static volatile List<City> registry;

    /** The bundled city registry (assets/cities.tsv), read once. */
    public static List<City> loadRegistry(Context context) throws IOException {
        List<City> cities = registry;
        if (cities == null) {
            // try-with-resources closes the asset stream even when parsing throws, and the
            // IOException goes to the caller.
            try (InputStream in = context.getAssets().open("cities.tsv")) {
                cities = CityParser.parseCities(new String(ByteStreamsKt.readBytes(in), StandardCharsets.UTF_8));
            }
            registry = cities;
        }
        return cities;
    }

    /**
     * The cities with a name matching query, at most limit: whole name first, then a name's start, then any
     * part; among equals those in this device's time zone, then by their name in lang.
     */
    static List<City> search(List<City> cities, String query, String lang, int limit) {
        // A null query is searched as the empty string. With an empty key, every name is skipped
        // by the continue below, so every city keeps rank Integer.MAX_VALUE.
        String key = CityParser.normalizeArabic(query == null ? "" : query);
        List<Object> ranked = new ArrayList<>();
        for (City city : cities) {
            int rank = Integer.MAX_VALUE;
            for (String name : city.names.values()) {
                String normalized = CityParser.normalizeArabic(name);
                if (key.isEmpty() || normalized.isEmpty()) continue;
                // A city's rank is its best name's rank. For key "mak": a name normalized to "mak"
                // gives 0, "makkah" gives 1, "al mak" gives 2, and any other name leaves
                // MAX_VALUE.
                rank = Math.min(rank, normalized.equals(key) ? 0 : normalized.startsWith(key) ? 1
                        : normalized.contains(key) ? 2 : Integer.MAX_VALUE);
            }
            // Every city gets a pair, even one with no matching name, and the matches function
            // decides which pairs stay.
            ranked.add(new Pair(city, rank));
        }
        PairingFunction matches = new PairingFunction(6);
        PairingFunction toCity = new PairingFunction(7);
        List<Object> hits = new ArrayList<>();
        for (Object pair : ranked) {
            if ((Boolean) matches.invoke(pair)) hits.add(pair);
        }
        // The comparators are nested: rank first, then the device's time zone id, then the city's
        // name in lang.
        hits.sort(new CityOrderComparator(new CityOrderComparator(new RankComparator(),
                ZoneId.systemDefault().getId(), 0), lang, 1));
        List<City> result = new ArrayList<>();
        // The limit is clamped to the range 0 to hits.size(). A negative limit returns nothing,
        // and a limit of 50 with 12 hits returns all 12.
        for (Object pair : hits.subList(0, Math.min(Math.max(limit, 0), hits.size()))) {
            result.add((City) toCity.invoke(pair));
        }
        return result;
    }

    /**
     * For a place with no registry city, such as a custom one, countryCode and method are null,
     * while label, coordinates and zone are still filled in.
     */
    static Map<String, Object> describePlace(String id, Place place, String lang) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("label", place.labelFor(lang));
        map.put("countryCode", place.registry == null ? null : place.registry.countryCode);
        // The suggested method comes from the registry city's country code.
        map.put("method", place.registry == null ? null : CityParser.methodForCountry(place.registry.countryCode));
        map.put("lat", place.latitude);
        map.put("lon", place.longitude);
        map.put("zone", place.zone.getId());
        return map;
    }

    /** Today's five prayers at the chosen place ({place: null} when none is chosen). */
    static Map<String, Object> prayerTimes(Context context) throws IOException {
        AppSettings settings = new AppSettings(context, 0);
        // The stored prayer place is resolved against the registry, as lookup does, and a null
        // place gives {place: null, times: []} with no date.
        Place place = CityParser.resolveLocation(settings.getPrayerPlace(), loadRegistry(context));
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("place", place == null ? null : place.labelFor(LocaleHelper.getCurrentLanguage(context)));
        List<Map<String, Object>> times = new ArrayList<>();
        if (place != null) {
            Instant now = Instant.ofEpochMilli(System.currentTimeMillis());
            // Today is taken in the place's own zone, not the device's, so the date matches the
            // times listed.
            LocalDate today = now.atZone(place.zone).toLocalDate();
            map.put("date", today.toString());
            // The labels come from a context wrapped for the app language.
            Context ui = LocaleHelper.wrapContext(context);
            for (TimestampedName prayer : WorshipAlarms.dailyPrayers(now, place, settings.getPrayerMethod(),
                    settings.getPrayerAsr())) {
                // Entries from dailyPrayers whose local date at the place is not today are
                // skipped. A time that falls after midnight in the place's zone is dropped, even
                // if it is still today in the device's zone.
                if (!Instant.ofEpochMilli(prayer.timestamp).atZone(place.zone).toLocalDate().equals(today)) continue;
                Map<String, Object> time = new LinkedHashMap<>();
                time.put("prayer", prayer.name);
                time.put("label", WorshipAlarms.prayerLabel(ui, prayer.name));
                time.put("time", WorshipAlarms.formatTime(prayer.timestamp, place.zone));
                time.put("at", prayer.timestamp);
                times.add(time);
            }
        }
        map.put("times", times);
        return map;
    }

    /** The tones and, by kind, the one saved as the system default. */
    static Map<String, Object> tones(UiActivity activity) {
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> saved = new LinkedHashMap<>();
        // The saved map is keyed by kind, so tones of the same kind share one entry, filled with
        // the same lookup.
        for (Object tone : ToneLibrary.TONES) {
            ToneEntry entry = (ToneEntry) tone;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("key", entry.key);
            item.put("kind", entry.kind);
            list.add(item);
            saved.put(entry.kind, ToneLibrary.getSavedToneUri(activity, entry.kind));
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("tones", list);
        map.put("saved", saved);
        return map;
    }

    /** Installs the tone (once) and makes it the default ring or notification tone when allowed. */
    static Map<String, Object> installTone(UiActivity activity, ToneEntry entry) throws IOException {
        Uri uri = ToneLibrary.installTone(activity, entry);
        // Without permission to write system settings, the tone is still installed, but nothing is
        // made the default, nothing is recorded in preferences, and isDefault is false.
        boolean isDefault = Settings.System.canWrite(activity);
        if (isDefault) {
            // Kind "ring" sets the ringtone, and any other kind sets the notification sound.
            RingtoneManager.setActualDefaultRingtoneUri(activity, entry.kind.equals("ring")
                    ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION, uri);
            // The chosen tone's key and URI are recorded per kind in the "worship" preferences.
            activity.getSharedPreferences("worship", Context.MODE_PRIVATE).edit()
                    .putString("tone_" + entry.kind, entry.key)
                    .putString("tone_" + entry.kind + "_uri", uri.toString()).apply();
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("uri", uri.toString());
        map.put("isDefault", isDefault);
        return map;
    }

    /** Plays the tone once, in place of any tone still playing. */
    static void playTone(UiActivity activity, ToneEntry entry) {
        // The tone still playing is stopped before the new player is created, so two tones never
        // overlap through this path.
        ToneLibrary.INSTANCE.stopPlayer();
        MediaPlayer player = MediaPlayer.create(activity, entry.rawRes);
        // MediaPlayer.create returns null when the resource can't be prepared, and then nothing
        // plays and nothing is stored.
        if (player == null) return;
        player.setOnCompletionListener(new ToneCompletionListener());
        // The new player is stored under the ToneLibrary.INSTANCE lock before it starts.
        synchronized (ToneLibrary.INSTANCE) {
            ToneLibrary.player = player;
        }
        player.start();
    }

    /** The outcome as the UI reads it; an action that passed its gate is carried out first. */
    static Map<String, Object> reply(SourceHost host, Outcome outcome) {
        // apply is set only for an action that passed its gate, so a refused or still-waiting
        // request changes nothing here.
        if (outcome.apply != null) {
            Context context = host.bridge.activity;
            String key = outcome.apply.what;
            Object value = outcome.apply.value;
            if (key.equals("stop")) {
                // Key "stop" sends the stop action to FilterService instead of writing a
                // preference.
                context.startService(new Intent(context, FilterService.class).setAction("stop"));
            } else {
                // The value is already checked and in its stored form (PrivacySettings.validate).
                SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
                // The value's type picks the preference type: Boolean, Integer, or else a String,
                // which is the form validate gives package lists.
                if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else {
                    editor.putString(key, (String) value);
                }
                // apply() writes in the background, and the in-memory preferences change at once,
                // so pushState below already reads the new value.
                editor.apply();
            }
        }
        // State is pushed after every PIN outcome, even when nothing was applied, so the UI sees
        // new tries or lock times.
        host.pushState();
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("status", outcome.status);
        map.put("until", outcome.until);
        map.put("triesLeft", outcome.triesLeft);
        map.put("lockedUntil", outcome.lockedUntil);
        return map;
    }
}
