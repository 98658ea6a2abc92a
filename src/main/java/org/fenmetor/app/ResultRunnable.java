package org.fenmetor.app;

import kotlin.jvm.functions.Function1;

/** Hands a cover start's result to its callback, once per flag: the first result wins. */
public final class ResultRunnable implements Runnable {
    public final H1.k_2 done;
    public final Function1 callback;
    public final boolean result;

    public ResultRunnable(H1.k_2 done, Function1 callback, boolean result) {
        this.done = done;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        if (!done.g) {
            done.g = true;
            callback.invoke(Boolean.valueOf(result));
        }
    }
}
