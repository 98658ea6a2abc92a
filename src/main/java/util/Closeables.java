package util;

import java.io.Closeable;

import kotlin.io.CloseableKt;

// Kotlin-stdlib member: closeFinally is kotlin.io.CloseableKt.closeFinally; the app's own members sit beside it.
public final class Closeables {
    public static void closeFinally(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
