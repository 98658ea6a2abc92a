package strings;

// Stand-in for kotlin.text.StringsKt.toIntOrNull / toLongOrNull.
public final class StringsKt {
    public static Integer toIntOrNull(String text) {
        return kotlin.text.StringsKt.toIntOrNull(text);
    }

    public static Long toLongOrNull(String text) {
        return kotlin.text.StringsKt.toLongOrNull(text);
    }
}
