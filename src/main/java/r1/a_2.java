package r1;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.regex.Matcher;

import kotlin.io.ByteStreamsKt;
import kotlin.io.TextStreamsKt;
import kotlin.ranges.RangesKt;

// Its kotlin-stdlib members: a Regex.find, E readBytes, G readText, h/i/j coerceAtLeast,
// k coerceIn, l copyTo.
public final class a_2 {
    public static N1.d_2 a(Matcher matcher, int from, CharSequence input) {
        return matcher.find(from) ? new N1.d_2(matcher) : null;
    }

    public static byte[] E(InputStream input) {
        return ByteStreamsKt.readBytes(input);
    }

    public static String G(Reader reader) {
        return TextStreamsKt.readText(reader);
    }

    public static int h(int value) {
        return RangesKt.coerceAtLeast(value, 16);
    }

    public static long i(long value, long minimum) {
        return RangesKt.coerceAtLeast(value, minimum);
    }

    public static float j(float value, float minimum) {
        return RangesKt.coerceAtLeast(value, minimum);
    }

    public static int k(int value, int minimum, int maximum) {
        return RangesKt.coerceIn(value, minimum, maximum);
    }

    public static long l(InputStream input, OutputStream output) {
        return ByteStreamsKt.copyTo(input, output, 8192);
    }
}
