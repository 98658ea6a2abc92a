/*
 * Forwards NsdManager resolve callbacks onto the WirelessSetupService handler. Failures and
 * successful resolves are each wrapped in a task and posted, so both are processed on that
 * handler.
 */
package org.fenmetor.app;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import nsd.ResolveFailedTask;
import app.task.TaskRunnable;

// hands both resolve results to the service's handler
public final class ServiceResolveListener implements NsdManager.ResolveListener {

    public final WirelessSetupService service;

    public ServiceResolveListener(WirelessSetupService service) {
        this.service = service;
    }

    @Override
    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        // The service info and error code are handed unchanged to ResolveFailedTask.
        service.handler.post(new ResolveFailedTask(service, serviceInfo, errorCode));
    }

    @Override
    public void onServiceResolved(NsdServiceInfo serviceInfo) {
        service.handler.post(new TaskRunnable(23, service, serviceInfo));
    }
}
