package org.fenmetor.app;

import kotlin.collections.ArrayDeque;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Per-hop timing tracker. It evaluates windows of hops to decide on mono, mono lock, buffer
 * growth and scheduled skips.
 */
public final class SignalTracker {
    public final double hopBudgetMs;
    public final ArrayDeque maxMsHistory;
    public final ArrayDeque minBufferedHistory;
    public double maxHopMs;
    public boolean monoLocked;
    public long lateHops;
    public int minBuffered;
    public long hops;
    public int pendingSkips;
    public double lastMaxMs;
    public int keepHops;
    public int slowWindows;
    public double warmupMs;
    public int extraBufferHops;
    public double averageMs;
    public double totalBusyMs;
    public int windowLate;
    public int lastUnderruns;
    public int windowHops;
    public int windowBusy;
    public int underruns;
    public boolean monoActive;
    public int trimmedHops;
    public int consecutiveLate;
    public int lastMinBuffered;
    public int monoRecoverCount;
    public double windowBusyMs;
    public double lateShare;
    public long busyHops;
    public double windowMaxMs;

    public SignalTracker(double hopBudgetMs, boolean monoActive) {
        this.hopBudgetMs = hopBudgetMs;
        this.monoActive = monoActive;
        // Integer.MAX_VALUE marks a window with no buffered reading. It becomes lastMinBuffered -1 at
        // evaluation.
        this.minBuffered = Integer.MAX_VALUE;
        this.maxMsHistory = new ArrayDeque();
        // Matches the floor of 2 applied whenever keepHops is recomputed.
        this.keepHops = 2;
        this.lastUnderruns = -1;
        this.minBufferedHistory = new ArrayDeque();
        this.lastMinBuffered = -1;
    }


    /**
     * Consumes one scheduled skip, but only when silent and one is pending, so pendingSkips never
     * goes below zero here.
     */
    public final boolean tryConsumeSkip(boolean silent) {
        if (pendingSkips != 0 && silent) {
            pendingSkips--;
            trimmedHops++;
            return true;
        }
        return false;
    }

    /** Sets the mono state and restarts the mono window count. */
    public final void setMono(boolean mono) {
        this.monoActive = mono;
        slowWindows = 0;
    }

    public final double getAverageMs() {
        return averageMs;
    }

    public final int getExtraBufferHops() {
        return extraBufferHops;
    }

    public final boolean isMonoLocked() {
        return monoLocked;
    }

    /**
     * Updates the tracker with one hop. Every 200 hops, or after 50 consecutive late hops,
     * the collected window is evaluated.
     *
     * @param hopNanos       time the hop took, in nanoseconds
     * @param underrunCount  underrun counter of the track; its advance per window adds to underruns
     * @param bufferedFrames frames queued in the track after this hop, negative when unknown
     * @return action to apply
     */
    public final SignalAction processHop(long hopNanos, int underrunCount, int bufferedFrames) {
        hops++;
        double hopMs = (double) hopNanos / 1_000_000.0;

        // Warm-up adds at least hopBudgetMs per hop, so it ends within ceil(1000 /
        // hopBudgetMs) hops. With a budget of 2.0 and quick hops, that is 500 hops. The
        // underrun count is kept so the first window measures from the end of warm-up.
        if (warmupMs < 1000.0) {
            warmupMs += Math.max(hopBudgetMs, hopMs);
            lastUnderruns = underrunCount;
            return SignalAction.NONE;
        }
        if (lastUnderruns < 0) lastUnderruns = underrunCount;

        // Hops below 0.5 ms are left out of averages, and only busy hops can count as late.
        if (hopMs >= 0.5) {
            windowBusy++;
            busyHops++;
            windowBusyMs += hopMs;
            totalBusyMs += hopMs;
            if (hopMs > hopBudgetMs) {
                windowLate++;
                lateHops++;
                consecutiveLate++;
            } else {
                consecutiveLate = 0;
            }
        } else {
            consecutiveLate = 0;
        }
        if (hopMs > windowMaxMs) windowMaxMs = hopMs;
        if (hopMs > maxHopMs) maxHopMs = hopMs;
        if (bufferedFrames >= 0 && bufferedFrames < minBuffered) minBuffered = bufferedFrames;

        windowHops++;
        boolean lateRun = consecutiveLate >= 50;
        // A run of 50 late hops evaluates the window early, before 200 hops.
        if (windowHops < 200 && !lateRun) return SignalAction.NONE;
        // Cleared so an early evaluation is not repeated on the next hop.
        consecutiveLate = 0;

        int newUnderruns = underrunCount - lastUnderruns;
        // A counter that moved backwards counts as no underrun.
        if (newUnderruns < 0) newUnderruns = 0;
        lastUnderruns = underrunCount;
        underruns += newUnderruns;

        boolean busyEnough = windowBusy >= 50;
        averageMs = (windowBusy > 0) ? windowBusyMs / windowBusy : 0.0;
        lastMaxMs = windowMaxMs;
        lateShare = (windowBusy > 0) ? (double) windowLate / windowBusy : 0.0;

        // Needs at least 50 busy hops. Then either a mean busy time above 0.75 x budget
        // or more than 15% late busy hops triggers mono.
        boolean needsMono = busyEnough
                && (averageMs > hopBudgetMs * 0.75 || lateShare > 0.15);

        lastMinBuffered = (minBuffered == Integer.MAX_VALUE) ? -1 : minBuffered;

        windowHops = 0;
        windowBusy = 0;
        windowLate = 0;
        windowBusyMs = 0.0;
        windowMaxMs = 0.0;
        minBuffered = Integer.MAX_VALUE;

        double windowMax = lastMaxMs;
        maxMsHistory.addLast(windowMax);
        if (maxMsHistory.size() > 30) maxMsHistory.removeFirst();
        // Size the history from the highest of the recent window peaks.
        Iterator peaks = maxMsHistory.iterator();
        if (!peaks.hasNext()) {
            throw new NoSuchElementException();
        }
        double highestPeak = ((Number) peaks.next()).doubleValue();
        while (peaks.hasNext()) {
            highestPeak = Math.max(highestPeak, ((Number) peaks.next()).doubleValue());
        }
        // Example: peak 5.0 and budget 2.0 give ceil(2.5) + 1 = 4.
        keepHops = Math.max(2, (int) Math.ceil(highestPeak / hopBudgetMs) + 1);

        // Skips are only planned while no underrun came, no mono is needed and a buffered count was
        // read. Any other window cancels them.
        if (newUnderruns <= 0 && !needsMono && lastMinBuffered >= 0) {
            minBufferedHistory.addLast(lastMinBuffered);
            if (minBufferedHistory.size() > 5) minBufferedHistory.removeFirst();
            if (minBufferedHistory.size() == 5) {
                Iterator minima = minBufferedHistory.iterator();
                if (!minima.hasNext()) {
                    throw new NoSuchElementException();
                }
                Comparable smallest = (Comparable) minima.next();
                while (minima.hasNext()) {
                    Comparable next = (Comparable) minima.next();
                    if (smallest.compareTo(next) > 0) {
                        smallest = next;
                    }
                }
                int minInLast5 = ((Number) smallest).intValue();
                // Integer division. Example: smallest count 2400 and keepHops 4 give 2400 /
                // 480 - 4 = 1 skip.
                int extraHops = minInLast5 / 480 - keepHops;
                if (extraHops > 0) {
                    pendingSkips = extraHops;
                    // Cleared so five fresh windows are needed before skips are scheduled again.
                    minBufferedHistory.clear();
                }
            }
        } else {
            minBufferedHistory.clear();
            pendingSkips = 0;
        }

        // The first window needing mono switches to it. Two further consecutive ones lock it.
        if (needsMono) {
            monoRecoverCount = 0;
            if (!monoActive) {
                monoActive = true;
                slowWindows = 0;
                return SignalAction.GO_MONO;
            }
            slowWindows++;
            if (slowWindows >= 2) {
                monoLocked = true;
            }
            return SignalAction.NONE;
        }

        if (busyEnough) {
            slowWindows = 0;
            // Unlocking needs three busy windows below 0.6 x budget. Any window needing mono
            // resets this count.
            if (monoLocked && averageMs < hopBudgetMs * 0.6) {
                monoRecoverCount++;
                if (monoRecoverCount >= 3) {
                    monoLocked = false;
                    monoRecoverCount = 0;
                }
            }
            // Grow the buffer (up to 4) when the track underran during this window.
            if (newUnderruns > 0 && extraBufferHops < 4) {
                // At most one step per window, so reaching 4 takes four underrunning windows.
                extraBufferHops++;
                return SignalAction.GROW_BUFFER;
            }
        }
        return SignalAction.NONE;
    }

}
