package org.fenmetor.app;

import kotlin.collections.ArrayDeque;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Per-frame level tracker. It evaluates windows of frames to decide on mono, mono lock, buffer
 * growth and scheduled skips.
 */
public final class SignalTracker {
    public final double levelThreshold;
    public final ArrayDeque levelHistory;
    public final ArrayDeque periodHistory;
    public double maxLevel;
    public boolean monoLocked;
    public long loudFrames;
    public int minPeriod;
    public long totalFrames;
    public int pendingSkips;
    public double lastPeak;
    public int historyLimit;
    public int monoCounter;
    public double warmupLevel;
    public int bufferSize;
    public double averageLevel;
    public double totalEnergy;
    public int windowLoud;
    public int lastTimestamp;
    public int frameCounter;
    public int windowVoiced;
    public int accumulatedDelay;
    public boolean monoActive;
    public int skipCount;
    public int consecutiveLoud;
    public int lastPeriod;
    public int monoRecoverCount;
    public double windowSum;
    public double loudFrameRatio;
    public long voicedFrames;
    public double windowPeak;

    public SignalTracker(double levelThreshold, boolean monoActive) {
        this.levelThreshold = levelThreshold;
        this.monoActive = monoActive;
        // Integer.MAX_VALUE marks a window with no period reading. It becomes lastPeriod -1 at
        // evaluation.
        this.minPeriod = Integer.MAX_VALUE;
        this.levelHistory = new ArrayDeque();
        // Matches the floor of 2 applied whenever historyLimit is recomputed.
        this.historyLimit = 2;
        this.lastTimestamp = -1;
        this.periodHistory = new ArrayDeque();
        this.lastPeriod = -1;
    }


    /**
     * Consumes one scheduled skip, but only when allowed and one is pending, so pendingSkips never
     * goes below zero here.
     */
    public final boolean tryConsumeSkip(boolean allowed) {
        if (pendingSkips != 0 && allowed) {
            pendingSkips--;
            skipCount++;
            return true;
        }
        return false;
    }

    /** Sets the mono state and restarts the mono window count. */
    public final void setActive(boolean value) {
        this.monoActive = value;
        monoCounter = 0;
    }

    public final double getAverageLevel() {
        return averageLevel;
    }

    public final int getBufferSize() {
        return bufferSize;
    }

    public final boolean isMonoLocked() {
        return monoLocked;
    }

    /**
     * Updates the tracker with one frame. Every 200 frames, or after 50 consecutive loud frames,
     * the collected window is evaluated.
     *
     * @param rms           frame level, scaled by 1e6
     * @param playPos       position counter; its advance between windows is added to the delay
     * @param framePeriod   period reading for this frame, negative when absent
     * @return action to apply
     */
    public final SignalAction processFrame(long rms, int playPos, int framePeriod) {
        totalFrames++;
        double level = (double) rms / 1_000_000.0;

        // Warm-up adds at least levelThreshold per frame, so it ends within ceil(1000 /
        // levelThreshold) frames. With a threshold of 2.0 and quiet input, that is 500 frames. The
        // position is kept so the first window measures from the end of warm-up.
        if (warmupLevel < 1000.0) {
            warmupLevel += Math.max(levelThreshold, level);
            lastTimestamp = playPos;
            return SignalAction.NONE;
        }
        if (lastTimestamp < 0) lastTimestamp = playPos;

        // Frames below 0.5 are left out of averages, and only voiced frames can count as loud.
        if (level >= 0.5) {
            windowVoiced++;
            voicedFrames++;
            windowSum += level;
            totalEnergy += level;
            if (level > levelThreshold) {
                windowLoud++;
                loudFrames++;
                consecutiveLoud++;
            } else {
                consecutiveLoud = 0;
            }
        } else {
            consecutiveLoud = 0;
        }
        if (level > windowPeak) windowPeak = level;
        if (level > maxLevel) maxLevel = level;
        if (framePeriod >= 0 && framePeriod < minPeriod) minPeriod = framePeriod;

        frameCounter++;
        boolean fastMonoSignal = consecutiveLoud >= 50;
        // A run of 50 loud frames evaluates the window early, before 200 frames.
        if (frameCounter < 200 && !fastMonoSignal) return SignalAction.NONE;
        // Cleared so an early evaluation is not repeated on the next frame.
        consecutiveLoud = 0;

        int stepSamples = playPos - lastTimestamp;
        // A position that moved backwards counts as no advance.
        if (stepSamples < 0) stepSamples = 0;
        lastTimestamp = playPos;
        accumulatedDelay += stepSamples;

        boolean windowHasVoice = windowVoiced >= 50;
        averageLevel = (windowVoiced > 0) ? windowSum / windowVoiced : 0.0;
        lastPeak = windowPeak;
        loudFrameRatio = (windowVoiced > 0) ? (double) windowLoud / windowVoiced : 0.0;

        // Needs at least 50 voiced frames. Then either a mean voiced level above 0.75 x threshold
        // or more than 15% loud voiced frames triggers mono.
        boolean needsMono = windowHasVoice
                && (averageLevel > levelThreshold * 0.75 || loudFrameRatio > 0.15);

        lastPeriod = (minPeriod == Integer.MAX_VALUE) ? -1 : minPeriod;

        frameCounter = 0;
        windowVoiced = 0;
        windowLoud = 0;
        windowSum = 0.0;
        windowPeak = 0.0;
        minPeriod = Integer.MAX_VALUE;

        double peakLevel = lastPeak;
        levelHistory.addLast(peakLevel);
        if (levelHistory.size() > 30) levelHistory.removeFirst();
        // Size the history from the highest of the recent window peaks.
        Iterator peaks = levelHistory.iterator();
        if (!peaks.hasNext()) {
            throw new NoSuchElementException();
        }
        double highestPeak = ((Number) peaks.next()).doubleValue();
        while (peaks.hasNext()) {
            highestPeak = Math.max(highestPeak, ((Number) peaks.next()).doubleValue());
        }
        // Example: peak 5.0 and threshold 2.0 give ceil(2.5) + 1 = 4.
        historyLimit = Math.max(2, (int) Math.ceil(highestPeak / levelThreshold) + 1);

        // Skips are only planned while the position is still, no mono is needed and a period was
        // read. Any other window cancels them.
        if (stepSamples <= 0 && !needsMono && lastPeriod >= 0) {
            periodHistory.addLast(lastPeriod);
            if (periodHistory.size() > 5) periodHistory.removeFirst();
            if (periodHistory.size() == 5) {
                Iterator periods = periodHistory.iterator();
                if (!periods.hasNext()) {
                    throw new NoSuchElementException();
                }
                Comparable smallest = (Comparable) periods.next();
                while (periods.hasNext()) {
                    Comparable next = (Comparable) periods.next();
                    if (smallest.compareTo(next) > 0) {
                        smallest = next;
                    }
                }
                int minInLast5 = ((Number) smallest).intValue();
                // Integer division. Example: smallest period 2400 and historyLimit 4 give 2400 /
                // 480 - 4 = 1 skip.
                int extraKeep = minInLast5 / 480 - historyLimit;
                if (extraKeep > 0) {
                    pendingSkips = extraKeep;
                    // Cleared so five fresh windows are needed before skips are scheduled again.
                    periodHistory.clear();
                }
            }
        } else {
            periodHistory.clear();
            pendingSkips = 0;
        }

        // The first window needing mono switches to it. Two further consecutive ones lock it.
        if (needsMono) {
            monoRecoverCount = 0;
            if (!monoActive) {
                monoActive = true;
                monoCounter = 0;
                return SignalAction.GO_MONO;
            }
            monoCounter++;
            if (monoCounter >= 2) {
                monoLocked = true;
            }
            return SignalAction.NONE;
        }

        if (windowHasVoice) {
            monoCounter = 0;
            // Unlocking needs three voiced windows below 0.6 x threshold. Any window needing mono
            // resets this count.
            if (monoLocked && averageLevel < levelThreshold * 0.6) {
                monoRecoverCount++;
                if (monoRecoverCount >= 3) {
                    monoLocked = false;
                    monoRecoverCount = 0;
                }
            }
            // Grow the buffer (up to 4) when the position advanced during this window.
            if (stepSamples > 0 && bufferSize < 4) {
                // At most one step per window, so reaching 4 takes four advancing windows.
                bufferSize++;
                return SignalAction.GROW_BUFFER;
            }
        }
        return SignalAction.NONE;
    }

}
