package app.pinlock;

/** Small helpers shared by several callers: joining two strings (first + second) and saving a boolean setting. */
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

    /** edit().putBoolean(key, value).apply() on prefs. */
    public static void putBoolean(android.content.SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
