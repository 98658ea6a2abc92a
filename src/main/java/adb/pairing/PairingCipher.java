/*
 * Derives an AES-128-GCM key from shared key material with HKDF-SHA-256 and decrypts received
 * messages with it. The constructor runs HKDF extract and expand once. Each call to open then
 * passes the next receive counter to crypt, which builds the nonce from that counter and runs one
 * GCM operation. Messages must therefore be opened in the order they were sealed, because each
 * call uses up one counter value.
 */
package adb.pairing;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

/**
 * The ADB pairing channel. HKDF-SHA-256 expands the shared key into a 16-byte AES-128-GCM key,
 * and each message carries an 8-byte little-endian counter zero-padded to a 12-byte GCM nonce.
 */
public final class PairingCipher {
    /**
     * HKDF info string, which is hashed into every expand block and binds the derived key to this
     * use.
     */
    public static final byte[] info = "adb pairing_auth aes-128-gcm key".getBytes(Charsets.US_ASCII);

    public long sendCounter;
    public long recvCounter;
    public final SecretKeySpec key;

    public PairingCipher(byte[] keyMaterial) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA256");
        // HKDF-Extract with an all-zero salt, then Expand to 16 bytes.
        mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
        byte[] prk = mac.doFinal(keyMaterial);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));

        // Each round hashes the previous block, the info string and a one-byte round counter.
        // SHA-256 yields 32 bytes, so the 16-byte key is filled in the first round with take = 16,
        // and the loop runs once.
        byte[] okm = new byte[16];
        int filled = 0;
        int counter = 1;
        byte[] block = new byte[0];
        while (filled < okm.length) {
            mac.update(block);
            mac.update(info);
            mac.update((byte) counter);
            block = mac.doFinal();
            int take = Math.min(block.length, okm.length - filled);
            System.arraycopy(block, 0, okm, filled, take);
            filled += take;
            counter++;
        }
        key = new SecretKeySpec(okm, "AES");
    }

    /** @throws javax.crypto.AEADBadTagException when the authentication tag of [sealed] does not verify. */
    public final byte[] open(byte[] sealed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Intrinsics.checkNotNullParameter(sealed, "sealed");
        // The counter is post-incremented before decryption runs, so a message whose tag fails to
        // verify still advances recvCounter.
        return crypt(Cipher.DECRYPT_MODE, recvCounter++, sealed);
    }

    public final byte[] crypt(int mode, long counter, byte[] data) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[] nonce = new byte[12];
        // Writes the counter little-endian into bytes 0 to 7 and leaves bytes 8 to 11 zero; for
        // example, counter 1 gives the nonce 01 followed by eleven zero bytes.
        for (int i = 0; i < 8; i++) {
            nonce[i] = (byte) (counter >>> (i * 8));
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses a 128-bit tag. In decrypt mode, doFinal expects the 16-byte tag at the end of data
        // and verifies it before returning the plaintext.
        cipher.init(mode, key, new GCMParameterSpec(128, nonce));
        byte[] result = cipher.doFinal(data);
        Intrinsics.checkNotNullExpressionValue(result, "doFinal(...)");
        return result;
    }
}
