/*
 * Stand-in for this phone's side of Wireless debugging under Robolectric: developer options and Wireless
 * debugging switched on, the adbd stand-in (AdbdStandIn) whose shell grants take effect in Robolectric's
 * package manager and app ops and whose app_process runs the cover helper (HostParts.startHelper), and
 * mDNS: the app's NSD discovery of adbd's two services is answered through Robolectric's NsdManager shadow,
 * resolved to 127.0.0.1.
 */
package host;

import android.app.AppOpsManager;
import android.app.Application;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.provider.Settings;

import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public final class AdbdDevice {
    private static final String[] TYPES = {"_adb-tls-pairing._tcp", "_adb-tls-connect._tcp"};

    private AdbdDevice() {
    }

    public static AdbdStandIn start(Application app) throws Exception {
        Settings.Global.putInt(app.getContentResolver(), "development_settings_enabled", 1);
        Settings.Global.putInt(app.getContentResolver(), "adb_wifi_enabled", 1);
        AdbdStandIn adbd = new AdbdStandIn(command -> AdbdStandIn.run(command, step -> grant(app, step), main -> HostParts.startHelper(app, main)));
        ShadowNsdManager nsd = shadowOf(app.getSystemService(NsdManager.class));
        Thread mdns = new Thread(() -> answer(nsd, adbd), "mdns-stand-in");
        mdns.setDaemon(true);
        mdns.start();
        return adbd;
    }

    /** "cmd package grant PKG PERMISSION" and "cmd appops set PKG OP allow" for this app, as the phone takes them. */
    static boolean grant(Application app, String step) {
        String[] words = step.split("\\s+");
        if (words.length < 5 || !words[3].equals(app.getPackageName())) {
            return false;
        }
        if (step.startsWith("cmd package grant ")) {
            shadowOf(app).grantPermissions(words[4]);
            return true;
        }
        if (step.startsWith("cmd appops set ") && words.length == 6 && words[5].equals("allow")) {
            app.getSystemService(AppOpsManager.class).setMode("android:" + words[4].toLowerCase(Locale.ROOT),
                    app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            return true;
        }
        return false;
    }

    /** Finds each discovery's service and resolves each resolve request, once per listener, while adbd runs. */
    private static void answer(ShadowNsdManager nsd, AdbdStandIn adbd) {
        Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
        int[] ports = {adbd.pairingPort, adbd.connectPort};
        NsdServiceInfo[] found = new NsdServiceInfo[2];
        for (int i = 0; i < 2; i++) {
            found[i] = new NsdServiceInfo();
            found[i].setServiceName("adb-standin-0001-" + i);
            found[i].setServiceType(TYPES[i] + ".");
        }
        while (!adbd.closed) {
            try {
                for (int i = 0; i < 2; i++) {
                    for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(TYPES[i])) {
                        if (answered.add(listener)) {
                            listener.onServiceFound(found[i]);
                        }
                    }
                    for (NsdManager.ResolveListener listener : nsd.getResolveListeners(found[i])) {
                        if (answered.add(listener)) {
                            NsdServiceInfo resolved = new NsdServiceInfo();
                            resolved.setServiceName(found[i].getServiceName());
                            resolved.setServiceType("." + TYPES[i]);
                            resolved.setHost(InetAddress.getByName("127.0.0.1"));
                            resolved.setPort(ports[i]);
                            listener.onServiceResolved(resolved);
                        }
                    }
                }
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            } catch (Exception raced) {
                // the app changed NSD's listener lists while they were read: read again
            }
        }
    }
}
