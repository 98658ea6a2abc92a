package org.fenmetor.app;

/** One bundled tone (ToneLibrary.TONES): its number within its kind ("ring" or "notification"), raw resource and key. */
public final class ToneEntry {
    public final int number;
    public final int rawRes;
    public final String key;
    public final String kind;

    public ToneEntry(int number, int rawRes, String key, String kind) {
        this.number = number;
        this.rawRes = rawRes;
        this.key = key;
        this.kind = kind;
    }

    /** The media store's file name, unique per tone, e.g. "Waaiya ring 1.ogg"; its title drops ".ogg". */
    public String fileName() {
        return "Waaiya " + kind + " " + number + ".ogg";
    }
}
