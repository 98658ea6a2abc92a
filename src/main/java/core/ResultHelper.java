package core;

// Stand-in for kotlin.Result.exceptionOrNull on a boxed result.
public final class ResultHelper {
    public static Throwable exceptionOrNull(Object result) {
        return t1.d_2.a(result);
    }
}
