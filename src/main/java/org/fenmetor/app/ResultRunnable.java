package org.fenmetor.app;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/** Hands a cover start's result to its callback, once per flag: the first result wins. */
public final class ResultRunnable implements Runnable {
    public final Ref.BooleanRef done;
    public final Function1 callback;
    public final boolean result;

    public ResultRunnable(Ref.BooleanRef done, Function1 callback, boolean result) {
        this.done = done;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        if (!done.element) {
            done.element = true;
            callback.invoke(Boolean.valueOf(result));
        }
    }
}
