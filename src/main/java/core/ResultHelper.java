package core;

import kotlin.Result;

// kotlin.Result's exceptionOrNull and isFailure on a boxed result, whose mangled names Java can't call.
public final class ResultHelper {
    public static Throwable exceptionOrNull(Object result) {
        return result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
    }

    public static boolean isFailure(Object result) {
        return result instanceof Result.Failure;
    }
}
