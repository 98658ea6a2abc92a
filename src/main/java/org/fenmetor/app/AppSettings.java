/*
 * Reads and writes one of three backing stores, chosen once at construction by the kind argument,
 * through typed accessors. Each accessor casts prefs to the type it needs, so an instance answers
 * only the accessors that match its kind. Integer getters clamp the stored value into a fixed
 * range, so out-of-range data never reaches callers, and string getters fall back to the empty
 * string.
 */
package org.fenmetor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.Set;

import common.CommaSeparated;
import app.util.AppUtils;
import kotlin.ranges.RangesKt;

/**
 * Reads and writes the app's settings. By kind, it wraps the "protect"
 * preferences (1), the bare context (2) or else the "settings" preferences.
 */
public final class AppSettings {
    /**
     * Holds SharedPreferences for every kind except 2, which holds the Context itself; a
     * preferences accessor on a kind-2 instance fails its cast.
     */
    public final Object prefs;

    public boolean isAudioMonoActive() {
        // Both checks must pass: the marker must equal 15 and the stored expiry must lie ahead of
        // now; setAudioMono(false) writes -1 and 0, so each check then fails.
        return ((SharedPreferences) this.prefs).getInt("audio_mono_version", -1) == 15 && System.currentTimeMillis() < ((SharedPreferences) this.prefs).getLong("audio_mono_until", 0);
    }

    /**
     * When enabling, 604800000 ms is seven days, so the setting expires a week after this call;
     * apply() writes asynchronously.
     */
    public void setAudioMono(boolean mono) {
        ((SharedPreferences) this.prefs).edit().putInt("audio_mono_version", mono ? 15 : -1).putLong("audio_mono_until", mono ? System.currentTimeMillis() + 604800000L : 0L).apply();
    }

    public AppSettings(Context context, int kind) {
        switch (kind) {
            case 1:
                this.prefs = context.getSharedPreferences("protect", Context.MODE_PRIVATE);
                return;
            case 2:
                this.prefs = context;
                return;
            default:
                this.prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                return;
        }
    }

    public boolean isBlurWomen() {
        return ((SharedPreferences) this.prefs).getBoolean("blur_women", false);
    }
    public String getPrayerPlace() {
        String value = ((SharedPreferences) this.prefs).getString("prayer_place", "");
        if (value != null) return value;
        return "";
    }
    public int getPrayerMethod() {
        // Clamped to 0..15, so a stored 20 reads as 15 and a stored -3 as 0.
        return RangesKt.coerceIn(((SharedPreferences) this.prefs).getInt("prayer_method", 0), 0, 15);
    }
    public int getPrayerAsr() {
        return RangesKt.coerceIn(((SharedPreferences) this.prefs).getInt("prayer_asr", 0), 0, 1);
    }
    public int getPrayerSilentMinutes() {
        // The default 20 already lies in 5..90; a stored 2 reads as 5 and 120 as 90.
        return RangesKt.coerceIn(((SharedPreferences) this.prefs).getInt("prayer_silent_minutes", 20), 5, 90);
    }
    public int getBootCount() {
        try {
            // Any failure, including a prefs that is not a Context, yields -1, the same value as
            // an absent setting.
            return Settings.Global.getInt(((Context) this.prefs).getContentResolver(), "boot_count", -1);
        } catch (Throwable e) {
            return -1;
        }
    }
    /**
     * A null value deletes the key instead of storing null; commit() writes synchronously, unlike
     * the apply() in setAudioMono.
     */
    public void putOrRemove(String key, String value) {
        SharedPreferences.Editor editor = ((SharedPreferences) this.prefs).edit();
        (value == null ? editor.remove(key) : editor.putString(key, value)).commit();
    }
    public int getPrayerAdhanMinutes() {
        return RangesKt.coerceIn(((SharedPreferences) this.prefs).getInt("prayer_adhan_minutes", 5), 1, 30);
    }
    public String getGender() {
        String value = ((SharedPreferences) this.prefs).getString("gender", "");
        if (value != null) return value;
        return "";
    }
    public Set<String> getFilterOffApps() {
        return CommaSeparated.parseSet(((SharedPreferences) this.prefs).getString("filter_off_apps", ""));
    }

    public boolean isBlurNudity() {
        return ((SharedPreferences) this.prefs).getBoolean("blur_nudity", false);
    }

    public int getBlurStrictness() {
        return RangesKt.coerceIn(((SharedPreferences) this.prefs).getInt("blur_strictness", 0), 0, 2);
    }

    public static final float[] SMOOTHING_WEIGHTS = new float[] { 0.999f, 0.99f, 0.98f };
}
