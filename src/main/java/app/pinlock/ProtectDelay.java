package app.pinlock;

import android.content.Context;

import kotlin.jvm.functions.Function0;

/** The protect delay for the PIN lock: protect_delay_minutes of the "settings" preferences, 0 to 1440. */
public final class ProtectDelay implements Function0 {
    public final Context context;

    public ProtectDelay(Context context) {
        this.context = context;
    }

    @Override
    public final Object invoke() {
        int minutes = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("protect_delay_minutes", 0);
        return Math.max(0, Math.min(minutes, 1440));
    }
}
