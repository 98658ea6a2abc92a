package nsd;

import android.net.nsd.NsdServiceInfo;

import org.fenmetor.app.WirelessSetup;
import org.fenmetor.app.WirelessSetupService;

/** A service NSD could not resolve: logged and skipped, and the next queued one is resolved. */
public final class ResolveFailedTask implements Runnable {
    public final WirelessSetupService service;
    public final NsdServiceInfo info;
    public final int errorCode;

    public ResolveFailedTask(WirelessSetupService service, NsdServiceInfo info, int errorCode) {
        this.service = service;
        this.info = info;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        service.resolving = false;
        WirelessSetup.log("cannot resolve " + info.getServiceName() + ": " + errorCode, null);
        service.resolveNext();
    }
}
