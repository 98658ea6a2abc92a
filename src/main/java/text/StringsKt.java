package text;

// Stand-in for kotlin.text.StringsKt.toLongOrNull.
public final class StringsKt {
    public static Long toLongOrNull(String text) {
        return kotlin.text.StringsKt.toLongOrNull(text);
    }
}
