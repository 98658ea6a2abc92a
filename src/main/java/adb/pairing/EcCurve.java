package adb.pairing;

import java.math.BigInteger;

/** The edwards25519 curve -x^2 + y^2 = 1 + d*x^2*y^2 over GF(2^255 - 19), as SPAKE2 uses it. */
public final class EcCurve {
    public static final BigInteger p = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    public static final BigInteger order =
            BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));
    static final BigInteger d = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(p)).mod(p);
    private static final BigInteger SQRT_M1 = BigInteger.TWO.modPow(p.subtract(BigInteger.ONE).shiftRight(2), p);
    /** The base point: y = 4/5 with even x. */
    public static final Curve25519Point g = point(BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(p)).mod(p), false);

    private EcCurve() {
    }

    /** Reads bytes as an unsigned little-endian number. */
    public static BigInteger toBigInteger(byte[] bytes) {
        byte[] bigEndian = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            bigEndian[i] = bytes[bytes.length - 1 - i];
        }
        return new BigInteger(1, bigEndian);
    }

    /** Decodes the 32-byte form: y little-endian, with x's low bit in the top bit. */
    public static Curve25519Point decodePoint(byte[] encoded) {
        if (encoded.length != 32) {
            throw new IllegalArgumentException("point must be 32 bytes");
        }
        byte[] bytes = encoded.clone();
        boolean odd = (bytes[31] & 0x80) != 0;
        bytes[31] &= 0x7f;
        BigInteger y = toBigInteger(bytes);
        if (y.compareTo(p) >= 0) {
            throw new IllegalArgumentException("point not on curve");
        }
        return point(y, odd);
    }

    private static Curve25519Point point(BigInteger y, boolean odd) {
        // x^2 = (y^2 - 1) / (d*y^2 + 1); since p = 5 mod 8 a root is u^((p+3)/8), times sqrt(-1) if needed.
        BigInteger y2 = y.multiply(y).mod(p);
        BigInteger u = y2.subtract(BigInteger.ONE).multiply(d.multiply(y2).add(BigInteger.ONE).modInverse(p)).mod(p);
        BigInteger x = u.modPow(p.add(BigInteger.valueOf(3)).shiftRight(3), p);
        if (!x.multiply(x).mod(p).equals(u)) {
            x = x.multiply(SQRT_M1).mod(p);
        }
        if (!x.multiply(x).mod(p).equals(u)) {
            throw new IllegalArgumentException("point not on curve");
        }
        if (x.testBit(0) != odd) {
            x = p.subtract(x).mod(p);
        }
        return new Curve25519Point(x, y, BigInteger.ONE, x.multiply(y).mod(p));
    }
}
