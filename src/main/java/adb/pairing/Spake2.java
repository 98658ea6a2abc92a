package adb.pairing;

import kotlin.text.HexExtensionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.HexFormat;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Client side of the SPAKE2 exchange used for ADB pairing. */
public final class Spake2 {

    public static final byte[] CLIENT_IDENTITY = "adb pair client\u0000".getBytes(Charsets.US_ASCII);

    public static final byte[] SERVER_IDENTITY = "adb pair server\u0000".getBytes(Charsets.US_ASCII);

    /** Adds each part's length (little-endian, 8 bytes) before its contents. */
    public static final void updateWithLength(MessageDigest digest, byte[] element) {
        long len = element.length;
        byte[] array = new byte[8];
        for (int i = 0; i < 8; i++) {
            array[i] = (byte) (len & 255);
            len >>>= 8;
        }
        digest.update(array);
        digest.update(element);
    }

    public final byte[] myName;
    public final byte[] theirName;
    public final BigInteger privateScalar;
    public final byte[] passwordHash;
    public final BigInteger passwordScalar;

    public static final Curve25519Point M = EcCurve.decodePoint(
            HexExtensionsKt.hexToByteArray("5ada7e4bf6ddd9adb6626d32131c6b5c51a1e347a3478f53cfcf441b88eed12e", HexFormat.Companion.getDefault())
    );
    public static final Curve25519Point N = EcCurve.decodePoint(
            HexExtensionsKt.hexToByteArray("10e3df0ae37d8e7a99b5fe74b44672103dbddcbd06af680d71329a11693bc778", HexFormat.Companion.getDefault())
    );

    public final byte[] publicMessage;

    public Spake2(byte[] myName, byte[] theirName, byte[] password, BigInteger privateScalar) throws NoSuchAlgorithmException {
        Intrinsics.checkNotNullParameter(myName, "myName");
        Intrinsics.checkNotNullParameter(theirName, "theirName");
        this.myName = myName;
        this.theirName = theirName;
        this.privateScalar = privateScalar;
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        byte[] hash = digest.digest(password);
        Intrinsics.checkNotNullExpressionValue(hash, "digest(...)");
        this.passwordHash = hash;

        // Reduce the hash modulo the group order, then add shifted multiples of the order
        // until the low three bits are clear.
        BigInteger passwordScalar = EcCurve.toBigInteger(this.passwordHash).mod(EcCurve.order);
        BigInteger shiftedOrder = EcCurve.order;
        for (int i = 0; i < 3; i++) {
            if (passwordScalar.testBit(i)) {
                passwordScalar = passwordScalar.add(shiftedOrder);
                Intrinsics.checkNotNullExpressionValue(passwordScalar, "add(...)");
            }
            shiftedOrder = shiftedOrder.shiftLeft(1);
        }
        Intrinsics.checkNotNull(passwordScalar);
        this.passwordScalar = passwordScalar;

        Curve25519Point g = EcCurve.g;
        BigInteger secret = this.privateScalar;
        Curve25519Point secretPoint = g.scalarMult(secret);
        Curve25519Point mask = M.scalarMult(this.passwordScalar);
        Curve25519Point masked = secretPoint.add(mask);
        this.publicMessage = masked.encode();
    }

    /** Transcript hash for the server's public message, or IAE. */
    public final byte[] computeTranscript(byte[] theirMessage) throws NoSuchAlgorithmException {
        Intrinsics.checkNotNullParameter(theirMessage, "theirMessage");
        if (theirMessage.length != 32) {
            throw new IllegalArgumentException("SPAKE2 message must be 32 bytes");
        }
        Curve25519Point theirPublic = EcCurve.decodePoint(theirMessage);

        // their message minus passwordScalar * N
        BigInteger passwordScalar = this.passwordScalar;
        Curve25519Point mask = N.scalarMult(passwordScalar);
        Intrinsics.checkNotNullParameter(mask, "o");
        BigInteger x = mask.xCoord.mod(EcCurve.p);
        Intrinsics.checkNotNullExpressionValue(x, "mod(...)");
        BigInteger negX = EcCurve.p.subtract(x);
        Intrinsics.checkNotNullExpressionValue(negX, "subtract(...)");
        BigInteger t = mask.tCoord.mod(EcCurve.p);
        Intrinsics.checkNotNullExpressionValue(t, "mod(...)");
        BigInteger negT = EcCurve.p.subtract(t);
        Intrinsics.checkNotNullExpressionValue(negT, "subtract(...)");
        BigInteger y = mask.yCoord;
        BigInteger z = mask.zCoord;
        Curve25519Point negMask = new Curve25519Point(negX, y, z, negT);
        Curve25519Point unmasked = theirPublic.add(negMask);

        BigInteger privateScalar = this.privateScalar;
        Curve25519Point shared = unmasked.scalarMult(privateScalar);
        byte[] sharedPoint = shared.encode();
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        updateWithLength(digest, this.myName);
        updateWithLength(digest, this.theirName);
        updateWithLength(digest, this.publicMessage);
        updateWithLength(digest, theirMessage);
        updateWithLength(digest, sharedPoint);
        updateWithLength(digest, this.passwordHash);
        byte[] transcript = digest.digest();
        Intrinsics.checkNotNullExpressionValue(transcript, "digest(...)");
        return transcript;
    }
}
