package app.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.fenmetor.app.MuteOptions;
import org.fenmetor.app.WorshipState;
import org.fenmetor.app.SilencePlan;
import org.fenmetor.app.TimestampedName;
import org.junit.Test;

/** The prayer alarms' plan: when a silent or mute period starts, ends, moves or stays ended. */
public class AppUtilsTest {
    private static final long MIN = 60_000L;
    private final List<TimestampedName> prayers = Arrays.asList(
            new TimestampedName("asr", 100 * MIN), new TimestampedName("maghrib", 200 * MIN), new TimestampedName("isha", 300 * MIN));
    private final MuteOptions both = new MuteOptions(true, 20, true, 5);

    @Test
    public void periodsStartEndMoveAndStayEndedWhenEndedEarly() {
        SilencePlan start = AppUtils.resolveSchedule(200 * MIN, prayers, both, new WorshipState(0, 0, 0));
        assertTrue(start.startSilent && start.startMute && !start.endSilent);
        assertEquals(new WorshipState(220 * MIN, 205 * MIN, 200 * MIN), start.state);
        assertEquals(205 * MIN, start.wake);
        assertEquals("isha", start.next.name);

        // Ended early by the user: not started again within the same prayer.
        SilencePlan ended = AppUtils.resolveSchedule(201 * MIN, prayers, both, new WorshipState(0, 0, 200 * MIN));
        assertFalse(ended.startSilent || ended.startMute);
        assertEquals(300 * MIN, ended.wake);

        // A later alarm: the old mute ends and the next prayer's periods start in the same plan.
        SilencePlan late = AppUtils.resolveSchedule(300 * MIN, prayers, both, new WorshipState(0, 205 * MIN, 200 * MIN));
        assertTrue(late.endMute && late.startMute && late.startSilent);

        // A longer silence moves a running period's end; switching it off ends it.
        SilencePlan longer = AppUtils.resolveSchedule(210 * MIN, prayers, new MuteOptions(true, 30, false, 5),
                new WorshipState(220 * MIN, 0, 200 * MIN));
        assertTrue(longer.extendedSilent && !longer.startSilent && !longer.endSilent);
        assertEquals(230 * MIN, longer.state.silentEnd);
        SilencePlan off = AppUtils.resolveSchedule(210 * MIN, prayers, new MuteOptions(false, 20, false, 5),
                new WorshipState(220 * MIN, 0, 200 * MIN));
        assertTrue(off.endSilent);
        assertEquals(new WorshipState(0, 0, 200 * MIN), off.state);
    }
}
