/*
 * Stand-in for the system's quick-settings panel (SystemUI's IQSService), which Robolectric does not
 * bind to a TileService: it keeps the activities a tile starts and the dialogs it shows.
 */
package host;

import android.app.PendingIntent;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.TileService;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class QsPanel {
    /** What the tile started through startActivityAndCollapse(PendingIntent). */
    public final List<PendingIntent> started = new CopyOnWriteArrayList<>();

    /** Binds tile to this panel. */
    public static QsPanel attach(TileService tile) {
        QsPanel panel = new QsPanel();
        ReflectionHelpers.setField(tile, "mService", Proxy.newProxyInstance(QsPanel.class.getClassLoader(),
                new Class<?>[] {IQSService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("startActivity")) panel.started.add((PendingIntent) args[1]);
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        return panel;
    }
}
