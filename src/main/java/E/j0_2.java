package E;

import kotlin.text.HexExtensionsKt;
import kotlin.text.HexFormat;

// Stand-in for kotlin.text's String.hexToByteArray().
public final class j0_2 {
    public static byte[] F(String hex) {
        return HexExtensionsKt.hexToByteArray(hex, HexFormat.Companion.getDefault());
    }
}
