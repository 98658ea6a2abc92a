package org.fenmetor.app;

import android.app.Service;

import actions.ActionTask;

/**
 * Kind 0 and 1 close an export on the main thread, after success and failure; kind 2 is its time
 * limit running out.
 */
public final class ExportRunnable implements Runnable {
    public final LinkExportService service;
    public final int kind;

    public ExportRunnable(LinkExportService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 2) {
            service.timedOut = true;
            return;
        }
        LinkExportService.worker = null;
        LinkExportService.mainHandler.removeCallbacks(service.timeout);
        // After success the finished notification (id 2) stays; after a failure it was cancelled.
        service.stopForeground(kind == 0 ? Service.STOP_FOREGROUND_DETACH : Service.STOP_FOREGROUND_REMOVE);
        service.stopSelf();
        // The link screen sees that no export runs any more.
        new ActionTask(6).run();
    }
}
