/*
 * Starts and reaches a helper process that runs this class's main under app_process and serves a
 * CoverService. buildStartCommand produces the shell script that launches it, passing the app uid
 * and version 15. currentService hands out a proxy from the shared volatile binder and
 * helperVersion fields only when both still match that launch. In the helper process, main parses
 * its arguments, builds the service on a prepared main looper, starts a daemon watchdog thread,
 * then blocks in Looper.loop.
 */
package org.fenmetor.app;

import android.content.Context;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import kotlin.concurrent.ThreadsKt;

public final class CoverHelper {
    public static volatile IBinder binder;
    public static volatile int helperVersion;
    public static final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();

    /**
     * Returns null unless a binder is set, still alive and helperVersion equals 15, the version
     * that buildStartCommand passes; a dead binder is never wrapped.
     */
    public static ICoverService currentService() {
        IBinder binder = CoverHelper.binder;
        ICoverService service = null;
        if (binder != null) {
            // Only a live helper started with the expected version is used
            if (!binder.isBinderAlive() || helperVersion != 15) {
                binder = null;
            }
            if (binder != null) {
                service = ICoverService.Stub.asInterface(binder);
            }
        }
        return service;
    }

    public static String buildStartCommand(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        String packageName = context.getPackageName();
        int uid = context.getApplicationInfo().uid;
        String name = CoverHelper.class.getName();
        // The script kills any running waaiya_covers process and waits up to five 0.2 s steps for
        // it to exit. It then takes the first line of pm path output, keeps the text after the
        // colon as the APK path, and uses it as CLASSPATH for app_process.
        StringBuilder sb = new StringBuilder("for p in $(pidof waaiya_covers); do kill $p; done; for i in 1 2 3 4 5; do pidof waaiya_covers >/dev/null || break; sleep 0.2; done; P=$(pm path ");
        sb.append(packageName);
        sb.append(" | head -n 1 | cut -d: -f2); CLASSPATH=$P setsid app_process /system/bin --nice-name=waaiya_covers ");
        sb.append(name);
        sb.append(" ");
        sb.append(uid);
        // setsid detaches the helper with all standard streams redirected. The script then polls
        // up to ten 0.5 s steps, about 5 s, and echoes helper=started or helper=missing.
        sb.append(" 15 </dev/null >/dev/null 2>&1 & for i in 1 2 3 4 5 6 7 8 9 10; do sleep 0.5; pidof waaiya_covers >/dev/null && break; done; pidof waaiya_covers >/dev/null && echo helper=started || echo helper=missing");
        return sb.toString();
    }

    public static final void main(String[] args) {
        Intrinsics.checkNotNullParameter(args, "args");
        // args[0] must parse as an int uid; a missing or non-numeric value falls through to exit
        // code 2.
        String uidArg = (String) ArraysKt.getOrNull(args, 0);
        Integer uidValue = uidArg != null ? StringsKt.toIntOrNull(uidArg) : null;
        if (uidValue != null) {
            int uid = uidValue.intValue();
            String versionArg = (String) ArraysKt.getOrNull(args, 1);
            Integer versionValue = versionArg != null ? StringsKt.toIntOrNull(versionArg) : null;
            // A missing or unparseable version argument becomes 0, which currentService never
            // accepts.
            int version = versionValue != null ? versionValue.intValue() : 0;
            Looper.prepareMainLooper();
            CoverService coverService = new CoverService(uid);
            String classPath = System.getenv("CLASSPATH");
            // An unset CLASSPATH gives a File with an empty path rather than null.
            File file = new File(classPath == null ? "" : classPath);
            Log.i("FenmeTor", "cover helper: started for uid " + uid + ", version " + version);
            // Kotlin's thread(start, isDaemon, classLoader, name, priority, block) starts a daemon
            // watchdog with default priority (-1), so it does not keep the process alive once the
            // looper ends.
            ThreadsKt.thread(true, true, null, "waaiya-helper-watch", -1, new CoverHelperWatchdog(file, coverService, version));
            Looper.loop();
            return;
        }
        System.exit(2);
        // Unreachable after System.exit; it only satisfies the compiler.
        throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
    }
}
