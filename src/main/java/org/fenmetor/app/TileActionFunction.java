/*
 * Wraps one of two tile actions as a no-argument Kotlin function that returns Unit, so it can be
 * stored and invoked like a listener.
 */
package org.fenmetor.app;

import android.content.Intent;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

/**
 * Kind 0 refreshes the tile; it is the tile's listener in FilterService.listeners. Every other
 * kind opens TileStartActivity.
 */
public final class TileActionFunction implements Function0 {
    public final int kind;
    public final FilterTileService tileService;

    public TileActionFunction(FilterTileService service, int kind) {
        this.kind = kind;
        this.tileService = service;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        FilterTileService service = this.tileService;
        switch (this.kind) {
            case 0:
                service.updateTile();
                return unit;
            default:
                // The service itself serves as the Context for the explicit intent, and
                // startAndCollapse is given both.
                FilterTileService.startAndCollapse(service, new Intent(service, TileStartActivity.class));
                return unit;
        }
    }
}
