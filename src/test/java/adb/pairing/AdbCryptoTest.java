/*
 * Checks three parts of AdbCrypto: reading a pairing code and port out of free text, making a key
 * pair whose self-signed certificate matches its private key and reloads from the same folder, and
 * framing pairing packets, where a bad header is refused.
 */
package adb.pairing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import protocol.MalformedPacketException;

public class AdbCryptoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void parseAddressTakesTheCodeAndAPlausiblePort() {
        assertEquals(new PairingEndpoint("123456", 37199), AdbCrypto.parseAddress("Code 123456, 127.0.0.1:37199"));
        // Arabic-Indic digits in two groups of three still join into the six-digit code, with no
        // port.
        assertEquals(new PairingEndpoint("123456", null), AdbCrypto.parseAddress("\u0661\u0662\u0663 \u0664\u0665\u0666"));
        // Port 80 is not taken, so only the code is kept.
        assertEquals(new PairingEndpoint("123456", null), AdbCrypto.parseAddress("123456 port 80"));
        // Five digits, or two groups that do not make six, give no endpoint at all.
        assertNull(AdbCrypto.parseAddress("12345"));
        assertNull(AdbCrypto.parseAddress("1234 5678"));
    }

    @Test
    public void keyPairSignsForItsSelfSignedCertificateAndReloads() throws Exception {
        AdbKeyPair keyPair = AdbCrypto.createKeyPair(folder.getRoot());
        X509Certificate certificate = keyPair.certificate;
        certificate.verify(certificate.getPublicKey());
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keyPair.privateKey);
        signer.update(new byte[] {1, 2, 3});
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate);
        verifier.update(new byte[] {1, 2, 3});
        assertTrue(verifier.verify(signature));
        // A second call on the same folder returns the same certificate, so the key is read back
        // rather than made again.
        assertEquals(certificate, AdbCrypto.createKeyPair(folder.getRoot()).certificate);
    }

    @Test
    public void pairingPacketsRoundTripAndABadHeaderIsRefused() throws Exception {
        byte[] packet = AdbCrypto.encodePairingPacket((byte) 1, new byte[] {9, 8});
        // The frame is a leading byte 1, the type byte 1, the payload length 2 as four big-endian
        // bytes, then the payload.
        assertArrayEquals(new byte[] {1, 1, 0, 0, 0, 2, 9, 8}, packet);
        assertArrayEquals(new byte[] {9, 8}, AdbCrypto.readPairingPacket(new ByteArrayInputStream(packet)).getSecond());
        // Changing only the first header byte is enough for the read to throw.
        packet[0] = 2;
        assertThrows(MalformedPacketException.class, () -> AdbCrypto.readPairingPacket(new ByteArrayInputStream(packet)));
    }
}
