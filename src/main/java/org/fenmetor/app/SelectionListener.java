package org.fenmetor.app;

import kotlin.jvm.functions.Function1;

/**
 * A one-argument callback; kind picks its job. Kind 0: FixMistakesActivity's drag state. Kind 2: the notification-text tile's access request
 * has finished, so the tile stops waiting and shows the outcome.
 */
public final class SelectionListener implements Function1 {
    public final int kind;
    public final Object target;

    public SelectionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object value) {
        switch (kind) {
            case 0:
                // The selection view's drag state: only a drag past its threshold can be confirmed.
                ((FixMistakesActivity) target).confirmButton.setEnabled((Boolean) value);
                return kotlin.Unit.INSTANCE;
            case 2: {
                ScreenShareTileService tile = (ScreenShareTileService) target;
                tile.awaitingPermission = false;
                tile.refreshTileState();
                return kotlin.Unit.INSTANCE;
            }
            case 1: {
                // The PIN lock's reading of a setting's current value (target: the "settings"
                // AppSettings); unset switches that default to on read as on.
                Object current = ((android.content.SharedPreferences) ((AppSettings) target).prefs).getAll().get(value);
                return current != null || !("silence_unfilterable".equals(value) || "blur_fail_cover".equals(value)) ? current : Boolean.TRUE;
            }
            default:
                throw new IllegalStateException("no SelectionListener kind " + kind);
        }
    }
}
