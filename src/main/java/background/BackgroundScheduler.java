package background;

import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;

// Stand-in for kotlin.concurrent.thread$default(name, block): mask 21 passes isDaemon = true, 23 leaves it false.
public final class BackgroundScheduler {
    public static Thread schedule(String name, Function0 block, int mask) {
        return ThreadsKt.thread(true, (mask & 2) == 0, null, name, -1, block);
    }
}
