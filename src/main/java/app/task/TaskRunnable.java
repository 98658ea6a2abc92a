package app.task;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptySet;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import adb.pairing.ConnectStep;
import adb.pairing.NotPairedException;
import adb.pairing.PairStep;
import adb.pairing.PairingPhase;
import adb.pairing.PairingRejectedException;
import adb.pairing.PairingState;
import adb.pairing.PairingStatus;
import adb.pairing.NsdStep;
import app.util.AppUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.projection.MediaProjection;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import core.ResultHelper;

import org.fenmetor.app.AccessState;
import org.fenmetor.app.ScreenBlur;
import org.fenmetor.app.FilterService;
import org.fenmetor.app.FixController;
import org.fenmetor.app.NetworkChangeReceiver;
import org.fenmetor.app.HelperGrantPoller;
import org.fenmetor.app.FilterState;
import org.fenmetor.app.CoverSupport;
import org.fenmetor.app.VolumeMuter;
import org.fenmetor.app.WirelessSetup;
import org.fenmetor.app.WirelessSetupService;
import org.fenmetor.app.PhoneStateHandler;
import org.fenmetor.app.ScreenShareSetting;

/** Runnable shared by several call sites; {@link #tag} selects what {@link #run()} does. */
public final class TaskRunnable
    implements Runnable {
  public final int tag;
  public final Object first;
  public final Object second;

  public TaskRunnable(int tag, Object first, Object second) {
    this.tag = tag;
    this.first = first;
    this.second = second;
  }

  /**
   * The receiver is not kept; this constructor always builds a tag 19 task with the context first
   * and the note second.
   */
  public TaskRunnable(NetworkChangeReceiver receiver, Context context, String note) {
    tag = 19;
    this.first = context;
    this.second = note;
  }

  /**
   * The tag fixes the runtime types of first and second; pairing a tag with other types fails here
   * with ClassCastException.
   */
  @Override
  public final void run() {
    try {
      // Always null; case 22 uses it so that a rejected pairing code leaves errorText empty
      // instead of a described error.
      String noError = null;
      // Stays null unless case 23 builds a pairing or connect step, so runStep is also called with
      // null when nothing should start.
      NsdStep step = null;
      // Always 0, so the phase checks in case 23 pass only when the phase is neither PAIRING nor
      // CONNECTING.
      int idle = 0;
      switch (tag) {
        case 18:
          {
            FilterService service = (FilterService) first;
            FilterState reason = (FilterState) second;
            // A stopping or already silenced service ignores further stop notices.
            if (!service.stopRequested && !service.silenced) {
              VolumeMuter muter = service.muter;
              // Holding the silence needs the setting, on by default, and a muter that still has
              // permission; otherwise the service records why it stops and stops itself.
              if (service
                      .getSharedPreferences("settings", 0)
                      .getBoolean("hold_silence", true)
                  && muter != null
                  && muter.state != AccessState.NO_PERMISSION) {
                Log.i(
                    "FenmeTor",
                    "filtering ended by Android ("
                        + (reason == null
                            ? FilterState.STOPPED_BY_SYSTEM
                            : reason)
                        + "): other apps stay muted");
                // Set before the teardown so later runs of this case stop at the guard above.
                service.stopRequested = true;
                Thread worker = service.filterThread;
                if (worker != null) {
                  // Waits at most 500 ms for the worker; an interruption propagates out of run.
                  worker.join(500L);
                }
                service.filterThread = null;
                ScreenBlur blur = service.blur;
                if (blur != null) {
                  blur.stop();
                }
                service.blur = null;
                MediaProjection projection = service.projection;
                if (projection != null) {
                  projection.stop();
                }
                service.projection = null;
                FilterService.stats = null;
                service.silenced = true;
                service.alerted = false;
                ScreenShareSetting.shownAtStart = null;
                ScreenShareSetting.restore(service);
                FilterState previous = FilterService.state;
                FilterService.state = FilterState.SILENCED;
                PhoneStateHandler.notifyFilterChanged();
                service.refreshNotification();
              } else {
                if (reason != null) {
                  service.pendingState = reason;
                } else {
                  // Marks a stop with no reason given, instead of leaving stopReason unchanged
                  // without notice.
                  service.stoppedBySystem = true;
                }
                service.stopSelf();
              }
            }
            return;
          }
        case 19:
          {
            Context context = (Context) first;
            String note = (String) second;
            Object result;
            try {
              FixController controller = FixController.INSTANCE;
              result = FixController.appendNote(context, note, "notification");
            } catch (Throwable thrown) {
              result = kotlin.ResultKt.createFailure(thrown);
            }
            // The result is either the notification id or a failure wrapper; only an id posts work
            // to the main handler.
            if (!(result instanceof kotlin.Result.Failure)) {
              int notifyId = ((Number) result).intValue();
              FixController.mainHandler.post(() -> {
                android.widget.Toast.makeText(context, context.getString(org.fenmetor.app.R.string.fix_note_saved, notifyId), android.widget.Toast.LENGTH_SHORT).show();
                new actions.ActionTask(4).run();
              });
            }
            Throwable failure = ResultHelper.exceptionOrNull(result);
            // A failed note is logged only; nothing is rethrown.
            if (failure != null) {
              Log.w("FenmeTor", "fix: note not written: " + failure);
            }
            return;
          }
        case 21:
          {
            WirelessSetupService service = (WirelessSetupService) first;
            PairingState state = service.pairingState;
            if (state != null) {
              Serializable outcome = (Serializable) second;
              boolean failed = outcome instanceof kotlin.Result.Failure;
              long startedAt = service.startedAt;
              // A successful outcome is a triple: the grants text, whether grants are missing, and
              // whether to retry.
              if (!failed) {
                kotlin.Triple grantResult = (kotlin.Triple) outcome;
                String grants = (String) grantResult.getFirst();
                boolean missing = (Boolean) grantResult.getSecond();
                boolean retry = (Boolean) grantResult.getThird();
                WirelessSetup setup = WirelessSetup.INSTANCE;
                WirelessSetup.log("grants:\n" + grants, null);
                long elapsed = SystemClock.elapsedRealtime() - startedAt;
                Intrinsics.checkNotNullParameter(grants, "text");
                service.getSharedPreferences("setup_log", 0).edit().putString("route", "Wireless debugging")
                    .putLong("at", System.currentTimeMillis()).putLong("ms", elapsed)
                    .putString("text", StringsKt.take(StringsKt.trim(grants).toString(), 2000)).apply();
                // All grants present ends setup; missing without retry fails with the grants text
                // as the error.
                if (!missing) {
                  CoverSupport.setHelperMode(service, false);
                  if (!AppUtils.isMediaProjectOpAllowed(service)) {
                    WirelessSetup.log("PROJECT_MEDIA not allowed: Android asks at each start", null);
                  }
                  service.errorText = null;
                  state.phase = PairingPhase.DONE;
                  state.error = PairingStatus.NONE;
                  service.finish(null, false);
                } else if (retry) {
                  // poll the grants again until this deadline
                  long deadline = SystemClock.elapsedRealtime() + 12000L;
                  HelperGrantPoller poller = service.grantPoller = new HelperGrantPoller(service, deadline, grants);
                  service.handler.post(poller);
                } else {
                  service.errorText = StringsKt.trim(grants).toString();
                  state.phase = PairingPhase.FAILED;
                  state.error = PairingStatus.GRANT_FAILED;
                  service.finish(StringsKt.trim(grants).toString(), false);
                }
              }
              Throwable error = ResultHelper.exceptionOrNull(outcome);
              if (error != null) {
                WirelessSetup setup = WirelessSetup.INSTANCE;
                WirelessSetup.log("connect failed", error);
                long elapsed = SystemClock.elapsedRealtime() - startedAt;
                String text = "connect failed: " + error;
                Intrinsics.checkNotNullParameter(text, "text");
                service.getSharedPreferences("setup_log", 0).edit().putString("route", "Wireless debugging")
                    .putLong("at", System.currentTimeMillis()).putLong("ms", elapsed)
                    .putString("text", StringsKt.take(StringsKt.trim(text).toString(), 2000)).apply();
                // A not-paired failure clears the stored paired flag and hostMode, so the next
                // attempt must pair again before any connect.
                boolean notPaired = error instanceof NotPairedException;
                PairingPhase waiting = PairingPhase.WAITING;
                if (notPaired) {
                  service.getSharedPreferences("wireless_setup", 0).edit().putBoolean("paired", false)
                      .apply();
                  service.errorText = null;
                  state.hostMode = false;
                  state.phase = waiting;
                  state.error = PairingStatus.NOT_PAIRED;
                } else {
                  service.errorText = service.describe(error);
                  state.phase = waiting;
                  state.error = PairingStatus.CONNECT_FAILED;
                }
                // While finishing, the service ends instead of publishing the waiting state.
                if (service.quiet) {
                  service.finish(null, false);
                } else {
                  service.publishState();
                }
              }
            }
            return;
          }
        case 22:
          {
            WirelessSetupService service = (WirelessSetupService) first;
            PairingState state = service.pairingState;
            if (state != null) {
              Object outcome = second;
              boolean failed = outcome instanceof kotlin.Result.Failure;
              PairingPhase waiting = PairingPhase.WAITING;
              if (!failed) {
                kotlin.Unit unit = (kotlin.Unit) outcome;
                WirelessSetup setup = WirelessSetup.INSTANCE;
                WirelessSetup.log("paired", null);
                service.getSharedPreferences("wireless_setup", 0).edit().putBoolean("paired", true).apply();
                service.errorText = null;
                state.hostMode = true;
                // With a connect port already found, connection starts at once and lastPort is set
                // so a later announcement of that port is not connected twice; otherwise the state
                // waits for the port.
                Integer connectPort = state.connectPort;
                ConnectStep connect;
                if (connectPort != null) {
                  int port = connectPort;
                  state.lastPort = connectPort;
                  state.phase = PairingPhase.CONNECTING;
                  state.error = PairingStatus.NONE;
                  connect = new ConnectStep(port);
                } else {
                  state.phase = waiting;
                  state.error = PairingStatus.WAITING_FOR_CONNECT_PORT;
                  connect = null;
                }
                // A null step is passed when no connect port is known yet.
                service.runStep(connect);
              }
              Throwable error = ResultHelper.exceptionOrNull(outcome);
              if (error != null) {
                WirelessSetup setup = WirelessSetup.INSTANCE;
                WirelessSetup.log("pairing failed", error);
                boolean wrongCode = error instanceof PairingRejectedException;
                service.errorText = !wrongCode ? service.describe(error) : noError;
                state.phase = waiting;
                state.error = wrongCode ? PairingStatus.WRONG_CODE : PairingStatus.PAIRING_FAILED;
              }
              // Published on both success and failure.
              service.publishState();
            }
            return;
          }
        case 23:
          {
            WirelessSetupService service = (WirelessSetupService) first;
            // Cleared first so a new resolution may start even if this one is ignored.
            service.resolving = false;
            PairingState state = service.pairingState;
            if (state != null) {
              NsdServiceInfo info = (NsdServiceInfo) second;
              String serviceType = info.getServiceType();
              Intrinsics.checkNotNullExpressionValue(serviceType, "getServiceType(...)");
              // trim '.' from both ends of the service type
              char[] trimChars = {'.'};
              int end = serviceType.length() - 1;
              int start = 0;
              int startFound = 0;
              while (start <= end) {
                char ch = serviceType.charAt(startFound == 0 ? start : end);
                int match = 0;
                while (true) {
                  if (match >= 1) {
                    // -1 means the character is not one of trimChars, which stops trimming on the
                    // current side.
                    match = -1;
                    break;
                  }
                  if (ch == trimChars[match]) {
                    break;
                  }
                  match++;
                }
                int trimmed;
                if (match >= 0) {
                  trimmed = 1;
                } else {
                  trimmed = 0;
                }
                if (startFound == 0) {
                  if (trimmed == 0) {
                    startFound = 1;
                    continue;
                  }
                  start++;
                  continue;
                }
                if (trimmed == 0) {
                  break;
                }
                end--;
              }
              String type = serviceType.subSequence(start, end + 1).toString();
              Iterator iterator = CollectionsKt.listOf(new String[]{"_adb-tls-pairing._tcp", "_adb-tls-connect._tcp"})
                  .iterator();
              Object candidate;
              do {
                if (!iterator.hasNext()) {
                  candidate = null;
                  break;
                }
                candidate = iterator.next();
              } while (!StringsKt.contains(type, (String) candidate, false));
              String serviceKey = (String) candidate;
              handled: {
                if (serviceKey != null) {
                  InetAddress host = info.getHost();
                  String hostAddress;
                  if (host != null) {
                    hostAddress = host.getHostAddress();
                  } else {
                    hostAddress = null;
                  }
                  Intrinsics.checkNotNullExpressionValue(info.getServiceName(), "getServiceName(...)");
                  info.getPort();
                  Set known = (Set) service.discoveredNames.get(serviceKey);
                  // Counts the other entries already discovered under this key; a key with no set
                  // counts as 0 others, while an empty set gives -1, which is nonzero and so
                  // treated as another device below.
                  int others = (known != null ? known.size() : 1) - 1;
                  WirelessSetup setup = WirelessSetup.INSTANCE;
                  Object ownResult;
                  try {
                    Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                    Intrinsics.checkNotNullExpressionValue(networkInterfaces, "getNetworkInterfaces(...)");
                    Iterable interfaces = Collections.list(networkInterfaces);
                    Intrinsics.checkNotNullExpressionValue(interfaces, "list(...)");
                    ArrayList addresses = new ArrayList<>();
                    for (NetworkInterface networkInterface : (Iterable<NetworkInterface>) interfaces) {
                      Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                      Intrinsics.checkNotNullExpressionValue(inetAddresses, "getInetAddresses(...)");
                      ArrayList interfaceAddresses = Collections.list(inetAddresses);
                      Intrinsics.checkNotNullExpressionValue(interfaceAddresses, "list(...)");
                      addresses.addAll(interfaceAddresses);
                    }
                    ArrayList hostAddresses = new ArrayList<>();
                    for (InetAddress address : (ArrayList<InetAddress>) addresses) {
                      String text = address.getHostAddress();
                      if (text != null) {
                        hostAddresses.add(text);
                      }
                    }
                    ownResult = CollectionsKt.toSet(hostAddresses);
                  } catch (Throwable thrown) {
                    ownResult = kotlin.ResultKt.createFailure(thrown);
                  }
                  Set empty = EmptySet.INSTANCE;
                  // If the interfaces cannot be listed, the own set is empty, and every host other
                  // than loopback is then ignored as another device.
                  Set ownAddresses = (Set) (ownResult instanceof kotlin.Result.Failure ? empty : ownResult);
                  // only services advertised by this device are used
                  otherDevice: {
                    if (hostAddress != null) {
                      String hostKey = StringsKt.substringBefore(hostAddress, '%', hostAddress).toLowerCase(Locale.ROOT);
                      Intrinsics.checkNotNullExpressionValue(hostKey, "toLowerCase(...)");
                      // Loopback hosts always count as this device; any other host must equal one
                      // of this device's addresses once both are lowercased. A host with no
                      // address is accepted only when no other entry shares the key.
                      if (!hostKey.equals("127.0.0.1") && !hostKey.equals("::1")) {
                        if (ownAddresses.isEmpty()) {
                          break otherDevice;
                        }
                        Iterator ownIterator = ownAddresses.iterator();
                        String ownKey;
                        do {
                          if (!ownIterator.hasNext()) {
                            break otherDevice;
                          }
                          String ownAddress = (String) ownIterator.next();
                          ownKey = StringsKt.substringBefore(ownAddress, '%', ownAddress)
                              .toLowerCase(Locale.ROOT);
                          Intrinsics.checkNotNullExpressionValue(ownKey, "toLowerCase(...)");
                        } while (!ownKey.equals(hostKey));
                      }
                    } else if (others != 0) {
                      break otherDevice;
                    }
                    // Ports are stored by key and service name even when no step is started, so a
                    // later phase change can use them.
                    service.servicePorts.put(serviceKey + "/" + info.getServiceName(), info.getPort());
                    WirelessSetup setup2 = WirelessSetup.INSTANCE;
                    WirelessSetup.log("found " + serviceKey + " port " + info.getPort(), null);
                    boolean pairing = serviceKey.equals("_adb-tls-pairing._tcp");
                    PairingStatus none = PairingStatus.NONE;
                    PairingPhase pairingPhase = PairingPhase.PAIRING;
                    PairingPhase connectingPhase = PairingPhase.CONNECTING;
                    if (pairing) {
                      int port = info.getPort();
                      if (!state.isFinished()) {
                        // The pairing port is recorded before the phase check so it is kept even
                        // while another step is running.
                        state.pairingPort = port;
                        PairingPhase phase = state.phase;
                        if ((phase == pairingPhase || phase == connectingPhase ? 1 : idle) == 0) {
                          String code = state.pairingCode;
                          if (code != null) {
                            // The code is used at most once: it is cleared whether it is still
                            // fresh or too old.
                            state.pairingCode = null;
                            // A code older than 30000 ms asks for a new one; for example, a code
                            // entered at 10000 and read at 45000 is 35000 ms old and rejected.
                            if (((Number) state.clock.invoke()).longValue() - state.timestamp <= 30000L) {
                              state.phase = pairingPhase;
                              state.error = none;
                              step = new PairStep(code, port);
                            } else {
                              state.error = PairingStatus.ENTER_CODE;
                            }
                          } else {
                            state.error = PairingStatus.ENTER_CODE;
                          }
                        }
                      }
                    } else {
                      int port = info.getPort();
                      if (!state.isFinished()) {
                        state.connectPort = port;
                        PairingPhase phase = state.phase;
                        // Connecting needs a completed pairing (hostMode); a port equal to
                        // lastPort starts no new connect, so a repeated announcement of the same
                        // port does nothing.
                        if ((phase == pairingPhase || phase == connectingPhase ? 1 : idle) == 0 && state.hostMode) {
                          Integer lastPort = state.lastPort;
                          if (lastPort == null || lastPort.intValue() != port) {
                            state.lastPort = port;
                            state.phase = connectingPhase;
                            state.error = none;
                            step = new ConnectStep(port);
                          }
                        }
                      }
                    }
                    service.runStep(step);
                    service.publishState();
                    break handled;
                  }
                  WirelessSetup setup3 = WirelessSetup.INSTANCE;
                  WirelessSetup.log("ignoring " + info.getServiceName() + " at " + hostAddress
                      + " (another device)", null);
                }
              }
            }
            // Runs on every path, including when state is null or the service is ignored, so the
            // remaining resolutions keep going.
            service.resolveNext();
            return;
          }
        case 24:
          {
            Context context = (Context) second;
            org.fenmetor.app.PhoneStateHandler sms = org.fenmetor.app.PhoneStateHandler.INSTANCE;
            try {
              sms.sendPrayerSms(context);
            } catch (Throwable thrown) {
              // A failure to send is dropped so the broadcast is still finished below.
              kotlin.ResultKt.createFailure(thrown);
            }
            BroadcastReceiver.PendingResult pending = (BroadcastReceiver.PendingResult) first;
            // The pending result may be null; when present it must be finished once, even after a
            // send failure.
            if (pending != null) {
              pending.finish();
            }
            return;
          }
      }
    } catch (Throwable thrown) {
      // Every failure from the cases, including checked ones such as an interrupted worker.join,
      // reaches the caller as the same object, not wrapped.
      throw rethrow(thrown);
    }
  }

  // Rethrows checked exceptions without declaring them.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to the type parameter is erased at run time, so any Throwable, checked or not,
    // leaves unchanged; the caller's inferred T is RuntimeException, so no throws clause is
    // needed.
    throw (T) thrown;
  }
}
