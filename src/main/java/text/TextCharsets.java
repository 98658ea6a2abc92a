package text;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

// Stand-in for kotlin.text.Charsets.UTF_8, kotlin's default charset.
public final class TextCharsets {
    public static final Charset DEFAULT = Charsets.UTF_8;
}
