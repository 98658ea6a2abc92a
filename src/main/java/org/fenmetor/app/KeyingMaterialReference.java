/*
 * Adapts the static WirelessSetup.exportKeyingMaterial to a Kotlin three-argument function. The
 * constructor hands the reference metadata to FunctionReferenceImpl, and invoke casts the untyped
 * arguments and calls the method.
 */
package org.fenmetor.app;

import javax.net.ssl.SSLSocket;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** Bound function reference to {@link WirelessSetup#exportKeyingMaterial}: the exporter pairing hands its TLS socket. */
public final class KeyingMaterialReference extends FunctionReferenceImpl implements Function3 {
    public KeyingMaterialReference(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object socket, Object label, Object length) {
        // length may come boxed as any Number and is narrowed with intValue; a socket or label of
        // the wrong type throws ClassCastException.
        return WirelessSetup.exportKeyingMaterial((SSLSocket) socket, (String) label, ((Number) length).intValue());
    }
}
