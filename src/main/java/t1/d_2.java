package t1;

// Stand-in for kotlin.Result's exceptionOrNull (a) and isFailure (b) on a boxed result.
public final class d_2 {
    public static Throwable a(Object result) {
        return result instanceof c_2 ? ((c_2) result).exception : null;
    }

    public static boolean b(Object result) {
        return result instanceof c_2;
    }
}
