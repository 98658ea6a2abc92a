package org.fenmetor.app;

import java.util.concurrent.ThreadFactory;

// Kind 0 and 1 give named daemon threads for the helper; any other kind names the ADB setup thread.
public final class HelperThreadFactory implements ThreadFactory {
    public final int kind;

    public HelperThreadFactory(int i) {
        this.kind = i;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                Thread thread = new Thread(runnable, "im-helper-dump");
                // Daemon threads never keep the JVM from exiting.
                thread.setDaemon(true);
                return thread;
            case 1:
                Thread thread2 = new Thread(runnable, "im-helper-windows");
                thread2.setDaemon(true);
                return thread2;
            default:
                // Not set as daemon; it inherits the daemon status of the thread that creates it.
                return new Thread(runnable, "im-adb-setup");
        }
    }
}
