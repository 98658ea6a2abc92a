/*
 * Serves ISetupService calls by running /system/bin/cmd to grant this app a permission or app-op,
 * and returns each command's outcome as text. runCommand runs one command with stderr merged into
 * stdout and turns a failure into a text line instead of throwing. grantSetup and grantBlur join
 * those lines, and destroy ends the process running the service.
 */
package org.fenmetor.app;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;

import kotlin.collections.ArraysKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import core.ResultHelper;

/** Runs shell commands that grant this app's permissions. */
public final class SetupService extends ISetupService.Stub
{
    public static String runCommand(String... args)
    {
        Object result;
        try {
            ProcessBuilder builder = new ProcessBuilder(Arrays.copyOf(args, args.length));
            builder.redirectErrorStream(true);
            Process process = builder.start();
            InputStream stream = process.getInputStream();
            Intrinsics.checkNotNullExpressionValue(stream, "getInputStream(...)");
            Charset charset = Charsets.UTF_8;
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream,
                    charset), 8192);
            // The output is read to the end before waitFor, so a command that fills its pipe is
            // never left waiting for a reader.
            String output = StringsKt.trim(TextStreamsKt.readText(reader)).toString();
            // The label drops args[0], the binary path. For example, "cmd package grant X P"
            // exiting 0 with no output gives "package grant X P -> exit 0 " with a trailing space.
            String command = String.join(" ", ArraysKt.drop(args, 1));
            result = command + " -> exit " + process.waitFor() + " " + output;
        } catch (Throwable throwable) {
            result = kotlin.ResultKt.createFailure(throwable);
        }
        Throwable failure = ResultHelper.exceptionOrNull(result);
        // On failure the text keeps every argument, including the path, with no truncation (limit
        // -1), followed by " -> " and the throwable.
        return (String) (failure == null ? result : ArraysKt.joinToString(args, " ", "", "", -1, "...", null) + " -> " + failure);
    }
    
    @Override
    public String grantSetup()
    {
        // runCommand catches its own failures, so all three commands run even if an earlier one
        // fails, and each result ends with a newline.
        String text = runCommand("/system/bin/cmd", "package", "grant", "org.fenmetor.app", "android.permission.DUMP") + "\n"
                + runCommand("/system/bin/cmd", "appops", "set", "org.fenmetor.app", "PROJECT_MEDIA", "allow") + "\n"
                + runCommand("/system/bin/cmd", "package", "grant", "org.fenmetor.app", "android.permission.WRITE_SECURE_SETTINGS") + "\n";
        return text;
    }
    
    @Override
    public String grantBlur()
    {
        String text = runCommand("/system/bin/cmd", "appops", "set", "org.fenmetor.app", "SYSTEM_ALERT_WINDOW", "allow") + "\n";
        return text;
    }
    
    @Override
    public void destroy()
    {
        // Ends the whole process hosting this service, not just this binder object.
        System.exit(0);
        throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
    }
    
}
