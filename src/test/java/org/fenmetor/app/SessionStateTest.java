package org.fenmetor.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SessionStateTest {
    @Test
    public void copyClearsOnlyTheFailedSide() {
        SessionState state = new SessionState(100L, 200L, 50L);
        // 6: silencing failed, the mute and the last prayer stay.
        assertEquals(new SessionState(0L, 200L, 50L), SessionState.copy(state, 0L, 6));
        // 5: muting failed.
        assertEquals(new SessionState(100L, 0L, 50L), SessionState.copy(state, 0L, 5));
        // Without bit 4 the given last prayer replaces the stored one.
        assertEquals(new SessionState(100L, 200L, 70L), SessionState.copy(state, 70L, 3));
    }
}
