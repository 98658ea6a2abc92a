package N1;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

// Stand-in for kotlin.text.Charsets: a UTF_8, b US_ASCII.
public final class a_2 {
    public static final Charset a = Charsets.UTF_8;
    public static final Charset b = Charsets.US_ASCII;
}
