package org.fenmetor.app;

/** A protected action that has passed its gate: the setting key (or "stop") and its checked value. */
public final class Apply {
    public final String what;
    public final Object value;

    public Apply(String what, Object value) {
        this.what = what;
        this.value = value;
    }
}
