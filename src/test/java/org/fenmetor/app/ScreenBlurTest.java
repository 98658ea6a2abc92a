/*
 * Runs FilterService under Robolectric with the capture shadows and checks the screen blur end to
 * end. It covers the detector loading, hand covers queued on FixController being drawn by the
 * overlay, and the capture resizing when the screen turns. It also covers overlay states read from
 * captured frames, the off-app switch read from the window manager's dump, and notes added by the
 * org.fenmetor.app.FIX broadcast. start() stores the blur settings and starts the service with
 * capture consent; stop() destroys it, waits for the foreground watcher thread and clears the
 * static hand covers. Tests poll shared static state with await, because the blur works on its own
 * threads and on the main looper.
 */
package org.fenmetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.ServiceManager;
import android.view.IWindowManager;

import host.AppHost;
import host.CaptureHost;
import host.ScreenCapture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** The screen blur and the fix wiring, with the filter running (the stand-in detector finds nothing). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CaptureHost.Playback.class, ScreenCapture.CaptureDisplay.class, ScreenCapture.CaptureImage.class})
public class ScreenBlurTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // Built and started in start() and destroyed in stop(); tests reach the running service's blur
    // through it.
    private ServiceController<FilterService> service;
    /** What the window manager's "visible-apps" dump prints. */
    static volatile String windowDump = "";

    @Before
    public void start() {
        CaptureHost.install();
        ShadowSettings.setCanDrawOverlays(true);
        // These are committed before the service is built, so the values are stored when it
        // starts; com.example.tube is the off app used by the window-dump test.
        app.getSharedPreferences("settings", 0).edit().putBoolean("blur_women", true).putString("blur_off_apps", "com.example.tube").commit();
        // The intent carries the result code ALLOWED and CaptureHost's consent data, as the
        // screen-capture permission's result.
        service = Robolectric.buildService(FilterService.class, new Intent()
                .putExtra("code", CaptureHost.ALLOWED).putExtra("data", CaptureHost.consent())).create().startCommand(0, 1);
    }

    @After
    public void stop() throws InterruptedException {
        // The foreground-app watcher is shared: the next test's blur starts its own once this one has ended.
        Thread watcher = FixController.foregroundWatcher;
        // The watcher is read before destroy() and joined after it, so the thread that was running
        // when the service went is the one waited for.
        service.destroy();
        if (watcher != null) watcher.join();
        // Hand covers are held statically on FixController, so they are cleared here rather than
        // left for the next test.
        FixController.clearHandCovers();
    }

    /** Waits up to 10 s for done while the blur's 500 ms loop runs. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 20 ms of real time for the background threads and moves the paused
        // main looper 100 ms, so the 500 ms loop ticks once every five rounds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The condition is checked once more after the loop, so a condition met on the last round
        // still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    private boolean pillShown() {
        // True when any overlay window's view is in MODE_BLOCK.
        return service.get().blur.overlay.overlayWindows.stream().anyMatch(h -> h.view.mode == PixelatedRectView.MODE_BLOCK);
    }

    private static String seen(String app) {
        // Names the package both as the focused app and as the only window listed, so the dump
        // shows it alone on screen.
        return "  mFocusedApp=ActivityRecord{1a u0 " + app + "/.Main t3}\n  Window #1 Window{2b u0 " + app + "}:\n";
    }

    @Test
    public void theDetectorLoadsAndTheOverlayDrawsAHandCover() throws Exception {
        // The cover is added under the list's own lock, and then handCoversChanged announces the
        // change.
        synchronized (FixController.pendingHandCovers) {
            FixController.pendingHandCovers.add(new float[] {0.1f, 0.2f, 0.5f, 0.6f});
        }
        FixController.handCoversChanged();
        // Waits for both the vision model and an overlay window that draws exactly one rect.
        await(() -> service.get().blur.vision != null && service.get().blur.overlay.overlayWindows.stream()
                .anyMatch(h -> h.view.rectCount == 1 && h.view.rects[4] == 72f));
        // APP_OVERLAY follows from the overlay permission granted in start().
        assertEquals(GrantMethod.APP_OVERLAY, service.get().blur.overlay.hostMode);
        assertFalse(service.get().blur.modelsFailed);
        assertFalse(pillShown());
        // A labelled cover (segment mode 4) gets its label on it, not at the frame's centre.
        PixelatedRectView view = new PixelatedRectView(service.get());
        view.layout(0, 0, 400, 800);
        view.updateRects(new float[] {0.1f, 0.1f, 0.3f, 0.2f, 4f}, 1, null, PixelatedRectView.MODE_NONE, false, new Rect(0, 0, 400, 800));
        List<String> labels = new ArrayList<>();
        // This canvas records where each text would be drawn instead of drawing it.
        view.onDraw(new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(x + "," + y);
            }
        });
        // 80,120 is the rect's centre, ((0.1 + 0.3) / 2 × 400, (0.1 + 0.2) / 2 × 800), while the
        // frame's centre would be 200,400.
        assertEquals(List.of("80.0,120.0"), labels);
    }

    @Test
    public void framesReachTheDetectorAndTheBlurTurnsOn() throws Exception {
        await(() -> ScreenBlur.overlayState == OverlayState.ON);
        // The frame stats serve as the failure message and must report the capture's width.
        assertTrue(ScreenBlur.frameStats, ScreenBlur.frameStats.contains("capture " + service.get().blur.captureWidth + "x"));
    }

    @Test
    public void turningTheScreenResizesTheCaptureAndMovesTheHandCover() throws Exception {
        synchronized (FixController.pendingHandCovers) {
            FixController.pendingHandCovers.add(new float[] {0.1f, 0.2f, 0.5f, 0.6f});
        }
        FixController.handCoversChanged();
        // 640 is the portrait capture's height, awaited before the screen is turned.
        await(() -> ScreenBlur.overlayState == OverlayState.ON && service.get().blur.captureHeight == 640);
        RuntimeEnvironment.setQualifiers("land");
        // Hands the landscape configuration to the running service; the cover should then span
        // (0.5 − 0.1) × 470 = 188 pixels of the new width.
        AppHost.configurationChanged(app, service.get());
        // 470x320 now: the capture's long side turns, and the cover keeps its fractions of the screen.
        await(() -> ScreenBlur.frameStats != null && ScreenBlur.frameStats.contains("capture 640x434")
                && service.get().blur.overlay.overlayWindows.stream().anyMatch(h -> h.view.rectCount == 1 && h.params.width == 188));
        assertEquals(OverlayState.ON, ScreenBlur.overlayState);
    }

    @Test
    public void aMagentaProbeInTheCaptureMeansTheCoversShow() throws Exception {
        BufferedImage magenta = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        // Fills every pixel of the 4x4 image with magenta, 0xff00ff.
        for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) magenta.setRGB(x, y, 0xff00ff);
        File png = File.createTempFile("screen", ".png");
        ImageIO.write(magenta, "png", png);
        // The PNG is played as the captured screen, which the blur reads as its covers being
        // visible.
        ScreenCapture.show(png);
        await(() -> ScreenBlur.overlayState == OverlayState.ON_COVERS_VISIBLE);
    }

    @Test
    public void theCoversGoOffWhileAnOffAppIsAloneOnScreen() throws Exception {
        // The window manager's dump, read with DUMP granted.
        shadowOf(app).grantPermissions("android.permission.DUMP");
        // The real window manager interface is kept so that ordinary calls still reach it.
        IWindowManager system = IWindowManager.Stub.asInterface(ServiceManager.getService("window"));
        // This binder's dump writes whatever windowDump holds at that moment.
        Binder window = new Binder() {
            @Override
            public void dumpAsync(FileDescriptor fd, String[] args) {
                try {
                    new FileOutputStream(fd).write(windowDump.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        // attachInterface makes queryLocalInterface return the system interface, so only the dump
        // goes through this binder.
        window.attachInterface(system, IWindowManager.Stub.DESCRIPTOR);
        Map<String, Object> services = ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
        // Swaps the cached binder behind ShadowServiceManager's "window" entry, which is reached
        // by reflection.
        ReflectionHelpers.setField(services.get("window"), "cachedBinder", window);

        // com.example.tube is in blur_off_apps, so showing it alone turns offNow on;
        // com.example.chat is not, so showing it turns offNow off again.
        windowDump = seen("com.example.tube");
        await(() -> FixController.offNow);
        windowDump = seen("com.example.chat");
        await(() -> !FixController.offNow);
    }

    @Test
    public void theFixBroadcastAddsANoteOnlyWithTheToken() throws Exception {
        // Sent first with a wrong token, this broadcast must leave no note.
        app.sendBroadcast(new Intent("org.fenmetor.app.FIX").setPackage(app.getPackageName()).putExtra("what", "wrong").putExtra("token", "forged"));
        app.sendBroadcast(new Intent("org.fenmetor.app.FIX").setPackage(app.getPackageName()).putExtra("what", "missed").putExtra("token", FixController.token));
        // Waits for the note from the second broadcast, the one carrying FixController.token.
        await(() -> !MistakeLog.readFixNotes(app.getFilesDir()).isEmpty());
        List<String> notes = MistakeLog.readFixNotes(app.getFilesDir());
        assertEquals(1, notes.size());
        // The note holds missed and notification as tab-separated fields.
        assertTrue(notes.get(0).contains("\tmissed\tnotification\t"));
    }
}
