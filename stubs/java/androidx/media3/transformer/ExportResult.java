package androidx.media3.transformer;

/** Stand-in for media3's ExportResult. */
public final class ExportResult {
    public final long fileSizeBytes;

    ExportResult(long fileSizeBytes) {
        this.fileSizeBytes = fileSizeBytes;
    }
}
