package org.fenmetor.app;

import java.util.ArrayList;

import kotlin.jvm.internal.Ref;

/**
 * Publishes download progress: the bytes of the parts already done (done) and of this one, out of
 * total. Unknown (-1) while any part's size is unknown.
 */
public final class DownloadProgress {
    public final LinkExportService service;
    public final ArrayList<Long> sizes;
    public final Ref.LongRef done;
    public final long total;

    public DownloadProgress(LinkExportService service, ArrayList<Long> sizes, Ref.LongRef done, long total) {
        this.service = service;
        this.sizes = sizes;
        this.done = done;
        this.total = total;
    }

    public void onBytes(long written) {
        float progress = sizes.contains(0L) ? -1f : Math.min(1f, (done.element + written) / (float) total);
        // Published only when the percentage changes.
        if ((int) (progress * 100) != (int) (LinkExportService.state.progress * 100)) {
            // Bit 1 keeps the phase (DOWNLOADING).
            service.publishState(FilterStatus.withProgress(LinkExportService.state, progress, 1));
        }
    }
}
