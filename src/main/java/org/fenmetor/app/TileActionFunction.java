package org.fenmetor.app;

import android.content.Intent;

import a.a_2;
import kotlin.jvm.functions.Function0;
import t1.Unit;

/**
 * Index 0 toggles the filter straight from the tile. Every other index opens TileStartActivity
 * instead.
 */
public final class TileActionFunction implements Function0 {
    public final int index;
    public final FilterTileService tileService;

    public TileActionFunction(FilterTileService service, int index) {
        this.index = index;
        this.tileService = service;
    }

    @Override
    public final Object invoke() {
        // Both branches return the same Unit value, so callers learn nothing about the outcome.
        Unit unit = Unit.a;
        FilterTileService service = this.tileService;
        switch (this.index) {
            case 0:
                int state = FilterTileService.tileState;
                service.toggleFilter();
                return unit;
            default:
                int state2 = FilterTileService.tileState;
                a_2.J(service, new Intent(service, TileStartActivity.class));
                return unit;
        }
    }
}
