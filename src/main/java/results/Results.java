package results;

// Stand-in for kotlin.Result.exceptionOrNull on a boxed result.
public final class Results {
    public static Throwable failureOf(Object result) {
        return t1.d_2.a(result);
    }
}
