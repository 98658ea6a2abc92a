/*
 * Starts a Python update server from the stubs folder and passes the URL it prints to MediaLinks
 * through a system property. It then checks that updateYtDlp installs a newer yt-dlp on the first
 * call and reports nothing new on the second. The property is cleared and the server killed in
 * finally, so later tests see neither.
 */
package org.fenmetor.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaLinksTest {
    @Test
    public void theUpdateCheckInstallsTheServersNewerYtDlpOnce() throws Exception {
        // Uses /usr/bin/python3 when that file exists and otherwise lets the PATH find python3.
        String python = new File("/usr/bin/python3").exists() ? "/usr/bin/python3" : "python3";
        // Stderr is inherited, so the script's errors appear in the test output, while stdout
        // stays readable for the URL.
        Process server = new ProcessBuilder(python, "stubs/python/update_server.py")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            // The server's first line of output is taken as its URL, and readLine blocks until it
            // is printed.
            String url = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            System.setProperty("python.env.WAAIYA_UPDATE_URL", url);
            Context ctx = RuntimeEnvironment.getApplication();
            assertTrue(MediaLinks.updateYtDlp(ctx, true));
            // Once the server's version is installed, a second check finds nothing newer and
            // returns false.
            assertFalse(MediaLinks.updateYtDlp(ctx, true));
        } finally {
            System.clearProperty("python.env.WAAIYA_UPDATE_URL");
            server.destroy();
        }
    }
}
