/*
 * Wraps one of two LinkActivity jobs as a Kotlin Function0, chosen by mode: 0 refreshes the export
 * panel through updateExportState, and any other value calls MediaLinks.updateYtDlp with the
 * application context. LinkActivity registers a mode 0 instance as its export listener and runs a
 * mode 1 instance on a background thread.
 */
package org.fenmetor.app;

import android.content.Context;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ExportCallback implements Function0 {
    public final LinkActivity activity;

    public final int mode;

    public ExportCallback(LinkActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        LinkActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                activity.updateExportState();
                return unit;
            default:
                try {
                    Context applicationContext = activity.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    MediaLinks.updateYtDlp(applicationContext, false);
                } catch (Throwable t) {
                    // Failures from the update are caught here, so invoke returns Unit either way.
                    kotlin.ResultKt.createFailure(t);
                }
                return unit;
        }
    }
}
