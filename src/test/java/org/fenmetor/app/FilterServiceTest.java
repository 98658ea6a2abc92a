/*
 * Drives FilterService under Robolectric, with CaptureHost supplying consent, captured audio and
 * playback. The tests cover the start request from the UI channel, which passes through the mic
 * permission, capture consent, the start and an already-running reply. They also cover captured
 * audio played through, a stop by action and by destroy, a stop racing the filter thread's setup,
 * a system stop that leaves the state SILENCED, and the state reported without the DUMP grant.
 * FilterService.state and stats are static, so reset runs before and after each test. The
 * SlowTrack shadow lets a test hold the filter thread inside its AudioTrack setup.
 */
package org.fenmetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioTrack;

import host.CaptureHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The audio filter: started from the setup screen's channel, run on captured audio, stopped. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FilterServiceTest.SlowTrack.class)
public class FilterServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs both before and after each test. It reinstalls CaptureHost, leaves SlowTrack open and
     * sets the shared state back to STOPPED, so no test sees another's leftovers.
     */
    @Before
    @After
    public void reset() {
        CaptureHost.install();
        SlowTrack.hold = null;
        FilterService.state = FilterState.STOPPED;
    }

    /**
     * Builds the service with CaptureHost's allowed code and consent data in its intent, creates
     * it, and then delivers one start command with flags 0 and start id 1.
     */
    private static ServiceController<FilterService> start() {
        return Robolectric.buildService(FilterService.class, new Intent()
                .putExtra("code", CaptureHost.ALLOWED).putExtra("data", CaptureHost.consent())).create().startCommand(0, 1);
    }

    @Test
    public void startFilterAsksForTheMicThenConsentThenStartsTheService() {
        Channel channel = new Channel();
        UiActivity ui = channel.ui.get();
        List<Object> replies = new ArrayList<>();
        // Each run sends startFilter again and records the first element of its reply, so the
        // replies list keeps one entry per attempt in order.
        Runnable startFilter = () -> channel.send("startFilter", reply -> replies.add(reply.get(0)));
        startFilter.run();
        assertTrue(Arrays.asList(shadowOf(ui).getLastRequestedPermission().requestedPermissions)
                .contains("android.permission.RECORD_AUDIO"));
        // Without the grant, the first attempt asked for RECORD_AUDIO, and a denied result (-1)
        // makes that attempt reply mic_denied.
        ui.onRequestPermissionsResult(1, new String[] {"android.permission.RECORD_AUDIO"}, new int[] {-1});
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        startFilter.run();
        // Once the mic is granted, the next attempt asks for capture consent with request code 7,
        // and cancelling it gives consent_denied.
        assertEquals(7, shadowOf(ui).getNextStartedActivityForResult().requestCode);
        ui.onActivityResult(7, Activity.RESULT_CANCELED, null);
        startFilter.run();
        // An allowed consent result starts FilterService and answers the pending request with
        // started.
        ui.onActivityResult(7, CaptureHost.ALLOWED, CaptureHost.consent());
        assertEquals(FilterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Setting FILTERING directly makes the fourth attempt reply already_running without
        // starting anything.
        FilterService.state = FilterState.FILTERING;
        startFilter.run();
        assertEquals(Arrays.asList("mic_denied", "consent_denied", "started", "already_running"), replies);
    }

    @Test
    public void capturedAudioPlaysThroughTheEngineUntilStopped() throws Exception {
        // A hop of 960 samples, all 0.25, is compared to the played output with zero tolerance, so
        // the samples must come out unchanged.
        float[] hop = new float[960];
        Arrays.fill(hop, 0.25f);
        CaptureHost.feed = hop;
        ServiceController<FilterService> service = start();
        // The filter runs on its own thread, so the test waits until both playback and stats have
        // appeared.
        CaptureHost.await(() -> CaptureHost.played != null && FilterService.stats != null);
        assertArrayEquals(hop, CaptureHost.played, 0f);
        assertEquals(FilterState.FILTERING, FilterService.state);
        assertEquals("pass-through stand-in", FilterService.stats.model);
        // The running service posts notification id 1 with the listening title.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals(app.getString(R.string.listening_title), shown.extras.getString(Notification.EXTRA_TITLE));

        // A second start command with the "stop" action makes the service stop itself, and destroy
        // leaves the state STOPPED.
        service.withIntent(new Intent().setAction("stop")).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(FilterState.STOPPED, FilterService.state);
    }

    @Test
    public void aStopWhileTheFilterThreadSetsUpStaysStopped() throws Exception {
        // Closing the latch blocks the filter thread inside the AudioTrack buffer-size call during
        // its setup.
        SlowTrack.hold = new CountDownLatch(1);
        ServiceController<FilterService> service = start();
        // The thread is taken before destroy so the test can join it afterwards.
        Thread worker = service.get().filterThread;
        // onDestroy waits 500 ms for the thread, which is still setting up (as with a slow model load).
        service.destroy();
        assertEquals(FilterState.STOPPED, FilterService.state);
        // After the latch opens, the thread finishes its setup late, yet the state must stay
        // STOPPED and no stats may appear.
        SlowTrack.hold.countDown();
        worker.join();
        assertEquals(FilterState.STOPPED, FilterService.state);
        assertNull(FilterService.stats);
    }

    /** The filter's AudioTrack, which holds the filter thread in its setup while {@link #hold} is shut. */
    @Implements(AudioTrack.class)
    public static class SlowTrack extends CaptureHost.Playback {
        /**
         * Set on the test thread and read on the filter thread, hence volatile.
         */
        static volatile CountDownLatch hold;

        @Implementation
        protected int native_set_buffer_size_frames(int frames) throws InterruptedException {
            // Reads the field once, so the null check and the await use the same latch even if
            // reset clears the field in between.
            CountDownLatch latch = hold;
            if (latch != null) latch.await();
            return frames;
        }
    }

    @Test
    public void aSystemStopKeepsTheOtherAppsSilenced() throws Exception {
        // With DUMP granted, the service can keep the other apps muted after the capture ends.
        shadowOf(app).grantPermissions("android.permission.DUMP");
        ServiceController<FilterService> service = start();
        CaptureHost.await(() -> FilterService.state == FilterState.FILTERING);
        // The system ends the capture. The service moves to SILENCED instead of stopping itself,
        // and its muter stays active.
        CaptureHost.systemStop();
        CaptureHost.await(() -> FilterService.state == FilterState.SILENCED);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(service.get().muter.active);
        service.destroy();
    }

    @Test
    public void whileFilteringWithoutTheDumpGrantTheStateShowsTheOriginalsNotMuted() throws Exception {
        ServiceController<FilterService> service = start();
        CaptureHost.await(() -> FilterService.state == FilterState.FILTERING);
        // Without the DUMP grant, the channel's state reports the filter's problem as not_muted
        // while it runs.
        assertEquals("not_muted", ((Map<?, ?>) new Channel().state().get("filter")).get("problem"));
        service.destroy();
    }
}
