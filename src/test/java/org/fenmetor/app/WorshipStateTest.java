package org.fenmetor.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WorshipStateTest {
    @Test
    public void copyClearsOnlyTheFailedSide() {
        WorshipState state = new WorshipState(100L, 200L, 50L);
        // 6: silencing failed, the mute and the last prayer stay.
        assertEquals(new WorshipState(0L, 200L, 50L), WorshipState.copy(state, 0L, 6));
        // 5: muting failed.
        assertEquals(new WorshipState(100L, 0L, 50L), WorshipState.copy(state, 0L, 5));
        // Without bit 4 the given last prayer replaces the stored one.
        assertEquals(new WorshipState(100L, 200L, 70L), WorshipState.copy(state, 70L, 3));
    }
}
