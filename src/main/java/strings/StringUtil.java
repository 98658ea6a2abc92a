package strings;

import java.util.List;

import kotlin.text.StringsKt;

// Stand-in for kotlin.text.StringsKt: substringBefore and split with their default arguments.
public final class StringUtil {
    public static String substringBefore(String text, char delimiter) {
        return StringsKt.substringBefore(text, delimiter, text);
    }

    public static List<String> split(CharSequence text, char[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }
}
