package org.fenmetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignalTrackerTest {
    /** Feeds n hops of the given duration in ms; returns the last action. */
    private static SignalAction feed(SignalTracker t, int n, double ms, int underruns, int buffered) {
        SignalAction last = SignalAction.NONE;
        for (int i = 0; i < n; i++) last = t.processHop((long) (ms * 1_000_000), underruns, buffered);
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
        // Three quick windows unlock it.
        feed(t, 400, 1, 0, -1);
        assertTrue(t.isMonoLocked());
        feed(t, 200, 1, 0, -1);
        assertFalse(t.isMonoLocked());
    }

    @Test
    public void bufferGrowsWhileTrackUnderrunsAndSkipsFollowSteadyBuffering() {
        SignalTracker t = new SignalTracker(10.0, false);
        feed(t, 100, 0, 0, -1);
        int underruns = 0;
        for (int w = 0; w < 5; w++) {
            underruns += 480;
            assertEquals(w < 4 ? SignalAction.GROW_BUFFER : SignalAction.NONE, feed(t, 200, 1, underruns, -1));
        }
        assertEquals(4, t.getExtraBufferHops());
        // Five windows without underruns and 2400 frames buffered: 2400 / 480 - 2 = 3 skips.
        feed(t, 1000, 1, underruns, 2400);
        assertFalse(t.tryConsumeSkip(false));
        assertTrue(t.tryConsumeSkip(true) && t.tryConsumeSkip(true) && t.tryConsumeSkip(true));
        assertFalse(t.tryConsumeSkip(true));
    }
}
