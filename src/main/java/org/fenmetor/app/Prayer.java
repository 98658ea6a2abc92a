package org.fenmetor.app;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** The day's prayer times in day order; ordinal() indexes the calculator's times and offset arrays. */
public enum Prayer {
    FAJR("fajr"), SUNRISE("sunrise"), DHUHR("dhuhr"), ASR("asr"), MAGHRIB("maghrib"), ISHA("isha");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    /** The name used in stored state and for labels (WorshipAlarms.prayerLabel). */
    public final String key;

    Prayer(String key) {
        this.key = key;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
