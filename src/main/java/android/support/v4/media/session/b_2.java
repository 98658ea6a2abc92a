package android.support.v4.media.session;

import java.util.List;

import kotlin.collections.CollectionsKt;

// r is kotlin.ResultKt.createFailure, H is listOf(element).
public final class b_2 {
    public static Object r(Throwable exception) {
        return new t1.c_2(exception);
    }

    public static List H(Object element) {
        return CollectionsKt.listOf(element);
    }
}
