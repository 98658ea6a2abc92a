package N1;

import kotlin.text.StringsKt;

// Stand-in for kotlin.text.StringsKt.toDoubleOrNull.
public final class n_2 {
    public static Double R(String text) {
        return StringsKt.toDoubleOrNull(text);
    }
}
