/*
 * Runs on the service's handler to apply one discovery event to WirelessSetupService state. Mode 0
 * records a found service's name under its type, queues the service and asks the service to
 * resolve the next one. Any other mode removes the lost service's stored port. If the type is the
 * pairing type and that port is the current pairing port, the pairing port is cleared before state
 * is published.
 */
package org.fenmetor.app;

import android.net.nsd.NsdServiceInfo;

import java.util.LinkedHashSet;
import java.util.Objects;

/**
 * Mode 0: a service was found; its name is recorded and it is queued for resolving.
 * Otherwise: a service was lost; its port is dropped.
 */
public final class NsdTask implements Runnable {

    /**
     * 0 means found. Every other value takes the lost branch.
     */
    public final int mode;
    public final WirelessSetupService service;
    public final String serviceType;
    public final NsdServiceInfo info;

    public NsdTask(WirelessSetupService service, String serviceType, NsdServiceInfo info, int mode) {
        this.mode = mode;
        this.service = service;
        this.serviceType = serviceType;
        this.info = info;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                final var name = info.getServiceName();
                final var seen = service.discoveredNames
                    .computeIfAbsent(serviceType, k -> new LinkedHashSet<>());
                seen.add(name);

                service.resolveQueue.addLast(info);
                service.resolveNext();
            }
            default -> {
                // Ports are keyed by type and service name joined with a slash.
                final String key = serviceType + "/" + info.getServiceName();
                final Integer port = service.servicePorts.remove(key);
                // If no port was stored for the key, nothing changed and no state is published.
                if (port != null) {
                    if (Objects.equals(serviceType, "_adb-tls-pairing._tcp")) {
                        final var state = service.pairingState;
                        if (state != null && state.pairingPort != null &&
                            state.pairingPort.intValue() == port) {
                            state.pairingPort = null;
                        }
                    }
                    service.publishState();
                }
            }
        }
    }
}
