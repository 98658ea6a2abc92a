package org.fenmetor.app;

/** A resolve failure: the resolver's reason (null when unknown) and the string resource telling it. */
public final class LinkResolveException extends Exception {
    public final String answerKey;
    public final int code;

    public LinkResolveException(String answerKey, int code) {
        super(answerKey);
        this.answerKey = answerKey;
        this.code = code;
    }
}
