/*
 * Checks AppSettings reading the "settings" preferences under Robolectric: stored numbers are
 * clamped into their ranges, the off-apps list is split and trimmed, and the audio mono flag
 * lapses once its end time passes or the stored version differs.
 */
package org.fenmetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);

    @Test
    public void storedValuesAreClampedToTheirRanges() {
        AppSettings s = new AppSettings(ctx, 0);
        // With nothing stored, the defaults are 20 and 5.
        assertEquals(20, s.getPrayerSilentMinutes());
        assertEquals(5, s.getPrayerAdhanMinutes());
        // The instance was made before these writes, and commit writes at once, so the getters
        // below read the stored values.
        prefs.edit().putInt("prayer_method", 99).putInt("prayer_asr", -1).putInt("prayer_silent_minutes", 3)
                .putInt("prayer_adhan_minutes", 31).putInt("blur_strictness", 7)
                .putString("filter_off_apps", " com.a.b, ,com.c.d ").commit();
        // Each value is pulled to its nearest bound: 99 to 15, -1 to 0, 3 to 5, 31 to 30, 7 to 2;
        // the list drops spaces and the empty entry.
        assertEquals(15, s.getPrayerMethod());
        assertEquals(0, s.getPrayerAsr());
        assertEquals(5, s.getPrayerSilentMinutes());
        assertEquals(30, s.getPrayerAdhanMinutes());
        assertEquals(2, s.getBlurStrictness());
        assertEquals(Set.of("com.a.b", "com.c.d"), s.getFilterOffApps());
    }

    @Test
    public void audioMonoHoldsForAWeekOfTheCurrentVersion() {
        AppSettings s = new AppSettings(ctx, 0);
        s.setAudioMono(true);
        assertTrue(s.isAudioMonoActive());
        // An end time 1 ms in the past makes the flag inactive.
        prefs.edit().putLong("audio_mono_until", System.currentTimeMillis() - 1).commit();
        assertFalse(s.isAudioMonoActive());
        s.setAudioMono(true);
        // Setting it again restores it, but version 14 is not the current one, so the flag reads
        // inactive.
        prefs.edit().putInt("audio_mono_version", 14).commit();
        assertFalse(s.isAudioMonoActive());
    }
}
