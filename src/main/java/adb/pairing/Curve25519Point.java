/*
 * Models edwards25519 points in extended coordinates: add combines two points by one formula that
 * also doubles, scalarMult builds multiples from add, and encode yields the 32-byte wire form.
 * Arithmetic reads p and d from EcCurve and reduces mod p.
 */
package adb.pairing;

import java.math.BigInteger;

/** An edwards25519 point in extended coordinates: x = X/Z, y = Y/Z, x*y = T/Z. */
public final class Curve25519Point {
    public final BigInteger xCoord;
    public final BigInteger yCoord;
    public final BigInteger zCoord;
    public final BigInteger tCoord;

    public Curve25519Point(BigInteger x, BigInteger y, BigInteger z, BigInteger t) {
        this.xCoord = x;
        this.yCoord = y;
        this.zCoord = z;
        this.tCoord = t;
    }

    /** Unified addition (Hisil et al., a = -1), so it also doubles. */
    public Curve25519Point add(Curve25519Point other) {
        BigInteger p = EcCurve.p;
        BigInteger a = yCoord.subtract(xCoord).multiply(other.yCoord.subtract(other.xCoord)).mod(p);
        BigInteger b = yCoord.add(xCoord).multiply(other.yCoord.add(other.xCoord)).mod(p);
        BigInteger c = tCoord.multiply(BigInteger.TWO).multiply(EcCurve.d).multiply(other.tCoord).mod(p);
        BigInteger d = zCoord.multiply(BigInteger.TWO).multiply(other.zCoord).mod(p);
        // e to h are left unreduced and may be negative, but the mod in the return still yields
        // values in 0..p-1.
        BigInteger e = b.subtract(a);
        BigInteger f = d.subtract(c);
        BigInteger g = d.add(c);
        BigInteger h = b.add(a);
        return new Curve25519Point(e.multiply(f).mod(p), g.multiply(h).mod(p), f.multiply(g).mod(p), e.multiply(h).mod(p));
    }

    public Curve25519Point scalarMult(BigInteger scalar) {
        Curve25519Point result = new Curve25519Point(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO);
        // Works left to right over the bits: for 5 (binary 101) the steps give P, 2P, 4P, then 5P.
        // A zero scalar skips the loop and returns the identity (0, 1, 1, 0).
        for (int i = scalar.bitLength() - 1; i >= 0; i--) {
            result = result.add(result);
            if (scalar.testBit(i)) {
                result = result.add(this);
            }
        }
        return result;
    }

    /** 32 bytes: y little-endian, with x's low bit in the top bit. */
    public byte[] encode() {
        BigInteger p = EcCurve.p;
        BigInteger zInv = zCoord.modInverse(p);
        BigInteger x = xCoord.multiply(zInv).mod(p);
        // toByteArray is big-endian and may carry a leading zero sign byte; the loop keeps only
        // the low 32 bytes, reversed.
        byte[] y = yCoord.multiply(zInv).mod(p).toByteArray();
        byte[] out = new byte[32];
        for (int i = 0; i < 32 && i < y.length; i++) {
            out[i] = y[y.length - 1 - i];
        }
        if (x.testBit(0)) {
            out[31] |= (byte) 0x80;
        }
        return out;
    }
}
