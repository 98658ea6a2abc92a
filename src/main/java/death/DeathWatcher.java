package death;

import android.os.IBinder;

import org.fenmetor.app.CoverService;

/** Kind 1: the app holding a CoverService's covers died, so its layers are released. */
public final class DeathWatcher implements IBinder.DeathRecipient {
    public final CoverService service;
    public final int kind;

    public DeathWatcher(CoverService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void binderDied() {
        service.releaseLayers();
    }
}
