package H1;

// Stand-in for kotlin.jvm.internal.Intrinsics (same helper as h_2); the check takes (name, value).
public final class Intrinsics {
    public static void d(String expression, Object value) {
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(value, expression);
    }
}
