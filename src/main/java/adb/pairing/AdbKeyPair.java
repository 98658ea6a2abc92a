package adb.pairing;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** The adb identity: an RSA key and its self-signed certificate, used for pairing and for TLS. */
public final class AdbKeyPair {
    public final PrivateKey privateKey;
    public final X509Certificate certificate;

    public AdbKeyPair(PrivateKey privateKey, X509Certificate certificate) {
        this.privateKey = privateKey;
        this.certificate = certificate;
    }
}
