/*
 * Copies the bundled ONNX models and their state files from the app assets into a "models"
 * directory under the app's private files directory, and reports which assets are bundled.
 * extractModels copies again when the stored "version" text differs from the package's long
 * version code. It also copies when a listed file is missing locally but still present in the
 * assets, and it writes the version after copying. getModelPath calls extractModels on every call,
 * so any path lookup can trigger copying. An asset counts as present only if it can be opened and
 * closed without any throwable.
 */
package org.fenmetor.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

public abstract class ModelAssets {
    /**
     * Appended after the base models in extractModels, so blur files are checked and copied along
     * with them.
     */
    public static final List blurModelFiles = CollectionsKt.listOf(new String[]{"blur_person.onnx", "blur_gender.onnx",
            "blur_nsfw.onnx", "blur_seg.onnx"});

    /**
     * Returns null when the named file is still absent after extraction, for example when it is
     * not bundled or its copy failed.
     */
    public static String getModelPath(Context context, String name) {
        extractModels(context);
        File file = new File(new File(context.getFilesDir(), "models"), name);
        if (!file.exists()) {
            file = null;
        }
        if (file != null) {
            return file.getAbsolutePath();
        }
        return null;
    }

    public static boolean isAssetPresent(Context context, String name) {
        Object opened;
        try {
            InputStream input = context.getAssets().open(name);
            input.close();
            opened = kotlin.Unit.INSTANCE;
        } catch (Throwable failure) {
            opened = kotlin.ResultKt.createFailure(failure);
        }
        return !(opened instanceof kotlin.Result.Failure);
    }

    public static boolean isDetectorAvailable(Context context) {
        return isAssetPresent(context, "detector.onnx");
    }

    public static boolean isVoiceSingingAvailable(Context context) {
        // Singing needs both the model and its initial state file, so either asset missing reports
        // it unavailable.
        return isAssetPresent(context, "voice_singing.onnx") && isAssetPresent(context, "voice_singing.state_init.bin");
    }

    public static String extractModels(Context context) {
        try {
            File file = new File(context.getFilesDir(), "models");
            file.mkdirs();
            long versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                    .getLongVersionCode();
            File versionFile = new File(file, "version");
            List baseModels = CollectionsKt.listOf(new String[]{"voice.onnx", "voice.state_init.bin", "detector.onnx",
                    "voice_singing.onnx", "voice_singing.state_init.bin"});
            List<String> modelFiles = CollectionsKt.plus(baseModels, blurModelFiles);
            boolean needsExtraction = true;
            // Skip extraction when the stored version matches and no bundled model is missing.
            if (Intrinsics.areEqual(versionFile.exists() ? kotlin.io.FilesKt.readText(versionFile, kotlin.text.Charsets.UTF_8) : null, String.valueOf(versionCode))) {
                needsExtraction = false;
                for (String name : modelFiles) {
                    // A file missing both locally and in the assets does not force a copy, so an
                    // unbundled optional model does not cause extraction on every start.
                    if (!new File(file, name).exists() && isAssetPresent(context, name)) {
                        needsExtraction = true;
                        break;
                    }
                }
            }
            if (needsExtraction) {
                // Each file is copied on its own. A failure, such as an absent asset, is caught
                // per file and the loop moves on to the next name.
                for (String name : modelFiles) {
                    try {
                        InputStream input = context.getAssets().open(name);
                        try {
                            FileOutputStream fileOutputStream = new FileOutputStream(new File(file, name));
                            try {
                                ByteStreamsKt.copyTo(input, fileOutputStream, 8192);
                            } catch (Throwable copyFailure) {
                                // The output stream is closed before the partial file is deleted.
                                CloseableKt.closeFinally(fileOutputStream, copyFailure);
                                // A partial copy is removed, so the next start extracts it again.
                                new File(file, name).delete();
                                throw copyFailure;
                            }
                            CloseableKt.closeFinally(fileOutputStream, null);
                        } catch (Throwable streamFailure) {
                            CloseableKt.closeFinally(input, streamFailure);
                            throw streamFailure;
                        }
                        CloseableKt.closeFinally(input, null);
                    } catch (Throwable failure) {
                        kotlin.ResultKt.createFailure(failure);
                    }
                }
                // Written even if some copies failed; such files are caught again by the
                // missing-file check on the next call, as long as their assets exist.
                kotlin.io.FilesKt.writeText(versionFile, String.valueOf(versionCode), kotlin.text.Charsets.UTF_8);
            }
            // Returned whether or not voice.onnx exists.
            return new File(file, "voice.onnx").getAbsolutePath();
        } catch (Throwable undeclared) {
            // Checked failures, such as an unknown package name or an I/O error, propagate
            // undeclared rather than being wrapped.
            throw rethrowUnchecked(undeclared);
        }
    }

    /** Rethrows checked exceptions without declaring them. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Because of erasure the cast is unchecked, so the original throwable is thrown unchanged;
        // the return type only lets callers write "throw".
        throw (T) thrown;
    }
}
