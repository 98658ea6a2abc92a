package text;

import kotlin.sequences.Sequence;
import kotlin.text.StringsKt;

// Stand-in for kotlin.text.StringsKt: isBlank, lineSequence, equals(ignoreCase) as matches.
public final class StringUtil {
    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static Sequence lineSequence(CharSequence text) {
        return StringsKt.lineSequence(text);
    }

    public static boolean matches(String text, String other, boolean ignoreCase) {
        return StringsKt.equals(text, other, ignoreCase);
    }
}
