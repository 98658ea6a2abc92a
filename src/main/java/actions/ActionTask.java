package actions;

import java.lang.ref.WeakReference;

import kotlin.jvm.functions.Function0;

import org.fenmetor.app.FilterService;
import org.fenmetor.app.FixController;
import org.fenmetor.app.ScreenBlur;
import org.fenmetor.app.SourceHost;

/** A small job for the main thread, chosen by kind. */
public final class ActionTask implements Runnable {
    public final int kind;

    public ActionTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                // The cover helper came or went: tell its listeners (the setup screen, a waiting tile start).
                for (Object listener : org.fenmetor.app.CoverHelper.listeners) ((Function0) listener).invoke();
                return;
            case 2:
                // The filter's state changed: tell its listeners (the tiles, the setup screen).
                for (Object listener : FilterService.listeners) ((Function0) listener).invoke();
                return;
            case 3: {
                WeakReference<FilterService> instance = FilterService.instance;
                FilterService service = instance == null ? null : instance.get();
                if (service != null) service.refreshNotification();
                return;
            }
            case 4: {
                WeakReference<SourceHost> host = FixController.host;
                SourceHost runner = host == null ? null : host.get();
                if (runner != null) runner.pushState();
                return;
            }
            case 6:
                // The link export's state changed: tell its listeners (the link screen).
                for (Object listener : org.fenmetor.app.LinkExportService.listeners) ((Function0) listener).invoke();
                return;
            case 7:
                // The blur's overlay state changed: tell its listeners.
                for (Object listener : ScreenBlur.listeners) ((Function0) listener).invoke();
                return;
            case 9:
                // The wireless setup's status changed: tell its observers (the setup screen).
                for (Object observer : org.fenmetor.app.WirelessSetup.observers) ((Function0) observer).invoke();
                return;
        }
    }
}
