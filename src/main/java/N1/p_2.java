package N1;

import kotlin.text.StringsKt;

// Stand-in for kotlin.text.StringsKt.startsWith.
public final class p_2 {
    public static boolean X(String text, String prefix) {
        return StringsKt.startsWith(text, prefix, false);
    }
}
