package bridge;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import adb.pairing.AdbCrypto;
import adb.pairing.AdbKeyPair;
import adb.pairing.EcCurve;
import adb.pairing.PairingCipher;
import adb.pairing.PairingRejectedException;
import adb.pairing.Spake2;
import kotlin.jvm.functions.Function3;

/**
 * The client side of ADB wireless-debugging pairing (the part `adb pair` plays) against this phone's
 * own adbd: TLS 1.3 to the pairing port, 64 bytes of exported keying material appended to the code as
 * the SPAKE2 password, the SPAKE2 exchange, then the peer infos sealed with the derived AES-128-GCM key;
 * ours carries the adb public key line that adbd then trusts.
 */
public final class AdbPairingClient {
    public final int kind;
    public final AdbKeyPair keyPair;
    /** (SSLSocket, label, length) to the exported keying material. */
    public final Function3 exporter;

    public AdbPairingClient(int kind, AdbKeyPair keyPair, Function3 exporter) {
        this.kind = kind;
        this.keyPair = keyPair;
        this.exporter = exporter;
    }

    /** Pairs with the server on this phone's port; a code the server does not share ends in PairingRejectedException. */
    public static void pair(AdbPairingClient client, int port, String code) throws Exception {
        try (SSLSocket socket = (SSLSocket) sslContext(client.keyPair).getSocketFactory().createSocket("127.0.0.1", port)) {
            socket.setSoTimeout(30000);
            socket.startHandshake();
            byte[] exported = (byte[]) client.exporter.invoke(socket, "adb-label\u0000", 64);
            byte[] codeBytes = code.getBytes(StandardCharsets.UTF_8);
            byte[] password = new byte[codeBytes.length + exported.length];
            System.arraycopy(codeBytes, 0, password, 0, codeBytes.length);
            System.arraycopy(exported, 0, password, codeBytes.length, exported.length);
            // The private scalar as BoringSSL makes it: 64 random bytes reduced by the order, times the cofactor 8.
            byte[] random = new byte[64];
            new SecureRandom().nextBytes(random);
            Spake2 spake = new Spake2(Spake2.CLIENT_IDENTITY, Spake2.SERVER_IDENTITY, password,
                    new BigInteger(1, random).mod(EcCurve.order).shiftLeft(3));
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            out.write(AdbCrypto.encodePairingPacket((byte) 0, spake.publicMessage));
            PairingCipher cipher = new PairingCipher(spake.computeTranscript(AdbCrypto.readPairingPacket(in).getSecond()));
            byte[] peerInfo = AdbCrypto.toPublicKeyBuffer(publicKeyLine((RSAPublicKey) client.keyPair.certificate.getPublicKey()));
            out.write(AdbCrypto.encodePairingPacket((byte) 1, cipher.crypt(Cipher.ENCRYPT_MODE, cipher.sendCounter++, peerInfo)));
            try {
                // adbd closes the channel when our peer info does not decrypt under its key.
                cipher.open(AdbCrypto.readPairingPacket(in).getSecond());
            } catch (Exception refused) {
                // readPairingPacket is Kotlin, which declares no EOFException.
                if (refused instanceof EOFException || refused instanceof AEADBadTagException) {
                    throw new PairingRejectedException(refused);
                }
                throw refused;
            }
        }
    }

    /** TLS 1.3 that presents the adb key's certificate; adbd's certificate is not checked (SPAKE2 and the paired key are). */
    public static SSLContext sslContext(AdbKeyPair keyPair) throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setKeyEntry("adb", keyPair.privateKey, new char[0], new Certificate[] {keyPair.certificate});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, new char[0]);
        SSLContext context = SSLContext.getInstance("TLSv1.3");
        context.init(keys.getKeyManagers(), new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return context;
    }

    /**
     * adb's public key line: base64 of its RSA key struct (word count, -1/n mod 2^32, n and R^2 mod n
     * little-endian, exponent), then the name adbd lists it under.
     */
    static String publicKeyLine(RSAPublicKey key) {
        BigInteger n = key.getModulus();
        BigInteger word = BigInteger.ONE.shiftLeft(32);
        ByteBuffer struct = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN);
        struct.putInt(64).putInt(word.subtract(n.modInverse(word)).intValue());
        struct.put(littleEndian(n)).put(littleEndian(BigInteger.ONE.shiftLeft(4096).mod(n)));
        struct.putInt(key.getPublicExponent().intValue());
        return Base64.getEncoder().encodeToString(struct.array()) + " waaiya@localhost";
    }

    private static byte[] littleEndian(BigInteger value) {
        byte[] out = new byte[256];
        for (int i = 0; i < 256; i++) {
            out[i] = value.shiftRight(8 * i).byteValue();
        }
        return out;
    }
}
