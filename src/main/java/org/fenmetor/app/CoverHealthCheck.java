package org.fenmetor.app;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs on its own thread for a shell layer. Kind 0 asks the layer's service for its health: a
 * non-zero answer marks the layer unhealthy, which BlurOverlayController.checkHealth reads as
 * "cannot draw"; healthCheckPending is cleared so the next check can be scheduled.
 */
public final class CoverHealthCheck implements Function0 {
    public final CoverController layer;
    public final ICoverService service;
    public final int kind;

    public CoverHealthCheck(CoverController layer, ICoverService service, int kind) {
        this.layer = layer;
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                try {
                    if (service.health() != 0) layer.unhealthy = true;
                } catch (Throwable failure) {
                    // A dead service shows as a dead binder at the next checkHealth.
                    kotlin.ResultKt.createFailure(failure);
                } finally {
                    layer.healthCheckPending = false;
                }
                break;
        }
        return Unit.INSTANCE;
    }
}
