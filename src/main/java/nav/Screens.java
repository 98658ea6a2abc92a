package nav;

import android.content.Context;
import android.content.Intent;

import org.fenmetor.app.UiActivity;

/** Intents that open the app's screens from outside an activity, e.g. a notice's tap. */
public final class Screens {
    /** The setup screen (UiActivity) opened on page. */
    public static Intent intentFor(Context context, String page) {
        return UiActivity.pageIntent(context, page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
