/*
 * Runs a foreground service that captures other apps' playback audio through a screen-capture
 * token, passes it through a native engine in 10 ms hops, and plays the result on its own
 * low-latency output track. onStartCommand obtains the token, sets up the volume muter, the screen
 * blur and the notification, then starts a worker thread that runs startFilter until stopRequested
 * is set. The worker shares progress with the rest of the app through static volatile fields
 * (state, stats, permission, appNames, latencyMs), refreshed by publishStats and announced with
 * PhoneStateHandler.notifyFilterChanged. Most worker failures are posted to the main thread, which
 * stores pendingState and calls stopSelf, so that onDestroy chooses the final state, releases the
 * helpers and shows the stopped notification.
 */
package org.fenmetor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.DynamicsProcessing;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PerformanceHintManager;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;

import kotlin.concurrent.ThreadsKt;
import core.ResultHelper;

public final class FilterService extends Service {
  /**
   * Read by the worker loop on every pass and between partial reads; set by onDestroy and cleared
   * in onStartCommand before the worker starts.
   */
  public volatile boolean stopRequested;
  public Thread filterThread;
  public MediaProjection projection;
  public ScreenBlur blur;
  public VolumeMuter muter;
  /**
   * Final state that onDestroy publishes when it is non-null; written on the main thread, either
   * directly or from runnables posted by the worker, and cleared at each start.
   */
  public volatile FilterState pendingState;
  /**
   * When pendingState is null, selects STOPPED_BY_SYSTEM over STOPPED in onDestroy; either flag
   * also makes onDestroy post the stopped notification.
   */
  public volatile boolean stoppedBySystem;
  /**
   * Switches buildNotification to the high-importance "silenced" channel; set by stopWithFailure
   * and cleared in onStartCommand and onDestroy.
   */
  public boolean silenced;
  /**
   * Once the first silenced notification is built this becomes true, so later rebuilds pass
   * setOnlyAlertOnce(true) and do not alert again.
   */
  public boolean alerted;

  /**
   * Engine latency in milliseconds, converted from frames at 48 kHz; for example 960 frames give
   * 960 * 1000 / 48000 = 20 ms.
   */
  public static volatile int latencyMs;
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());
  public static final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet<>();

  /**
   * Latest snapshot built by publishStats; replaced whole, never edited in place, and set back to
   * null by onDestroy.
   */
  public static volatile HealthReport stats;
  /**
   * Weak, so this static does not keep a destroyed service alive; set in onCreate and cleared at
   * the start of onDestroy.
   */
  public static volatile WeakReference<FilterService> instance;
  public static volatile FilterState state = FilterState.STOPPED;
  public static volatile AccessState permission = AccessState.NO_PERMISSION;
  public static volatile List appNames = EmptyList.INSTANCE;

  /**
   * The config matches media, game and unknown usages and excludes this app's own uid, so the
   * output track (itself a media stream) is not captured back into the input. The buffer is at
   * least 15360 bytes, which is 1920 stereo float frames or 40 ms at 48 kHz. Build errors reach
   * the caller.
   */
  public static final AudioRecord createCapture(
      MediaProjection projection, AudioFormat format, int minBytes, Set exemptUids) {
    AudioPlaybackCaptureConfiguration.Builder builder = new AudioPlaybackCaptureConfiguration
        .Builder(projection)
        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
        .addMatchingUsage(AudioAttributes.USAGE_GAME)
        .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
        .excludeUid(android.os.Process.myUid());
    // Each element is a Number uid; excluding it leaves that app's sound out of the capture, so it
    // is neither processed nor replayed.
    for (Object uid : exemptUids) builder.excludeUid(((Number) uid).intValue());
    AudioPlaybackCaptureConfiguration config = builder.build();
    return new AudioRecord.Builder()
        .setAudioFormat(format)
        .setAudioPlaybackCaptureConfig(config)
        .setBufferSizeInBytes(Math.max(minBytes, 15360))
        .build();
  }

  /**
   * Resources used by the service, such as the notification strings, are resolved through the
   * context that LocaleHelper.wrapContext returns.
   */
  @Override public final void attachBaseContext(Context newBase) {
    super.attachBaseContext(LocaleHelper.wrapContext(newBase));
  }

  /**
   * True when every sample is within ±0.0001, so an empty array also counts as silent; the loop
   * passes each processed hop to the tracker's skip decision.
   */
  public static boolean isSilent(float[] frame) {
    for (float sample : frame) {
      if (Math.abs(sample) > 0.0001f) return false;
    }
    return true;
  }

  /**
   * Builds one HealthReport from the Ref holders the worker loop owns and stores it in the static
   * stats field. Buffered output is written frames minus the track's playback head, clamped at
   * zero; for example 48000 written and head 47040 leave 960 frames, which is 20 ms. Muter fields
   * are copied as they are at the time of the call.
   */
  public static final void publishStats(
      Ref.LongRef written, AudioTrack track, Ref.ObjectRef engine,
      SignalTracker tracker, Ref.BooleanRef stereo, int cushionFrames, Ref.IntRef readErrors,
      Ref.IntRef peakDb, Ref.IntRef singingLevel, Ref.IntRef detectorSamples,
      Ref.IntRef detectorHits, FilterService service,
      Ref.BooleanRef keepSinging) {
    // getPlaybackHeadPosition returns an int that wraps, so the mask reads it as an unsigned
    // 32-bit count before subtracting.
    long bufferedFrames = RangesKt.coerceAtLeast(
        written.element - (track.getPlaybackHeadPosition() & 0xFFFFFFFFL), 0L);
    String modelName = ((Engine) engine.element).modelName();
    int bufferedMs = (int) (bufferedFrames * 1000 / 48000);
    int bufferFrames = track.getBufferSizeInFrames();
    int bufferCapacityFrames = track.getBufferCapacityInFrames();
    int readErrorCount = readErrors.element;
    int captureDb = peakDb.element;
    long modelRunErrors = Engine.runErrors(((Engine) engine.element).nativeHandle);
    // -1 while no singing level is set, otherwise the share of sampled hops the detector flagged.
    double detectorShare = singingLevel.element == 0
        ? -1.0
        : detectorSamples.element == 0
            ? 0.0
            : (double) detectorHits.element / detectorSamples.element;
    VolumeMuter currentMuter = service.muter;
    StatusInfo status;
    if (currentMuter != null) {
      AccessState muterState = currentMuter.state;
      Object sessions = currentMuter.foreignSessions;
      Set effectKeys;
      // Uses the same lock onDestroy holds while releasing and clearing the effects map, so the
      // keys are copied while no other holder of that lock is changing it.
      synchronized (currentMuter.effects) {
        effectKeys = CollectionsKt.toSet(currentMuter.effects.keySet());
      }
      status =
          new StatusInfo(
              muterState,
              (List) sessions,
              effectKeys,
              currentMuter.attachFailures,
              currentMuter.failedSweeps,
              currentMuter.sweeps,
              currentMuter.source,
              currentMuter.lastError);
    } else {
      status = null;
    }
    // The fourth field is true only when mono is active and stereo was chosen; the average busy
    // time is kept at 0 instead of dividing by zero busy hops.
    stats =
        new HealthReport(
            modelName,
            tracker.monoActive,
            tracker.monoLocked,
            tracker.monoActive && stereo.element,
            tracker.averageMs,
            tracker.lastMaxMs,
            tracker.busyHops == 0 ? 0.0 : tracker.totalBusyMs / tracker.busyHops,
            tracker.maxHopMs,
            tracker.lateShare,
            tracker.lateHops,
            tracker.busyHops,
            tracker.hops,
            tracker.underruns,
            tracker.extraBufferHops,
            tracker.trimmedHops,
            tracker.keepHops,
            bufferedMs,
            bufferFrames,
            bufferCapacityFrames,
            cushionFrames,
            readErrorCount,
            captureDb,
            modelRunErrors,
            detectorShare,
            status,
            keepSinging.element);
  }

  /**
   * Runs on the worker thread for the whole filtering session. Each hop is 480 stereo frames (960
   * floats, 10 ms at 48 kHz): read a full hop, process it through the engine, write it unless
   * skipped, then let the tracker decide on mono or a larger buffer. Every 50 hops it rechecks
   * settings; every 2 s it publishes stats. The finally block releases every audio object and
   * engine this method owns.
   */
  public final void startFilter(MediaProjection projection) {
    // Raises only the calling thread's priority, which is why this runs first on the worker
    // thread.
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    AudioFormat format =
        new AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
            .setSampleRate(48000)
            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
            .build();
    int minBytes =
        AudioRecord.getMinBufferSize(
            48000,
            AudioFormat.CHANNEL_IN_STEREO,
            AudioFormat.ENCODING_PCM_FLOAT);
    // Uids of apps the user has turned off; they are left out of the capture and rechecked every
    // 50 hops.
    Set exemptUids = FixController.INSTANCE.getOffUids(this, new AppSettings(this, 0));
    AudioRecord capture;
    try {
      capture = createCapture(projection, format, minBytes, exemptUids);
    } catch (SecurityException denied) {
      state = FilterState.NO_CAPTURE_PERMISSION;
      PhoneStateHandler.notifyFilterChanged();
      stopSelf();
      return;
    } catch (Exception error) {
      Log.e("FenmeTor", "capture did not open", error);
      final FilterState reason = FilterState.CAPTURE_FAILED;
      mainHandler.post(
          () -> {
            pendingState = reason;
            stopSelf();
          });
      return;
    }
    AudioFormat outFormat =
        new AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
            .setSampleRate(48000)
            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
            .build();
    int outMinBytes =
        AudioTrack.getMinBufferSize(
            48000,
            AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_FLOAT);
    // Stereo float frames take 8 bytes.
    int cushionFrames = outMinBytes / 8;
    // The capacity is the minimum plus 15360 bytes (1920 frames, 40 ms) of headroom, while the
    // active size is then cut to the cushion. Latency starts low and can grow later toward the
    // capacity when the tracker asks for more buffer.
    AudioTrack track =
        new AudioTrack.Builder()
            .setAudioAttributes(
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build())
            .setAudioFormat(outFormat)
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(outMinBytes + 15360)
            .build();
    try {
      track.setBufferSizeInFrames(cushionFrames);
    } catch (Throwable e) {
      // If resizing fails the track keeps the size it was built with and the failure is dropped.
      kotlin.ResultKt.createFailure(e);
    }
    AppSettings settings = new AppSettings(this, 0);
    Ref.BooleanRef keepSinging = new Ref.BooleanRef();
    // Read once here; the loop rechecks the preference every 50 hops and reloads the engine on
    // another thread when it changes.
    keepSinging.element = ((SharedPreferences) settings.prefs).getBoolean("keep_singing", false);
    Ref.ObjectRef engine = new Ref.ObjectRef();
    engine.element = PhoneStateHandler.createEngine(this, 2, keepSinging.element, 4);
    // modelLock guards pendingModel and finished, which are handed to each ModelLoader; the loop
    // takes a finished Pair out of pendingModel, and the finally block sets finished and closes
    // any engine still waiting.
    Object modelLock = new Object();
    Ref.ObjectRef pendingModel = new Ref.ObjectRef();
    Ref.BooleanRef finished = new Ref.BooleanRef();
    Ref.BooleanRef stereo = new Ref.BooleanRef();
    stereo.element = ((SharedPreferences) settings.prefs).getBoolean("audio_stereo", false);
    // The hop length passed in is 480 * 1000 / 48000 = 10.0 ms; mono starts active unless stereo
    // is chosen and the stored mono flag is off.
    SignalTracker tracker =
        new SignalTracker(480 * 1000.0 / 48000, !stereo.element || settings.isAudioMonoActive());
    if (tracker.monoActive) ((Engine) engine.element).setMono(true);
    // alignedLatency is in frames; the same conversion is repeated after each model reload.
    latencyMs = ((Engine) engine.element).alignedLatency() * 1000 / 48000;
    // Guarded so that a stop during engine creation does not overwrite the state onDestroy already
    // wrote.
    if (!stopRequested) state = Engine.failed(((Engine) engine.element).nativeHandle)
        ? FilterState.MODEL_FAILED
        : FilterState.FILTERING;
    PhoneStateHandler.notifyFilterChanged();
    PerformanceHintManager.Session session;
    // Hint sessions need API 31; the target is one hop, 480 * 1e9 / 48000 = 10,000,000 ns. A null
    // manager or any failure leaves session null and reporting is skipped.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      Object hint;
      try {
        PerformanceHintManager manager = getSystemService(PerformanceHintManager.class);
        hint = manager == null
            ? null
            : manager.createHintSession(
                new int[] {android.os.Process.myTid()},
                480 * 1000000000L / 48000);
      } catch (Throwable e) {
        hint = kotlin.ResultKt.createFailure(e);
      }
      session = (PerformanceHintManager.Session) (ResultHelper.isFailure(hint) ? null : hint);
    } else {
      session = null;
    }
    Ref.IntRef singingLevel = new Ref.IntRef();
    // 0 means no singing level is set; publishStats then reports the detector share as -1.
    singingLevel.element = PhoneStateHandler.getMutedSingingLevel(settings);
    Ref.LongRef written = new Ref.LongRef();
    Ref.IntRef readErrors = new Ref.IntRef();
    Ref.IntRef detectorHits = new Ref.IntRef();
    Ref.IntRef detectorSamples = new Ref.IntRef();
    long lastReport = SystemClock.elapsedRealtime();
    Ref.IntRef peakDb = new Ref.IntRef();
    // -120 dB is the floor used while no louder sample has been measured.
    peakDb.element = -120;
    // One 10 ms hop of interleaved stereo floats; matches the 480 frames added to written per
    // write.
    float[] in = new float[960];
    float[] out = new float[960];
    // A stop while the model loaded has already reset the state and stats.
    if (!stopRequested) publishStats(
        written, track, engine, tracker, stereo, cushionFrames, readErrors, peakDb,
        singingLevel, detectorSamples, detectorHits, this, keepSinging);
    try {
      // Capture starts before playback so the first hop read can be written straight away.
      capture.startRecording();
      track.play();
      // Counts consecutive failed reads only; any successful read resets it.
      int readFailures = 0;
      int hopCount = 0;
      Set failedExemptions = null;
      float loudestSample = 0.0f;
      long lastStatsLog = lastReport;
      boolean reloading = false;
      while (!stopRequested) {
        int filled = 0;
        boolean captureLost = false;
        // Blocking reads may return fewer floats than asked, so reads continue at offset filled
        // until the hop is full or a stop is requested.
        while (filled < in.length && !stopRequested) {
          int read =
              capture.read(
                  in,
                  filled,
                  in.length - filled,
                  AudioRecord.READ_BLOCKING);
          if (read < 0) {
            readErrors.element++;
            Log.w("FenmeTor", "capture read failed: " + read);
            // A dead object ends the session at once; other errors are retried with a 10 ms sleep,
            // so 20 in a row (about 200 ms) also count as a lost capture.
            if (read == AudioRecord.ERROR_DEAD_OBJECT || ++readFailures >= 20) {
              captureLost = true;
              break;
            }
            Thread.sleep(10L);
          } else {
            filled += read;
            readFailures = 0;
          }
        }
        if (captureLost) {
          final FilterState reason = FilterState.CAPTURE_FAILED;
          mainHandler.post(
              () -> {
                pendingState = reason;
                stopSelf();
              });
          break;
        }
        // A short hop here only happens when stopRequested became true; continue hands control
        // back to the outer condition, which ends the loop.
        if (filled < in.length) continue;
        hopCount++;
        // Every 50 hops, pick up changed settings.
        if (hopCount % 50 == 0) {
          // 50 hops of 10 ms puts about half a second between checks; a new level also resets the
          // detector counters so the share covers only the current policy.
          int level = PhoneStateHandler.getMutedSingingLevel(settings);
          if (level != singingLevel.element) {
            singingLevel.element = level;
            ((Engine) engine.element).setPolicy(level);
            detectorHits.element = 0;
            detectorSamples.element = 0;
          }
          boolean wantStereo =
              ((SharedPreferences) settings.prefs).getBoolean("audio_stereo", false);
          if (wantStereo != stereo.element) {
            stereo.element = wantStereo;
            // Choosing stereo also clears the stored mono flag, so a tracker-forced mono switch
            // does not survive the choice.
            if (wantStereo) settings.setAudioMono(false);
            boolean mono = !wantStereo;
            tracker.setMono(mono);
            ((Engine) engine.element).setMono(mono);
            Log.i("FenmeTor", "filter: " + (wantStereo ? "stereo" : "mono") + " chosen");
            publishStats(
                written, track, engine, tracker, stereo, cushionFrames, readErrors, peakDb,
                singingLevel, detectorSamples, detectorHits, this, keepSinging);
            PhoneStateHandler.notifyFilterChanged();
          }
          // The detector is sampled once per 50-hop check, not on every hop, so the share is a
          // fraction of those checks.
          if (singingLevel.element != 0) {
            detectorSamples.element++;
            if (Engine.detectorStatus((Engine) engine.element) == 1) detectorHits.element++;
          }
          boolean wantKeepSinging =
              ((SharedPreferences) settings.prefs).getBoolean("keep_singing", false);
          // reloading stops a second loader while one is running. If the user toggles on and then
          // off during a load, the Pair arrives with true, keepSinging becomes true, and the next
          // check sees false and starts another load.
          if (wantKeepSinging != keepSinging.element && !reloading) {
            Log.i(
                "FenmeTor",
                "filter: keep singing "
                    + (wantKeepSinging ? "on" : "off")
                    + ", loading the model");
            new Thread(
                    new ModelLoader(this, wantKeepSinging, modelLock, finished, pendingModel),
                    "im-model-load")
                .start();
            reloading = true;
          }
          // Rebuilds the capture only when the exempt set differs from both the current one and
          // the last one that failed.
          Set wantedExemptions = FixController.INSTANCE.getOffUids(this, settings);
          // A set that already failed to open is not tried again until it changes.
          if (!Intrinsics.areEqual(wantedExemptions, exemptUids)
              && !Intrinsics.areEqual(wantedExemptions, failedExemptions)) {
            Object rebuilt;
            try {
              // The new capture is started before the old one is stopped; if starting fails it is
              // released and the error rethrown so the outer catch records the failure.
              AudioRecord newCapture = createCapture(projection, format, minBytes, wantedExemptions);
              rebuilt = newCapture;
              try {
                newCapture.startRecording();
              } catch (Throwable e) {
                newCapture.release();
                throw e;
              }
            } catch (Throwable e) {
              rebuilt = kotlin.ResultKt.createFailure(e);
            }
            // On success the old capture is stopped (errors ignored) and released, and the new one
            // takes its place for the following reads.
            if (!(rebuilt instanceof kotlin.Result.Failure)) {
              AudioRecord newCapture = (AudioRecord) rebuilt;
              try {
                capture.stop();
              } catch (Throwable e) {
                kotlin.ResultKt.createFailure(e);
              }
              capture.release();
              capture = newCapture;
              int excluded = wantedExemptions.size();
              Log.i("FenmeTor", "filter: capture rebuilt, " + excluded + " app(s) left unfiltered");
              exemptUids = wantedExemptions;
              failedExemptions = null;
            }
            Throwable rebuildFailed = ResultHelper.exceptionOrNull(rebuilt);
            if (rebuildFailed != null) {
              Log.w(
                  "FenmeTor",
                  "filter: capture with the new app list did not open",
                  rebuildFailed);
              // Remembered so the same set is not retried every 50 hops; a different set clears
              // this on success.
              failedExemptions = wantedExemptions;
            }
          }
        }
        // Polled on every hop while a load is running; a null Pair means the loader has not
        // finished yet.
        if (reloading) {
          Pair loaded;
          synchronized (modelLock) {
            loaded = (Pair) pendingModel.element;
            // Taking the result and clearing it under modelLock gives this thread ownership of the
            // engine. Anything still pending at exit is closed in finally.
            pendingModel.element = null;
          }
          if (loaded != null) {
            Engine replacement = (Engine) loaded.getFirst();
            boolean keep = (Boolean) loaded.getSecond();
            Engine previous = (Engine) engine.element;
            // The replacement gets the current mono mode and policy before its first hop, and the
            // previous engine is closed only after the swap so processHops never sees a closed
            // engine.
            engine.element = replacement;
            keepSinging.element = keep;
            if (tracker.monoActive) replacement.setMono(true);
            ((Engine) engine.element).setPolicy(singingLevel.element);
            previous.close();
            latencyMs = ((Engine) engine.element).alignedLatency() * 1000 / 48000;
            Log.i(
                "FenmeTor",
                "filter: model reloaded: "
                    + ((Engine) engine.element).modelName()
                    + ", keep singing "
                    + keep
                    + ", failed "
                    + Engine.failed(((Engine) engine.element).nativeHandle));
            publishStats(
                written, track, engine, tracker, stereo, cushionFrames, readErrors, peakDb,
                singingLevel, detectorSamples, detectorHits, this, keepSinging);
            // Recomputed because the new engine may have failed to load even though the old one
            // worked.
            state = Engine.failed(((Engine) engine.element).nativeHandle)
                ? FilterState.MODEL_FAILED
                : FilterState.FILTERING;
            PhoneStateHandler.notifyFilterChanged();
            reloading = false;
          }
        }
        // Tracks the peak magnitude since the last report; it is turned into dB and reset every 2
        // s.
        for (float sample : in) {
          float mag = Math.abs(sample);
          if (mag > loudestSample) {
            loudestSample = mag;
          }
        }
        // Only the engine call is timed; the duration feeds both the hint session and the tracker.
        long hopStart = System.nanoTime();
        ((Engine) engine.element).processHops(in, out);
        long hopNanos = System.nanoTime() - hopStart;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && session != null) {
          try {
            // Clamped to at least 1 ns before it is reported.
            session.reportActualWorkDuration(RangesKt.coerceAtLeast(hopNanos, 1L));
          } catch (Throwable e) {
            kotlin.ResultKt.createFailure(e);
          }
        }
        // When the tracker consumes a skip for this hop, nothing is written and written stays put,
        // so the frames counted as buffered drop by one hop as playback continues.
        if (!tracker.tryConsumeSkip(isSilent(out))) {
          track.write(out, 0, out.length, AudioTrack.WRITE_BLOCKING);
          written.element += 480;
        }
        // Same unsigned head arithmetic as publishStats, without the clamp at zero.
        int bufferedFrames =
            (int)
                (written.element - (track.getPlaybackHeadPosition() & 0xFFFFFFFFL));
        // 0: keep going, 1: switch to mono, 2: grow the output buffer.
        int action =
            tracker.processHop(
                hopNanos,
                track.getUnderrunCount(),
                bufferedFrames).ordinal();
        // The switch to mono is also saved in settings, so the next session starts in mono.
        if (action == 1) {
          ((Engine) engine.element).setMono(true);
          settings.setAudioMono(true);
          Log.i(
              "FenmeTor",
              String.format(
                  Locale.ROOT,
                  "filter: hops take %.1f ms, now mixing to mono",
                  tracker.getAverageMs()));
          publishStats(
              written, track, engine, tracker, stereo, cushionFrames, readErrors, peakDb,
              singingLevel, detectorSamples, detectorHits, this, keepSinging);
          PhoneStateHandler.notifyFilterChanged();
        } else if (action == 2) {
          // The new size is the cushion plus the tracker's extra hops; for example 3 extra hops
          // give 1440 + cushionFrames frames. A failed resize keeps the old size.
          try {
            track.setBufferSizeInFrames(tracker.getExtraBufferHops() * 480 + cushionFrames);
          } catch (Throwable e) {
            kotlin.ResultKt.createFailure(e);
          }
        }
        long now = SystemClock.elapsedRealtime();
        // Runs at most once per 2 s. For example a loudest sample of 0.5 gives 20 * log10(0.5) ≈
        // -6.02, stored as -6 dB; 1e-6 or less gives the -120 floor.
        if (now - lastReport >= 2000L) {
          HealthReport current = stats;
          // Read before publishStats replaces stats, so it holds the slow flag of the previous
          // report.
          boolean tooSlow = current != null && current.tooSlow;
          peakDb.element =
              loudestSample <= 1e-6f
                  ? -120
                  : (int) (20 * Math.log10(loudestSample));
          publishStats(
              written, track, engine, tracker, stereo, cushionFrames, readErrors, peakDb,
              singingLevel, detectorSamples, detectorHits, this, keepSinging);
          // The notification text depends on tooSlow, so it is rebuilt only when the slow flag is
          // about to change.
          if (tooSlow != tracker.isMonoLocked()) {
            try {
              getSystemService(NotificationManager.class)
                  .notify(1, buildNotification());
            } catch (Throwable e) {
              kotlin.ResultKt.createFailure(e);
            }
            PhoneStateHandler.notifyFilterChanged();
          }
          // Every 10 s the latest stats are also written to the log.
          if (now - lastStatsLog >= 10000L) {
            HealthReport report = stats;
            if (report != null) {
              Log.i(
                  "FenmeTor",
                  String.format(
                      Locale.ROOT,
                      "stats: hop avg %.1f max %.1f ms, late %.0f%%, underruns %d, buffered %d ms, mono %b, slow %b, capture %d dB, muter %s",
                      report.getMonoSpeedLow(),
                      report.getMonoSpeedHigh(),
                      report.getLateShare() * 100,
                      report.getUnderruns(),
                      report.getBufferedMs(),
                      report.getMono(),
                      report.tooSlow,
                      report.getCaptureDb(),
                      permission));
              lastStatsLog = now;
            }
          }
          loudestSample = 0.0f;
          lastReport = now;
        }
      }
    } catch (Exception failure) {
      Log.e("FenmeTor", "filter loop failed", failure);
      final FilterState reason = FilterState.CAPTURE_FAILED;
      mainHandler.post(
          () -> {
            pendingState = reason;
            stopSelf();
          });
    } finally {
      // Cleanup order: hint session, capture, track, then any unclaimed loaded engine, then the
      // engine in use; each stop is guarded so a failure there does not skip the releases after
      // it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && session != null) {
        try {
          session.close();
        } catch (Throwable e) {
          kotlin.ResultKt.createFailure(e);
        }
      }
      try {
        capture.stop();
      } catch (Throwable e) {
        kotlin.ResultKt.createFailure(e);
      }
      capture.release();
      try {
        track.stop();
      } catch (Throwable e) {
        kotlin.ResultKt.createFailure(e);
      }
      track.release();
      // finished is set and pendingModel cleared together under modelLock, so any thread holding
      // the lock sees both change at once.
      synchronized (modelLock) {
        finished.element = true;
        final Pair pendingEngine = (Pair) pendingModel.element;
        if (pendingEngine != null) {
          final Engine unusedEngine = (Engine) pendingEngine.getFirst();
          if (unusedEngine != null) {
            unusedEngine.close();
          }
        }
        pendingModel.element = null;
      }
      ((Engine) engine.element).close();
    }
  }

  /**
   * Copies the muter's access state into permission and turns each exempt uid into the label of
   * its first package. Uids with no packages or failed lookups are skipped, and the names are
   * de-duplicated and sorted, so two uids sharing a label give one entry. The notification is
   * refreshed and listeners told only when the state or the list changed.
   */
  public final void updateAppNames(VolumeMuter muter) {
    Pair before = new Pair(permission, appNames);
    permission = muter.state;
    ArrayList names = new ArrayList<>();
    for (Object uidValue : (Iterable) muter.exemptUids) {
      int uid = ((Number) uidValue).intValue();
      Object label;
      try {
        String[] packages = getPackageManager().getPackagesForUid(uid);
        if (packages != null) {
          String pkg = packages.length == 0 ? null : packages[0];
          label = pkg == null
              ? null
              : getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(pkg, 0)).toString();
        } else {
          label = null;
        }
      } catch (Throwable e) {
        label = kotlin.ResultKt.createFailure(e);
      }
      String name = label instanceof kotlin.Result.Failure ? null : (String) label;
      if (name != null) {
        names.add(name);
      }
    }
    appNames = CollectionsKt.sorted(CollectionsKt.distinct(names));
    Pair after = new Pair(permission, appNames);
    if (!before.equals(after)) {
       refreshNotification();
       PhoneStateHandler.notifyFilterChanged();
    }
  }

  /**
   * Restores the screen-share setting first. If a silenced notification was showing, the service
   * stays up in SILENCED with the alert; otherwise it stops and onDestroy reports CAPTURE_FAILED.
   */
  public final void stopWithFailure(boolean hadSilencedNotification) {
    ScreenShareSetting.shownAtStart = null;
    ScreenShareSetting.restore(this);
    if (hadSilencedNotification) {
      silenced = true;
      state = FilterState.SILENCED;
      PhoneStateHandler.notifyFilterChanged();
      refreshNotification();
    } else {
      pendingState = FilterState.CAPTURE_FAILED;
      stopSelf();
    }
  }

  /**
   * Returns either the silenced alert or the regular status notification; both carry an open
   * action and a stop action routed through TileStartActivity. The regular one also adds up to two
   * fix actions whose choice depends on the cover overlay and the hand-cover count.
   */
  public final Notification buildNotification() {
    NotificationManager nm = getSystemService(NotificationManager.class);
    String channelName = getString(R.string.filter_channel);
    // Importance 2 is NotificationManager.IMPORTANCE_LOW; creating an existing channel again is
    // harmless, so this runs on every build.
    nm.createNotificationChannel(new NotificationChannel("filter", channelName, 2));
    Intent stopIntent =
        new Intent(this, TileStartActivity.class)
            .setAction("org.fenmetor.app.STOP_FILTER")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    PendingIntent stopTap =
        PendingIntent.getActivity(
            this, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE);
    PendingIntent open =
        PendingIntent.getActivity(
            this, 0, UiActivity.startIntent(this), PendingIntent.FLAG_IMMUTABLE);
    if (silenced) {
      String alertName = getString(R.string.silenced_channel);
      NotificationChannel alertChannel =
          new NotificationChannel("silenced", alertName, NotificationManager.IMPORTANCE_HIGH);
      // The silenced channel is high importance but has no sound.
      alertChannel.setSound(null, null);
      nm.createNotificationChannel(alertChannel);
    }
    Notification notification;
    if (silenced) {
      Notification.Builder builder =
          new Notification.Builder(this, "silenced").setOnlyAlertOnce(alerted);
      alerted = true;
      notification =
          builder
              .setContentTitle(getString(R.string.silenced_title))
              .setContentText(getString(R.string.silenced_text))
              .setStyle(new Notification.BigTextStyle().bigText(getString(R.string.silenced_text)))
              .setSmallIcon(R.drawable.ic_notification)
              .setColor(getColor(R.color.primary_dark))
              .setContentIntent(open)
              .addAction(
                  new Notification.Action.Builder(null, getString(R.string.stop_action), stopTap).build())
              .setOngoing(true)
              .setGroup("filter")
              .build();
      return notification;
    }
    Notification.Builder builder =
        new Notification.Builder(this, "filter")
            .setContentTitle(getString(R.string.listening_title));
    HealthReport current = stats;
    // Text priority: the slow hint first, then missing permission (only once a muter exists), then
    // the FAILING state, else the normal text.
    String contentText =
        getString(
            current != null && current.tooSlow
                ? R.string.monitoring_mono
                : muter != null && permission == AccessState.NO_PERMISSION
                ? CoverSupport.isHelperMissing(this)
                    ? R.string.needs_setup_locked
                    : R.string.needs_setup
                : permission == AccessState.FAILING
                ? R.string.status_unfiltered
                : R.string.monitoring_text);
    builder =
        builder
            .setContentText(contentText)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(getColor(R.color.primary))
            .setContentIntent(open)
            .addAction(
                new Notification.Action.Builder(null, getString(R.string.stop_action), stopTap).build())
            .setOngoing(true)
            .setGroup("filter");
    Iterable fixes;
    if (!FixController.enabled) {
      fixes = EmptyList.INSTANCE;
    } else {
      Context localized = LocaleHelper.wrapContext(this);
      boolean coverAlreadyOn = ScreenBlur.overlayState != null;
      int handCovers = FixController.getHandCoverCount();
      // For example with the overlay on and two hand covers the actions are remove and missed;
      // with no overlay they are missed and wrong.
      Iterable fixOrder = !coverAlreadyOn
          ? CollectionsKt.listOf(new String[] {"missed", "wrong"})
          : handCovers > 0
              ? CollectionsKt.listOf(new String[] {"remove", "missed"})
              : CollectionsKt.listOf(new String[] {"cover", "missed"});
      int size = CollectionsKt.collectionSizeOrDefault(fixOrder, 10);
      List actions = new ArrayList(size);
      for (String kind : (Iterable<String>) fixOrder) {
        Notification.Action action =
            switch (kind) {
              case "cover" -> {
                Intent coverIntent =
                    new Intent(localized, FixMistakesActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                yield new Notification.Action.Builder(
                        null,
                        localized.getString(R.string.fix_action_cover),
                        PendingIntent.getActivity(localized, 71, coverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .build();
              }
              case "remove" ->
                  new Notification.Action.Builder(
                          null,
                          localized.getString(R.string.fix_action_remove_cover),
                          FixController.createFixIntent(localized, "remove", 72))
                      .build();
              case "missed" ->
                  new Notification.Action.Builder(
                          null,
                          localized.getString(R.string.fix_action_missed),
                          FixController.createFixIntent(localized, "missed", 73))
                      .build();
              // Any other kind, here only "wrong", gets the wrong-fix action.
              default ->
                  new Notification.Action.Builder(
                          null,
                          localized.getString(R.string.fix_action_wrong),
                          FixController.createFixIntent(localized, "wrong", 74))
                      .build();
            };
        actions.add(action);
      }
      fixes = actions;
    }

    // Fix actions are added after the stop action.
    for (Notification.Action fix : (Iterable<Notification.Action>) fixes) builder.addAction(fix);
    notification = builder.build();
    return notification;
  }

  /**
   * Reposts under id 1, the foreground id, so the visible notification is replaced; errors are
   * dropped.
   */
  public final void refreshNotification() {
    try {
      NotificationManager nm = getSystemService(NotificationManager.class);
      nm.notify(1, buildNotification());
    } catch (Throwable err) {
      kotlin.ResultKt.createFailure(err);
    }
  }

  /**
   * Binding is not supported.
   */
  @Override public final IBinder onBind(Intent intent) {
    return null;
  }

  @Override public final void onCreate() {
    super.onCreate();
    instance = new WeakReference<>(this);
  }

  /**
   * Order matters: the stop flag is set first so the worker leaves its loop, and join waits at
   * most 500 ms while the worker's finally releases its audio objects. Then the blur, muter
   * effects and projection are stopped, the shared statics reset, and the final state and stopped
   * notification chosen.
   */
  @Override public final void onDestroy() {
    instance = null;
    stopRequested = true;
    silenced = false;
    Thread worker = filterThread;
    if (worker != null) {
      try {
        worker.join(500L);
      } catch (InterruptedException interrupted) {
        // Rethrows the interruption unchecked, since onDestroy cannot declare it.
        throw sneakyThrow(interrupted);
      }
    }
    ScreenBlur currentBlur = blur;
    if (currentBlur != null) currentBlur.stop();
    blur = null;
    VolumeMuter currentMuter = muter;
    if (currentMuter != null) {
      // active is changed under the muter's own lock.
      synchronized (currentMuter) {
        // Cleared so the muter no longer counts as active.
        currentMuter.active = false;
      }
      try {
        currentMuter.service.getSystemService(AudioManager.class)
            .unregisterAudioPlaybackCallback(currentMuter.playbackCallback);
      } catch (Throwable err) {
        kotlin.ResultKt.createFailure(err);
      }
      // Same lock publishStats uses; each release failure is ignored so the rest are still
      // released before the map is cleared.
      synchronized (currentMuter.effects) {
        for (Object value : currentMuter.effects.values()) {
          DynamicsProcessing effect = (DynamicsProcessing) value;
          try {
            effect.release();
          } catch (Throwable err) {
            kotlin.ResultKt.createFailure(err);
          }
        }
        currentMuter.effects.clear();
      }
    }
    MediaProjection currentProjection = projection;
    if (currentProjection != null) currentProjection.stop();
    ScreenShareSetting.shownAtStart = null;
    ScreenShareSetting.restore(this);
    stats = null;
    permission = AccessState.NO_PERMISSION;
    appNames = EmptyList.INSTANCE;
    // NO_CAPTURE_PERMISSION is left as it is; otherwise pendingState wins, then a system stop,
    // then a plain STOPPED.
    if (state != FilterState.NO_CAPTURE_PERMISSION) {
      FilterState next = this.pendingState;
      if (next == null) {
        next = this.stoppedBySystem
                ? FilterState.STOPPED_BY_SYSTEM
                : FilterState.STOPPED;
      }
      state = next;
      PhoneStateHandler.notifyFilterChanged();
    }
    // The stopped notification (id 3) appears only after a failure or a system stop; it cancels
    // itself when tapped and is cancelled at the next start.
    if (this.pendingState != null || this.stoppedBySystem) {
      try {
        PendingIntent open =
            PendingIntent.getActivity(
                this, 0, UiActivity.startIntent(this), PendingIntent.FLAG_IMMUTABLE);
        NotificationManager nm = getSystemService(NotificationManager.class);
        Notification n =
            new Notification.Builder(this, "filter")
                .setContentTitle(getString(R.string.stopped_title))
                .setContentText(getString(R.string.stopped_text))
                .setStyle(new Notification.BigTextStyle().bigText(getString(R.string.stopped_text)))
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(getColor(R.color.primary_dark))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        nm.notify(3, n);
      } catch (Throwable err) {
        kotlin.ResultKt.createFailure(err);
      }
    }
    super.onDestroy();
  }

  /**
   * Starts a session from the screen-capture result in the intent, or stops on the "stop" action.
   * Returns START_NOT_STICKY on every path, so the system does not restart the service by itself.
   */
  @Override public final int onStartCommand(Intent intent, int flags, int startId) {
    if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "stop")) {
      stopSelf();
      return Service.START_NOT_STICKY;
    }
    // A second start while filtering is already active is ignored.
    if (PhoneStateHandler.isFilterActive()) return START_NOT_STICKY;
    // Taken before silenced is cleared, so a start that fails can fall back to the silenced
    // notification.
    boolean hadSilencedNotification = this.silenced;
    this.silenced = false;
    // The foreground service with the media-projection type is started before getMediaProjection
    // is called, which recent Android versions require.
    startForeground(1, buildNotification(), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    int resultCode = intent != null ? intent.getIntExtra("code", 0) : 0;
    // The typed getParcelableExtra overload exists only from API 33; older versions use the
    // untyped one with a cast.
    Intent data =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? intent != null
            ? intent.getParcelableExtra("data", Intent.class)
            : null
            : intent != null
            ? (Intent) intent.getParcelableExtra("data")
            : null;
    pendingState = null;
    try {
      NotificationManager nm = getSystemService(NotificationManager.class);
      nm.cancel(3);
    } catch (Throwable err) {
      kotlin.ResultKt.createFailure(err);
    }
    if (data == null) {
      stopWithFailure(hadSilencedNotification);
      return START_NOT_STICKY;
    }
    int sdk = Build.VERSION.SDK_INT;
    // On API 35 and up, with the preference on and either the secure-settings permission or the
    // helper, the screen-share setting is written to 1 when not yet shown, and a flag is saved
    // marking that this service wrote it.
    if (sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM
        && getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("show_notification_text", false)
        && (checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == 0
            || CoverSupport.isHelperRunning())
        && !ScreenShareSetting.isShown(this)
        && ScreenShareSetting.write(this, 1)) {
      getSharedPreferences("screen_share", Context.MODE_PRIVATE)
          .edit()
          .putBoolean("changed_by_waaiya", true)
          .commit();
    }
    // Captured after any write above; null below API 35, and reset by stopWithFailure and
    // onDestroy.
    ScreenShareSetting.shownAtStart =
        sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM
            ? Boolean.valueOf(ScreenShareSetting.isShown(this))
            : null;
    MediaProjectionManager projectionManager = getSystemService(MediaProjectionManager.class);
    Object tokenResult;
    try {
      tokenResult = projectionManager.getMediaProjection(resultCode, data);
    } catch (Throwable err) {
      tokenResult = kotlin.ResultKt.createFailure(err);
    }
    final Throwable exception = ResultHelper.exceptionOrNull(tokenResult);
    if (exception != null) Log.e("FenmeTor", "no screen-capture token", exception);
    final MediaProjection projection =
        (MediaProjection) (tokenResult instanceof kotlin.Result.Failure ? null : tokenResult);
    // Both a missing result and a failed token lookup end in stopWithFailure.
    if (projection == null) {
      stopWithFailure(hadSilencedNotification);
      return START_NOT_STICKY;
    }
    projection.registerCallback(new ProjectionStopCallback(this), null);
    this.projection = projection;
    // Cleared before the worker starts so a stop from an earlier session does not end the new loop
    // at once.
    stopRequested = false;
    stoppedBySystem = false;
    state = FilterState.STARTING;
    PhoneStateHandler.notifyFilterChanged();
    AppSettings settings = new AppSettings(this, 0);
    VolumeMuter volumeMuter = muter;
    // One muter per service instance, reused on later starts. When originals cannot be muted, the
    // muter starts in NO_PERMISSION with an error message and a daemon thread is started with a
    // MuterTask instead.
    if (volumeMuter == null) {
      volumeMuter = new VolumeMuter(this, settings);
      volumeMuter.listener = new DeferredTask(this, volumeMuter, 0);
      volumeMuter.active = true;
      if (CoverSupport.canMuteOriginals(this)) {
        volumeMuter.start();
      } else {
        volumeMuter.lastError = CoverSupport.isHelperModeOn(this)
            ? "Waaiya's helper is not running"
            : "DUMP permission not granted";
        volumeMuter.state = AccessState.NO_PERMISSION;
        ThreadsKt.thread(true, true, null, "im-muter-wait", -1, new MuterTask(volumeMuter, 0));
      }
    }
    // The muter is stored only after this call, and the notification below is rebuilt after both
    // so its text can see the muter.
    updateAppNames(volumeMuter);
    muter = volumeMuter;
    try {
      getSystemService(NotificationManager.class)
          .notify(1, buildNotification());
    } catch (Throwable err) {
      kotlin.ResultKt.createFailure(err);
    }
    Object blurResult;
    try {
      // A blur that fails to build or start is logged and left null; filtering continues without
      // it.
      ScreenBlur candidate = new ScreenBlur(this, projection, settings);
      blurResult = candidate;
      candidate.start();
    } catch (Throwable err) {
      blurResult = kotlin.ResultKt.createFailure(err);
    }
    final Throwable e = ResultHelper.exceptionOrNull(blurResult);
    if (e != null) Log.e("FenmeTor", "screen blur did not start", e);
    blur = (ScreenBlur) (blurResult instanceof kotlin.Result.Failure ? null : blurResult);

    // The lambda captures the local projection, the same token stored in the field above.
    Thread worker = new Thread(() -> startFilter(projection), "im-filter");
    worker.start();
    filterThread = worker;
    return START_NOT_STICKY;
  }

  // Lets a checked exception leave a method that cannot declare it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the original exception is thrown unchanged; the
    // RuntimeException return type only lets callers write throw.
    throw (T) thrown;
  }
}
