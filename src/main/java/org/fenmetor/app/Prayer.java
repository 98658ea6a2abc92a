package org.fenmetor.app;

/** The day's prayer times in day order; ordinal() indexes the calculator's times and offset arrays. */
public enum Prayer {
    FAJR("fajr"), SUNRISE("sunrise"), DHUHR("dhuhr"), ASR("asr"), MAGHRIB("maghrib"), ISHA("isha");

    private static final u1.c_2 ENTRIES = new u1.c_2(values());

    /** The name used in stored state and for labels (WorshipAlarms.prayerLabel). */
    public final String key;

    Prayer(String key) {
        this.key = key;
    }

    public static u1.c_2 getEntries() {
        return ENTRIES;
    }
}
