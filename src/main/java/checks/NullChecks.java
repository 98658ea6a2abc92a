package checks;

import kotlin.jvm.internal.Intrinsics;

// Stand-in for kotlin.jvm.internal.Intrinsics; the checks take (name, value).
public final class NullChecks {
    public static void checkExpression(String expression, Object value) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void checkNotNull(Object value) {
        Intrinsics.checkNotNull(value);
    }

    public static void checkParameter(String parameter, Object value) {
        Intrinsics.checkNotNullParameter(value, parameter);
    }

    public static boolean isEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }
}
