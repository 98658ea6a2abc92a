package app.result;

// Stand-in for kotlin.Result.exceptionOrNull on a boxed result.
public final class ExceptionsKt {
    public static Throwable exceptionOrNull(Object result) {
        return t1.d_2.a(result);
    }
}
