package death;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import actions.ActionTask;
import org.fenmetor.app.CoverHelper;

/** Kind 1: the cover helper process died; its binder is dropped and CoverHelper's listeners hear of it. */
public final class HelperDeathRecipient implements IBinder.DeathRecipient {
    public final int kind;

    public HelperDeathRecipient(int kind) {
        this.kind = kind;
    }

    @Override
    public final void binderDied() {
        CoverHelper.binder = null;
        new Handler(Looper.getMainLooper()).post(new ActionTask(1));
    }
}
