package F1;

import java.io.File;
import java.util.List;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

// Stand-in for kotlin.io.FilesKt (UTF-8): c0 readLines, d0 readText, e0 writeText.
public final class j_2 {
    public static List<String> c0(File file) {
        return FilesKt.readLines(file, Charsets.UTF_8);
    }

    public static String d0(File file) {
        return FilesKt.readText(file, Charsets.UTF_8);
    }

    public static void e0(File file, String text) {
        FilesKt.writeText(file, text, Charsets.UTF_8);
    }
}
