/*
 * Kotlin function-reference wrapper that exposes System.currentTimeMillis as a Function0, shared
 * through INSTANCE.
 */
package adb.pairing;

import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.functions.Function0;

/** Function reference to {@link System#currentTimeMillis()}. */
public final class TimeSource extends FunctionReferenceImpl implements Function0 {
    /**
     * Arity 0 and the descriptor "()J" describe a no-argument method that returns a long.
     */
    public static final TimeSource INSTANCE =
            new TimeSource(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);

    @Override
    public final Object invoke() {
        // The long result is autoboxed to a Long, as the Object return requires.
        return System.currentTimeMillis();
    }

    public TimeSource(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
