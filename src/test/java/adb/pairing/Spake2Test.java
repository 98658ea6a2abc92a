package adb.pairing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;

public class Spake2Test {
    // Recorded from BoringSSL's SPAKE2 as adbd runs it (role bob, password "123456"), answering this
    // client with private scalar 8 * 987654321: the server's message and the key it derived.
    private static final byte[] SERVER_MESSAGE =
            HexFormat.of().parseHex("2a3d6036194b5a74b424c5bc7df064703024a553ab3c034a934db41a90c12ea8");
    private static final byte[] SERVER_KEY = HexFormat.of().parseHex("19f3911bc3b831b3d237a79e0be495628976cee0595d6979"
            + "1c0591e771192c442caa6250ef83323d5984093c09e0fccaaece5f32a4d95974c04d576e3d51c8b8");

    private static byte[] clientKey(String code) throws Exception {
        return new Spake2(Spake2.CLIENT_IDENTITY, Spake2.SERVER_IDENTITY, code.getBytes(StandardCharsets.UTF_8),
                BigInteger.valueOf(8L * 987654321L)).computeTranscript(SERVER_MESSAGE);
    }

    @Test
    public void sameCodeDerivesTheServersKeyAndAnotherCodeDoesNot() throws Exception {
        assertArrayEquals(SERVER_KEY, clientKey("123456"));
        assertFalse(Arrays.equals(SERVER_KEY, clientKey("123457")));
    }
}
