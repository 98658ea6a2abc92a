package N1;

import java.util.List;

import kotlin.text.StringsKt;

// Stand-in for kotlin.text.StringsKt: Y/Z contains, e0 isBlank, f0 lineSequence, h0 removePrefix, i0 split,
// m0 substringBefore, n0 take, o0 trim, p0 trimEnd.
public final class h_2 {
    public static boolean Y(CharSequence text, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(text, other, ignoreCase);
    }

    public static boolean Z(CharSequence text, char c) {
        return StringsKt.contains(text, c, false);
    }

    public static boolean e0(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static F1.h_2 f0(CharSequence text) {
        return new F1.h_2(StringsKt.lineSequence(text));
    }

    public static String h0(String text, String prefix) {
        return StringsKt.removePrefix(text, prefix);
    }

    public static List<String> i0(CharSequence text, char[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }

    public static String m0(String text, char delimiter) {
        return StringsKt.substringBefore(text, delimiter, text);
    }

    public static String n0(String text, int n) {
        return StringsKt.take(text, n);
    }

    public static CharSequence o0(CharSequence text) {
        return StringsKt.trim(text);
    }

    public static String p0(String text, char... chars) {
        return StringsKt.trimEnd(text, chars);
    }
}
