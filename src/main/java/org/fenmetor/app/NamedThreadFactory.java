package org.fenmetor.app;

import java.util.concurrent.ThreadFactory;

// Kind 0 and 1 give named daemon threads for the helper; any other kind names the ADB setup thread.
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                Thread dumpThread = new Thread(runnable, "im-helper-dump");
                // Daemon threads never keep the JVM from exiting.
                dumpThread.setDaemon(true);
                return dumpThread;
            case 1:
                Thread windowsThread = new Thread(runnable, "im-helper-windows");
                windowsThread.setDaemon(true);
                return windowsThread;
            default:
                // Not set as daemon; it inherits the daemon status of the thread that creates it.
                return new Thread(runnable, "im-adb-setup");
        }
    }
}
