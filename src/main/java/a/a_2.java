package a;

import java.io.Closeable;

import kotlin.io.CloseableKt;

// Its kotlin-stdlib member: m is kotlin.io.CloseableKt.closeFinally.
public final class a_2 {
    public static void m(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
