package org.fenmetor.app;

import android.content.Context;
import android.content.Intent;

/** The stop request of the Filter tile and of the notification's Stop button. */
public final class FilterIntents {

    /**
     * Stops the filter at once and returns null. While a PIN or a protect delay guards stopping,
     * nothing is stopped: the returned intent opens the filter page, where the stop goes through
     * the lock.
     */
    public static Intent buildStopIntent(Context context) {
        if (PinLock.INSTANCE.getManager(context).getStatus() != null) {
            return UiActivity.pageIntent(context, "filter");
        }
        context.startService(new Intent(context, FilterService.class).setAction("stop"));
        return null;
    }
}
