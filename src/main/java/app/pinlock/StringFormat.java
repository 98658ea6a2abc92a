package app.pinlock;

// R8-merged class. Its string members are outlined Kotlin string templates (first + second); the app's own
// members sit beside them.
public final class StringFormat {
    public static String append(String first, String second) {
        return first + second;
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String format(String first, String second) {
        return first + second;
    }

    public static String join(String first, String second) {
        return first + second;
    }

    /** The outlined edit().putBoolean(key, value).apply(). */
    public static void putBoolean(android.content.SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
