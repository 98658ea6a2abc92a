package app.io;

import java.io.File;

import kotlin.io.FilesKt;

// Stand-in for kotlin.io.FilesKt.deleteRecursively.
public final class FileUtils {
    public static boolean deleteRecursively(File file) {
        return FilesKt.deleteRecursively(file);
    }
}
