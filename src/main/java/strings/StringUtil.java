package strings;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import ranges.MatchSequence;
import sequences.MappedSequence;

// Stand-in for kotlin.text.StringsKt: lines (lineSequence), substringBefore, split.
public final class StringUtil {
    public static MappedSequence lines(CharSequence text) {
        return new MappedSequence(new MatchSequence(StringsKt.lineSequence(text)), (Function1) line -> line);
    }

    public static String substringBefore(String text, char delimiter) {
        return StringsKt.substringBefore(text, delimiter, text);
    }

    public static List<String> split(CharSequence text, char[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }
}
