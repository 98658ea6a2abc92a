package org.fenmetor.app;

/** A resolve failure: the resolver's reason (null when unknown) and the string resource telling it. */
public final class LinkResolveException extends Exception {
    public final String reason;
    public final int code;

    public LinkResolveException(String reason, int code) {
        super(reason);
        this.reason = reason;
        this.code = code;
    }
}
