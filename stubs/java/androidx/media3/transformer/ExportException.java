package androidx.media3.transformer;

/** Stand-in for media3's ExportException. */
public final class ExportException extends Exception {
    public ExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
