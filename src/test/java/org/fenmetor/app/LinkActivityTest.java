/*
 * Runs link handling end to end against a local HTTP server that serves a clip made with ffmpeg
 * and a slow WAV. LinkActivity resolves shared or typed text into a result with a preview and an
 * export. LinkExportService filters the audio and saves to PhoneDevice media, which ffprobe then
 * inspects, and LinkPlayerActivity plays the copy back. Other tests cover a text with no link, an
 * unreachable link and a cancelled export. The server and base URL are static and made once for
 * the class, and await is reused by LinkPlayerActivityTest.
 */
package org.fenmetor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import host.PhoneDevice;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// Links resolve through the machine's python3 and yt-dlp against a media server on 127.0.0.1.
@RunWith(RobolectricTestRunner.class)
public class LinkActivityTest {
    /**
     * Shared by every test in the class and stopped in stop().
     */
    static HttpServer server;
    static String base;

    /** /clip.mp4 is two seconds of test picture and 44.1 kHz AAC sound, made with ffmpeg; /slow.wav drips out 10 MB. */
    @BeforeClass
    public static void serve() throws Exception {
        File clip = File.createTempFile("clip", ".mp4");
        clip.deleteOnExit();
        // Makes two seconds of 160x120 test picture at 15 fps and a 440 Hz sine at 44.1 kHz,
        // encoded as MPEG-4 video with AAC audio.
        ffmpeg("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=15:duration=2",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=2", "-c:v", "mpeg4", "-c:a", "aac", clip.getPath());
        byte[] mp4 = Files.readAllBytes(clip.toPath());
        // Port 0 lets the system pick a free port, and a backlog of 0 means the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path other than /slow.wav receives the clip's bytes.
            boolean slow = exchange.getRequestURI().getPath().equals("/slow.wav");
            exchange.getResponseHeaders().set("Content-Type", slow ? "audio/x-wav" : "video/mp4");
            // 10 << 20 is 10,485,760 bytes, which equals 640 chunks of 16384. At 50 ms per chunk
            // the full body takes about 32 seconds, which leaves time to cancel an export midway.
            exchange.sendResponseHeaders(200, slow ? 10 << 20 : mp4.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; slow && i < 640; i++) {
                    out.write(new byte[16384]);
                    out.flush();
                    Thread.sleep(50);
                }
                if (!slow) out.write(mp4);
            } catch (Exception ignored) {
                // the client went away
            }
        });
        server.start();
        // Built from the bound address, because the port is only known once the server is created.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Runs ffmpeg or ffprobe (Debian's, which .ci/run installs) and returns what it printed. */
    static String ffmpeg(String... command) throws Exception {
        // Stderr is merged into the output, so a failing run's messages become the assertion
        // message when the exit code is not 0.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(printed, 0, process.waitFor());
        return printed;
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /**
     * Polls up to 1200 times at 50 ms, about a minute, while idling the main looper. It does not
     * assert, so callers check the outcome themselves.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String text(LinkActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Builds the activity from the intent and waits until the resolving view is no longer visible,
     * which means resolving has finished either way.
     */
    static LinkActivity resolved(Intent intent) throws InterruptedException {
        LinkActivity a = Robolectric.buildActivity(LinkActivity.class, intent).setup().get();
        await(() -> a.resolvingView.getVisibility() != View.VISIBLE);
        return a;
    }

    @Test
    public void aSharedVideoLinkExportsWithTheAudioFilteredAndItsPictureKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneDevice.Media media = PhoneDevice.setUp(app);
        // The shared text wraps the link in other words and ends it with a period.
        LinkActivity a = resolved(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "watch: " + base + "/clip.mp4."));
        assertEquals("clip", text(a, R.id.resultTitle));
        assertEquals(a.getString(R.string.link_site_format, base.substring(7), "0:02"), text(a, R.id.resultMeta));
        assertEquals(a.getString(R.string.link_export), text(a, R.id.exportButton));

        a.findViewById(R.id.link_preview).performClick();
        assertEquals(LinkPlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a.findViewById(R.id.exportButton).performClick();
        // The activity's start is only recorded, so the test builds the export service from that
        // same intent and runs it.
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(LinkExportService.class, start).create().startCommand(0, 1);
        // The static worker becomes null once the export thread has ended.
        await(() -> LinkExportService.worker == null);
        assertEquals(a.getString(R.string.link_done) + "\n" + a.getString(R.string.link_saved_video), text(a, R.id.link_export_status));
        // Notification id 2 opens the URI of the saved result.
        Intent open = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2).contentIntent).getSavedIntent();
        assertEquals(LinkExportService.state.result, open.getData());
        // The saved copy keeps the picture beside the audio, which the filter made 48 kHz.
        File saved = File.createTempFile("saved", ".mp4");
        saved.deleteOnExit();
        // Copies the first saved media file to disk so that ffprobe can read it.
        Files.write(saved.toPath(), media.files.get(0).toByteArray());
        // Prints one CSV line per stream with no header, and the video stream has no sample rate,
        // so it shows as just "video".
        assertEquals("video\naudio,48000\n", ffmpeg("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,sample_rate",
                "-of", "csv=p=0", saved.getPath()));

        // Play opens the saved copy in the app's player, which reads it back at its length.
        a.findViewById(R.id.link_play).performClick();
        // Builds the player from the intent that Play started.
        LinkPlayerActivity player = Robolectric.buildActivity(LinkPlayerActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // Stops waiting once the duration is known or the player is giving up.
        await(() -> player.player.getDuration() > 0 || player.isFinishing());
        // The duration is in milliseconds, so it is divided by 1000 and compared with 2 s within
        // 0.05.
        assertEquals(2.0, player.player.getDuration() / 1000.0, 0.05);
    }

    @Test
    public void aTextWithoutALinkOrAnUnreachableLinkShowsWhy() throws Exception {
        // Built with no intent, so there is nothing to resolve until the input is submitted.
        LinkActivity a = Robolectric.buildActivity(LinkActivity.class).setup().get();
        a.input.setText("nothing to open here");
        a.findViewById(R.id.link_go).performClick();
        // A text without a URL is rejected at once, without any resolving step.
        assertEquals(a.getString(R.string.link_no_url), a.errorView.getText().toString());

        // Nothing is expected to listen on port 1 of the loopback address, so resolving fails, and
        // onEditorAction submits the input the same way as the go button.
        a.input.setText("http://127.0.0.1:1/gone.wav");
        a.input.onEditorAction(0);
        await(() -> a.resolvingView.getVisibility() != View.VISIBLE);
        assertEquals(a.getString(R.string.waaiya_link_failed), a.errorView.getText().toString());
        assertEquals(View.GONE, a.resultView.getVisibility());
    }

    @Test
    public void cancelStopsARunningExport() throws Exception {
        // Describes the slow WAV as a stream with no extra headers and a size of 10 << 20 bytes.
        MediaStream slow = new MediaStream(base + "/slow.wav", new HashMap<>(), null, "wav", 10L << 20);
        JSONObject streams = new JSONObject();
        MediaLinks.putFormat(streams, "audio", slow);
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<LinkExportService> service = Robolectric.buildService(LinkExportService.class,
                new Intent(app, LinkExportService.class).putExtra("title", "slow").putExtra("streams", streams.toString()));
        service.create().startCommand(0, 1);
        // Waiting for some progress makes the cancel land during the download.
        await(() -> LinkExportService.state.progress > 0);
        // The cancel action goes to the running service, which ends the export as FAILED with the
        // cancelled message.
        service.withIntent(new Intent(LinkExportService.ACTION_CANCEL)).startCommand(0, 2);
        await(() -> LinkExportService.worker == null);
        assertEquals(FilterPhase.FAILED, LinkExportService.state.phase);
        assertEquals(app.getString(R.string.link_cancelled), LinkExportService.state.error);
    }
}
