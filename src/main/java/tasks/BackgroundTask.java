package tasks;

import android.content.Context;
import android.os.SystemClock;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.fenmetor.app.CoverService;
import org.fenmetor.app.ScreenShareSetting;

/**
 * Kind 1 ("im-ssp-restore"): once the helper is back and the filter is not running, notification
 * text hidden again if the filter had shown it. Kind 2 ("covers-watchdog"): a CoverService whose
 * app sent no start or update for 10 s drops its layers, so covers never outlive a frozen app.
 */
public final class BackgroundTask implements Function0 {
    public static final long IDLE_MS = 10000L;
    public final int kind;
    public final Object target;

    public BackgroundTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        if (kind == 1) {
            ScreenShareSetting.restore((Context) target);
            return Unit.INSTANCE;
        }
        CoverService service = (CoverService) target;
        try {
            while (true) {
                Thread.sleep(2000L);
                synchronized (service.lock) {
                    if (service.rootLayer != null && SystemClock.uptimeMillis() - service.lastUpdateMillis > IDLE_MS) {
                        service.releaseLayers();
                    }
                }
            }
        } catch (InterruptedException e) {
            return Unit.INSTANCE;
        }
    }
}
