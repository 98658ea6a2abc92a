/*
 * Reacts when a screen-capture projection ends. Stops the service itself requested are ignored;
 * other stops are logged and passed to the main thread as task 18 on the service.
 */
package org.fenmetor.app;

import android.media.projection.MediaProjection;
import android.util.Log;

import app.task.TaskRunnable;

public final class ProjectionStopCallback extends MediaProjection.Callback {
    public final FilterService service;

    public ProjectionStopCallback(FilterService service) {
        this.service = service;
    }

    @Override // android.media.projection.MediaProjection.Callback
    public final void onStop() {
        // Set by the service on its own shutdown, so that stop is not handled twice.
        if (this.service.stopRequested) {
            return;
        }
        Log.i("FenmeTor", "projection stopped by the system");
        FilterService filterService = this.service;
        FilterService.mainHandler.post(new TaskRunnable(18, filterService, null));
    }
}
