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
    public final BigInteger password;
    public final byte[] passwordHash;
    public final BigInteger scalar;

    public static final Curve25519Point M = EcCurve.decodePoint(
            HexExtensionsKt.hexToByteArray("5ada7e4bf6ddd9adb6626d32131c6b5c51a1e347a3478f53cfcf441b88eed12e", HexFormat.Companion.getDefault())
    );
    public static final Curve25519Point N = EcCurve.decodePoint(
            HexExtensionsKt.hexToByteArray("10e3df0ae37d8e7a99b5fe74b44672103dbddcbd06af680d71329a11693bc778", HexFormat.Companion.getDefault())
    );

    public final byte[] publicMessage;

    public Spake2(byte[] myName, byte[] theirName, byte[] passwordBytes, BigInteger password) throws NoSuchAlgorithmException {
        Intrinsics.checkNotNullParameter(myName, "myName");
        Intrinsics.checkNotNullParameter(theirName, "theirName");
        this.myName = myName;
        this.theirName = theirName;
        this.password = password;
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        byte[] bytes = digest.digest(passwordBytes);
        Intrinsics.checkNotNullExpressionValue(bytes, "digest(...)");
        this.passwordHash = bytes;

        // Reduce the hash modulo the group order, then add shifted multiples of the order
        // until the low three bits are clear.
        BigInteger scalar = EcCurve.toBigInteger(this.passwordHash).mod(EcCurve.order);
        BigInteger order = EcCurve.order;
        for (int i = 0; i < 3; i++) {
            if (scalar.testBit(i)) {
                scalar = scalar.add(order);
                Intrinsics.checkNotNullExpressionValue(scalar, "add(...)");
            }
            order = order.shiftLeft(1);
        }
        Intrinsics.checkNotNull(scalar);
        this.scalar = scalar;

        Curve25519Point g = EcCurve.g;
        BigInteger pw = this.password;
        Curve25519Point sum = g.scalarMult(pw);
        Curve25519Point product = M.scalarMult(this.scalar);
        Curve25519Point result = sum.add2(product);
        this.publicMessage = result.encode();
    }

    /** Transcript hash for the server's public message, or IAE. */
    public final byte[] computeTranscript(byte[] theirMessage) throws NoSuchAlgorithmException {
        Intrinsics.checkNotNullParameter(theirMessage, "theirMessage");
        if (theirMessage.length != 32) {
            throw new IllegalArgumentException("SPAKE2 message must be 32 bytes");
        }
        Curve25519Point theirPublic = EcCurve.decodePoint(theirMessage);

        // their message minus scalar * N
        BigInteger scalar = this.scalar;
        Curve25519Point product = N.scalarMult(scalar);
        Intrinsics.checkNotNullParameter(product, "o");
        BigInteger x = product.xCoord.mod(EcCurve.p);
        Intrinsics.checkNotNullExpressionValue(x, "mod(...)");
        BigInteger x2 = EcCurve.p.subtract(x);
        Intrinsics.checkNotNullExpressionValue(x2, "subtract(...)");
        BigInteger y = product.tCoord.mod(EcCurve.p);
        Intrinsics.checkNotNullExpressionValue(y, "mod(...)");
        BigInteger y2 = EcCurve.p.subtract(y);
        Intrinsics.checkNotNullExpressionValue(y2, "subtract(...)");
        BigInteger x3 = product.yCoord;
        BigInteger x4 = product.zCoord;
        Curve25519Point negated = new Curve25519Point(x2, x3, x4, y2);
        Curve25519Point negated2 = theirPublic.add2(negated);

        BigInteger password = this.password;
        Curve25519Point result = negated2.scalarMult(password);
        byte[] sharedPoint = result.encode();
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        updateWithLength(digest, this.myName);
        updateWithLength(digest, this.theirName);
        updateWithLength(digest, this.publicMessage);
        updateWithLength(digest, theirMessage);
        updateWithLength(digest, sharedPoint);
        updateWithLength(digest, this.passwordHash);
        byte[] bytes = digest.digest();
        Intrinsics.checkNotNullExpressionValue(bytes, "digest(...)");
        return bytes;
    }
}
