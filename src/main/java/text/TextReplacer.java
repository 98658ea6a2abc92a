package text;

import kotlin.text.StringsKt;

// Stand-in for kotlin.text.StringsKt.replace(text, old, new).
public final class TextReplacer {
    public static String replace(String text, String oldValue, String newValue) {
        return StringsKt.replace(text, oldValue, newValue, false);
    }
}
