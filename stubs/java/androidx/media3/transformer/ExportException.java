// Stand-in for media3 (androidx.media3, not served here): only what the app calls. See README, "Stand-ins".
package androidx.media3.transformer;

/** Stand-in for media3's ExportException. */
public final class ExportException extends Exception {
    public ExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
