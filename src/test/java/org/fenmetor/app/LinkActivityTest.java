package org.fenmetor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
    static HttpServer server;
    static String base;

    /** /clip.wav is one second of 44.1 kHz mono sound; /slow.wav drips out 10 MB. */
    @BeforeClass
    public static void serve() throws Exception {
        ByteBuffer wav = ByteBuffer.allocate(44 + 88200).order(ByteOrder.LITTLE_ENDIAN);
        wav.putInt(0x46464952).putInt(36 + 88200).putInt(0x45564157).putInt(0x20746d66).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
                .putInt(0x61746164).putInt(88200);
        for (int i = 0; i < 44100; i++) wav.putShort((short) (8000 * Math.sin(i / 20.0)));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean slow = exchange.getRequestURI().getPath().equals("/slow.wav");
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, slow ? 10 << 20 : wav.capacity());
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; slow && i < 640; i++) {
                    out.write(new byte[16384]);
                    out.flush();
                    Thread.sleep(50);
                }
                if (!slow) out.write(wav.array());
            } catch (Exception ignored) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String text(LinkActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static LinkActivity resolved(Intent intent) throws InterruptedException {
        LinkActivity a = Robolectric.buildActivity(LinkActivity.class, intent).setup().get();
        await(() -> a.resolvingView.getVisibility() != View.VISIBLE);
        return a;
    }

    @Test
    public void aSharedLinkResolvesAndExportsWithTheAudioFiltered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LinkActivity a = resolved(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "listen: " + base + "/clip.wav."));
        assertEquals("clip", text(a, R.id.resultTitle));
        assertEquals(a.getString(R.string.link_site_format, base.substring(7), "0:01"), text(a, R.id.resultMeta));
        assertEquals(a.getString(R.string.link_audio_only), text(a, R.id.exportButton));

        a.findViewById(R.id.link_preview).performClick();
        assertEquals(LinkPlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Robolectric has no media store: the saved copy is caught at the Uri it inserts first.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1"), saved);
        a.findViewById(R.id.exportButton).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(LinkExportService.class, start).create().startCommand(0, 1);
        await(() -> LinkExportService.worker == null);
        assertEquals(a.getString(R.string.link_done) + "\n" + a.getString(R.string.link_saved_audio), text(a, R.id.link_export_status));
        assertEquals(View.VISIBLE, a.findViewById(R.id.link_saved_row).getVisibility());
        Intent open = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2).contentIntent).getSavedIntent();
        assertEquals(LinkExportService.state.result, open.getData());
        // The filter's 48 kHz, in the saved file's header.
        assertEquals(48000, ByteBuffer.wrap(saved.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).getInt(24));
    }

    @Test
    public void aTextWithoutALinkOrAnUnreachableLinkShowsWhy() throws Exception {
        LinkActivity a = Robolectric.buildActivity(LinkActivity.class).setup().get();
        a.input.setText("nothing to open here");
        a.findViewById(R.id.link_go).performClick();
        assertEquals(a.getString(R.string.link_no_url), a.errorView.getText().toString());

        a.input.setText("http://127.0.0.1:1/gone.wav");
        a.input.onEditorAction(0);
        await(() -> a.resolvingView.getVisibility() != View.VISIBLE);
        assertEquals(a.getString(R.string.waaiya_link_failed), a.errorView.getText().toString());
        assertEquals(View.GONE, a.resultView.getVisibility());
    }

    @Test
    public void cancelStopsARunningExport() throws Exception {
        MediaStream slow = new MediaStream(base + "/slow.wav", new HashMap<>(), null, "wav", 10L << 20);
        JSONObject streams = new JSONObject();
        MediaLinks.putFormat(streams, "audio", slow);
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<LinkExportService> service = Robolectric.buildService(LinkExportService.class,
                new Intent(app, LinkExportService.class).putExtra("title", "slow").putExtra("streams", streams.toString()));
        service.create().startCommand(0, 1);
        await(() -> LinkExportService.state.progress > 0);
        service.withIntent(new Intent(LinkExportService.ACTION_CANCEL)).startCommand(0, 2);
        await(() -> LinkExportService.worker == null);
        assertEquals(FilterPhase.FAILED, LinkExportService.state.phase);
        assertEquals(app.getString(R.string.link_cancelled), LinkExportService.state.error);
    }
}
