package text;

import kotlin.text.StringsKt;

// Stand-in for kotlin.text.StringsKt.startsWith.
public final class StringChecks {
    public static boolean startsWith(String text, String prefix) {
        return StringsKt.startsWith(text, prefix, false);
    }
}
