package org.fenmetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignalTrackerTest {
    /** Feeds n hops of the given duration in ms; returns the last action. */
    private static SignalAction feed(SignalTracker t, int n, double ms, int pos, int period) {
        SignalAction last = SignalAction.NONE;
        for (int i = 0; i < n; i++) last = t.processFrame((long) (ms * 1_000_000), pos, period);
        return last;
    }

    @Test
    public void slowHopsSwitchToMonoThenLockAndRecover() {
        SignalTracker t = new SignalTracker(10.0, false);
        assertEquals(SignalAction.NONE, feed(t, 100, 0, 0, -1)); // warm-up
        // 50 slow hops in a row evaluate early and ask for mono.
        assertEquals(SignalAction.GO_MONO, feed(t, 50, 20, 0, -1));
        feed(t, 50, 20, 0, -1);
        assertFalse(t.isMonoLocked());
        feed(t, 50, 20, 0, -1);
        assertTrue(t.isMonoLocked());
        // Three quiet windows unlock it.
        feed(t, 400, 1, 0, -1);
        assertTrue(t.isMonoLocked());
        feed(t, 200, 1, 0, -1);
        assertFalse(t.isMonoLocked());
    }

    @Test
    public void bufferGrowsWhilePlaybackAdvancesAndSkipsFollowStillPeriods() {
        SignalTracker t = new SignalTracker(10.0, false);
        feed(t, 100, 0, 0, -1);
        int pos = 0;
        for (int w = 0; w < 5; w++) {
            pos += 480;
            assertEquals(w < 4 ? SignalAction.GROW_BUFFER : SignalAction.NONE, feed(t, 200, 1, pos, -1));
        }
        assertEquals(4, t.getBufferSize());
        // Five still windows with a 2400 period: 2400 / 480 - 2 = 3 skips.
        feed(t, 1000, 1, pos, 2400);
        assertFalse(t.tryConsumeSkip(false));
        assertTrue(t.tryConsumeSkip(true) && t.tryConsumeSkip(true) && t.tryConsumeSkip(true));
        assertFalse(t.tryConsumeSkip(true));
    }
}
