/*
 * Checks PairingCipher against ciphertexts recorded from BoringSSL for the same secret, and that a
 * changed secret cannot open them.
 */
package adb.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;

import org.junit.Test;

public class PairingCipherTest {
    // "hello adb" sealed by BoringSSL (HKDF + EVP_aead_aes_128_gcm, as adbd) at counters 0 and 1
    // under 64 bytes of 7.
    private static final String[] BORINGSSL_SEALED = {
            "a930361d274fd851f152d8098f8c5154bcce5d9d04bc97f7ca", "c06c793afcb12295d0bb70d7299ed1fc8e4ba2e9ec3a082daf"};

    @Test
    public void sealsAsAdbdAndOpensOnlyUnderTheSameKey() throws Exception {
        byte[] secret = new byte[64];
        Arrays.fill(secret, (byte) 7);
        PairingCipher client = new PairingCipher(secret);
        PairingCipher server = new PairingCipher(secret);
        byte[][] sealed = new byte[2][];
        for (int i = 0; i < 2; i++) {
            // The post-increment passes the counter before advancing it, so the two seals use
            // counters 0 and 1 and differ though the text is the same.
            sealed[i] = client.crypt(Cipher.ENCRYPT_MODE, client.sendCounter++,
                    "hello adb".getBytes(StandardCharsets.UTF_8));
            assertEquals(BORINGSSL_SEALED[i], HexFormat.of().formatHex(sealed[i]));
            // The server cipher opens in the same order, so its own counter follows the client's.
            assertEquals("hello adb", new String(server.open(sealed[i]), StandardCharsets.UTF_8));
        }
        secret[0] = 8;
        // One changed byte of the secret gives another key, and the GCM tag check fails.
        assertThrows(AEADBadTagException.class, () -> new PairingCipher(secret).open(sealed[0]));
    }
}
