package x1;

import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;

// Stand-in for kotlin.concurrent.thread$default(name, block): mask 21 passes isDaemon = true, 23 leaves it false.
public final class a_2 {
    public static Thread d(String name, Function0 block, int mask) {
        return ThreadsKt.thread(true, (mask & 2) == 0, null, name, -1, block);
    }
}
