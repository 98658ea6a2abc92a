package N1;

import kotlin.text.StringsKt;

// Stand-in for kotlin.text.StringsKt.toIntOrNull.
public final class o_2 {
    public static Integer S(String text) {
        return StringsKt.toIntOrNull(text);
    }
}
