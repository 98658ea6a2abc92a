package app.task;

import C0.A_2;
import C0.Q_2;
import C0.a0_2;
import C0.j0_2;
import C0.l0_2;
import C0.l_2;
import C0.m_2;
import C0.q0_2;
import C0.r0_2;
import C0.x_2;
import C0.y_2;
import C0.z_2;

import adb.pairing.ConnectStep;
import adb.pairing.NotPairedException;
import adb.pairing.PairStep;
import adb.pairing.PairingPhase;
import adb.pairing.PairingRejectedException;
import adb.pairing.PairingState;
import adb.pairing.PairingStatus;
import adb.pairing.SetupStep;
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

import androidx.profileinstaller.ProfileInstallerInitializer;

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

import kotlin.jvm.functions.Function0;

import org.fenmetor.app.AccessState;
import org.fenmetor.app.CaptureSession;
import org.fenmetor.app.FilterService;
import org.fenmetor.app.FixController;
import org.fenmetor.app.FixReceiver;
import org.fenmetor.app.HelperGrantPoller;
import org.fenmetor.app.ServiceState;
import org.fenmetor.app.SetupFlags;
import org.fenmetor.app.VolumeMuter;
import org.fenmetor.app.WirelessSetup;
import org.fenmetor.app.WirelessSetupService;
import org.fenmetor.app.WorshipSms;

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
  public TaskRunnable(FixReceiver receiver, Context context, String note) {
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
      SetupStep step = null;
      // Always 0, so the phase checks in case 23 pass only when the phase is neither PAIRING nor
      // CONNECTING.
      int idle = 0;
      boolean positionChanged = true;
      switch (tag) {
        case 0:
          {
            m_2 remote = (m_2) first;
            remote.getClass();
            j0_2 request = (j0_2) second;
            Q_2 task = new Q_2(remote, request);
            ((z.m_2) remote.h).e(-1, task);
            return;
          }
        case 1:
          {
            q0_2 task = (q0_2) first;
            task.getClass();
            W0.k0_2 items = ((W0.L_2) second).i();
            A1.f_2 channel = task.d;
            String firstText = (String) channel.i;
            String secondText = (String) channel.j;
            l0_2 transformer = (l0_2) task.e.g;
            ((W0.L_2) transformer.o.b).e(items);
            z.o_2 owner = transformer.o;
            if (firstText != null) {
              owner.getClass();
            }
            if (secondText != null) {
              owner.getClass();
            }
            transformer.p = null;
            int t = transformer.t;
            if (t != 1) {
              if (t == 2) {
                transformer.q = null;
                transformer.t = 3;
                long xValue = a0_2.x;
                throw null;
              }
              if (t == 3) {
                transformer.t = 4;
                throw null;
              }
              if (t != 5) {
                if (t == 6) {
                  owner.a = 1;
                  l0_2.a(transformer);
                } else {
                  l0_2.a(transformer);
                }
                return;
              }
              transformer.t = 6;
              l_2 plan = transformer.r;
              z.i_2.j(plan);
              z_2 entry = (z_2) ((A_2) plan.a.get(0)).a.get(0);
              z.i_2.j(null);
              w.w_2 e = entry.a.e;
              throw null;
            }
            transformer.t = 2;
            l_2 plan = transformer.r;
            plan.getClass();
            l_2 next = plan.b();
            ArrayList list = new ArrayList<>();
            int index = 0;
            while (true) {
              W0.N_2 groups = plan.a;
              if (index >= groups.size()) {
                break;
              }
              W0.k0_2 group = ((A_2) groups.get(index)).a;
              ArrayList groupList = new ArrayList<>();
              for (int j = 0; j < group.size(); j++) {
                z_2 entry = (z_2) group.get(j);
                y_2 builder = entry.a();
                if (j == 0) {
                  w.C_2 source = entry.a;
                  w.u_2 uBuilder = source.e.a();
                  w.v_2 timeBase = source.e;
                  long offset = z.w_2.R(0L) + timeBase.a;
                  uBuilder.getClass();
                  uBuilder.c(z.w_2.G(offset));
                  w.v_2 v = uBuilder.a();
                  w.t_2 tBuilder = source.a();
                  tBuilder.b(v);
                  builder.b(tBuilder.a());
                }
                builder.b = true;
                groupList.add(builder.a());
              }
              x_2 x = new x_2();
              W0.I_2 holder = new W0.L_2(4);
              holder.e(groupList);
              x.g = holder;
              list.add(x.p());
              index++;
            }
            next.d(list);
            next.a();
            transformer.q.getClass();
            a0_2 pending = transformer.q;
            z.i_2.m(pending.r == 1);
            pending.r = 2;
            throw null;
          }
        case 2:
          {
            D.E_2 sink = (D.E_2) first;
            sink.getClass();
            w.f0_2 f0 = w.f0_2.a((z.h_2) second);
            sink.k.a(f0);
            return;
          }
        case 3:
          ((D.e0_2) ((r0_2) first).i).d.a((w.f0_2) second);
          return;
        case 4:
          {
            D.h_2 task = (D.h_2) second;
            D.p0_2 handler = (D.p0_2) first;
            handler.getClass();
            // Any Exception from the task goes to the handler instead of propagating out of run.
            try {
              task.run();
            } catch (Exception exception) {
              handler.b(exception);
            }
            return;
          }
        case 5:
          D0.E_2.a((D0.E_2) first, (Bitmap) second);
          return;
        case 6:
          {
            E.B_2 player = (E.B_2) first;
            E.E_2 info = (E.E_2) second;
            // H counts pending operations; the update below applies only when this one brings the
            // count to 0.
            int remaining = player.H -= info.b;
            if (info.e) {
              player.I = info.c;
              player.J = true;
            }
            // Several updates can arrive before the count reaches 0; the discontinuity flag and
            // reason stored above carry over until then.
            if (remaining == 0) {
              w.X_2 timeline = ((E.Z) info.f).a;
              if (!player.g0.a.p() && timeline.p()) {
                player.h0 = -1;
                player.i0 = 0L;
              }
              if (!timeline.p()) {
                List periods = Arrays.asList(((E.e0_2) timeline).h);
                // The timeline must have exactly one period per entry in player.o.
                z.i_2.m(periods.size() == player.o.size());
                for (int i = 0; i < periods.size(); i++) {
                  ((E.A_2) player.o.get(i)).b = (w.X_2) periods.get(i);
                }
              }
              long positionMs;
              if (player.J) {
                if (((E.Z) info.f).b.equals(player.g0.b)
                    && ((E.Z) info.f).d == player.g0.s) {
                  // Same period and same position as the current state means no position change is
                  // reported.
                  positionChanged = false;
                }
                if (positionChanged) {
                  if (!timeline.p() && !((E.Z) info.f).b.b()) {
                    E.Z time = (E.Z) info.f;
                    L.z_2 period = time.b;
                    long periodPosition = time.d;
                    Object uid = period.a;
                    w.V n = player.n;
                    timeline.g(uid, n);
                    positionMs = periodPosition + n.e;
                  } else {
                    positionMs = ((E.Z) info.f).d;
                  }
                } else {
                  // -9223372036854775807 is Long.MIN_VALUE + 1, used here as the value for no
                  // position.
                  positionMs = -9223372036854775807L;
                }
              } else {
                positionMs = -9223372036854775807L;
                positionChanged = false;
              }
              // Reset so the next batch reports a discontinuity only if it sets one itself.
              player.J = false;
              player.T((E.Z) info.f, 1, positionChanged, player.I, positionMs, -1, false);
            }
            return;
          }
        case 7:
          {
            E.c0_2 message = (E.c0_2) second;
            ((E.H_2) first).getClass();
            try {
              if (false) {
                throw (E.n_2) null;
              }
              synchronized (message) {}
              try {
                // The message is marked done in the finally block even when delivery throws.
                message.a.d(message.d, message.e);
              } finally {
                message.b(true);
              }
              return;
            } catch (E.n_2 error) {
              z.i_2.C("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.",
                  error);
              throw new RuntimeException(error);
            }
          }
        case 8:
          {
            ((ProfileInstallerInitializer) first).getClass();
            Handler handler = E0.k_2.a(Looper.getMainLooper());
            // Math.max(1000, 1) is 1000, so the delay falls between 5000 and 5999 ms.
            int nextInt = new Random().nextInt(Math.max(1000, 1));
            Context context = (Context) second;
            handler.postDelayed(new E0.h_2(context, 0), nextInt + 5000);
            return;
          }
        case 9:
          {
            G.g_2 task = (G.g_2) first;
            E.h_2 counters = (E.h_2) second;
            task.getClass();
            synchronized (counters) {}
            E.y_2 holder = task.b;
            int sdkInt = z.w_2.a_3;
            F.d_2 recorder = holder.a.r;
            recorder.K(recorder.G((L.z_2) recorder.d.k), 1013, new D.a_2(23));
            return;
          }
        case 10:
          {
            G.h_2 event = (G.h_2) second;
            G.g_2 owner = ((G.z_2) ((x_2) first).g).I0;
            Handler handler = owner.a;
            if (handler != null) {
              handler.post(new G.e_2(owner, event, 2));
            }
            return;
          }
        case 11:
          ((z.d_2) first).accept(second);
          return;
        case 12:
          ((L.P_2) first).B((S.D_2) second);
          return;
        case 13:
          {
            G.g_2 owner = (G.g_2) first;
            owner.getClass();
            int sdkInt = z.w_2.a_3;
            E.B_2 player = owner.b.a;
            w.l0_2 deviceInfo = player.e0 = (w.l0_2) second;
            E.x_2 listener = new E.x_2(deviceInfo);
            player.l.e(25, listener);
            return;
          }
        case 14:
          {
            G.g_2 owner = (G.g_2) first;
            E.h_2 counters = (E.h_2) second;
            owner.getClass();
            synchronized (counters) {}
            E.y_2 holder = owner.b;
            int sdkInt = z.w_2.a_3;
            F.d_2 recorder = holder.a.r;
            F.a_2 eventTime = recorder.G((L.z_2) recorder.d.k);
            recorder.K(eventTime, 1020, new Q_2(eventTime, counters, 12));
            return;
          }
        case 15:
          {
            R.k_2 holder = (R.k_2) first;
            SurfaceTexture oldTexture = holder.g;
            Surface oldSurface = holder.h;
            SurfaceTexture texture = (SurfaceTexture) second;
            Surface surface = new Surface(texture);
            holder.g = texture;
            holder.h = surface;
            // Listeners are moved to the new surface before the old texture and surface are
            // released, so none keeps using a released surface.
            for (E.y_2 listener : (CopyOnWriteArrayList<E.y_2>) holder.a) {
              listener.a.Q(surface);
            }
            // Either old value may be null on the first texture.
            if (oldTexture != null) {
              oldTexture.release();
            }
            if (oldSurface != null) {
              oldSurface.release();
            }
            return;
          }
        case 16:
          {
            Y1.g_2 holder = (Y1.g_2) first;
            for (ServiceConnection listener : (HashSet<ServiceConnection>) holder.b) {
              listener.onServiceConnected(holder.c, (IBinder) second);
            }
            return;
          }
        case 17:
          {
            ServiceState previous = FilterService.state;
            ((FilterService) first).startCapture((MediaProjection) second);
            return;
          }
        case 18:
          {
            FilterService service = (FilterService) first;
            ServiceState reason = (ServiceState) second;
            // A stopping or already silenced service ignores further stop notices.
            if (!service.stopping && !service.silenced) {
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
                            ? ServiceState.STOPPED_BY_SYSTEM
                            : reason)
                        + "): other apps stay muted");
                // Set before the teardown so later runs of this case stop at the guard above.
                service.stopping = true;
                Thread worker = service.worker;
                if (worker != null) {
                  // Waits at most 500 ms for the worker; an interruption propagates out of run.
                  worker.join(500L);
                }
                service.worker = null;
                CaptureSession capture = service.capture;
                if (capture != null) {
                  capture.stop();
                }
                service.capture = null;
                MediaProjection projection = service.projection;
                if (projection != null) {
                  projection.stop();
                }
                service.projection = null;
                FilterService.stats = null;
                service.silenced = true;
                service.capturing = false;
                AppUtils.cachedFlag = null;
                AppUtils.restoreScreenShareProtection(service);
                ServiceState previous = FilterService.state;
                FilterService.state = ServiceState.SILENCED;
                WorshipSms.notifyFilterChanged();
                service.updateNotification();
              } else {
                if (reason != null) {
                  service.stopReason = reason;
                } else {
                  // Marks a stop with no reason given, instead of leaving stopReason unchanged
                  // without notice.
                  service.stoppedWithoutReason = true;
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
              result = android.support.v4.media.session.b_2.r(thrown);
            }
            // The result is either the notification id or a failure wrapper; only an id posts work
            // to the main handler.
            if (!(result instanceof t1.c_2)) {
              int notifyId = ((Number) result).intValue();
              FixController.mainHandler.post(new E.d_2(notifyId, 3, context));
            }
            Throwable failure = t1.d_2.a(result);
            // A failed note is logged only; nothing is rethrown.
            if (failure != null) {
              Log.w("FenmeTor", "fix: note not written: " + failure);
            }
            return;
          }
        case 20:
          // The function runs only while the flag g is false.
          if (!((H1.k_2) first).g) {
            ((Function0) second).invoke();
          }
          return;
        case 21:
          {
            WirelessSetupService service = (WirelessSetupService) first;
            PairingState state = service.state;
            if (state != null) {
              Serializable outcome = (Serializable) second;
              boolean failed = outcome instanceof t1.c_2;
              long startedAt = service.startedAt;
              // A successful outcome is a triple: the grants text, whether grants are missing, and
              // whether to retry.
              if (!failed) {
                t1.f_2 grantResult = (t1.f_2) outcome;
                String grants = (String) grantResult.g;
                boolean missing = (Boolean) grantResult.h;
                boolean retry = (Boolean) grantResult.i;
                WirelessSetup setup = WirelessSetup.INSTANCE;
                WirelessSetup.log("grants:\n" + grants, null);
                long elapsed = SystemClock.elapsedRealtime() - startedAt;
                H1.h_2.e("text", grants);
                service.getSharedPreferences("setup_log", 0).edit().putString("route", "Wireless debugging")
                    .putLong("at", System.currentTimeMillis()).putLong("ms", elapsed)
                    .putString("text", N1.h_2.n0(N1.h_2.o0(grants).toString(), 2000)).apply();
                // All grants present ends setup; missing without retry fails with the grants text
                // as the error.
                if (!missing) {
                  SetupFlags.setPending(service, false);
                  if (!AppUtils.canProjectMedia(service)) {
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
                  service.errorText = N1.h_2.o0(grants).toString();
                  state.phase = PairingPhase.FAILED;
                  state.error = PairingStatus.GRANT_FAILED;
                  service.finish(N1.h_2.o0(grants).toString(), false);
                }
              }
              Throwable error = t1.d_2.a(outcome);
              if (error != null) {
                WirelessSetup setup = WirelessSetup.INSTANCE;
                WirelessSetup.log("connect failed", error);
                long elapsed = SystemClock.elapsedRealtime() - startedAt;
                String text = "connect failed: " + error;
                H1.h_2.e("text", text);
                service.getSharedPreferences("setup_log", 0).edit().putString("route", "Wireless debugging")
                    .putLong("at", System.currentTimeMillis()).putLong("ms", elapsed)
                    .putString("text", N1.h_2.n0(N1.h_2.o0(text).toString(), 2000)).apply();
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
                if (service.finishing) {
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
            PairingState state = service.state;
            if (state != null) {
              Object outcome = second;
              boolean failed = outcome instanceof t1.c_2;
              PairingPhase waiting = PairingPhase.WAITING;
              if (!failed) {
                t1.h_2 unit = (t1.h_2) outcome;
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
              Throwable error = t1.d_2.a(outcome);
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
            PairingState state = service.state;
            if (state != null) {
              NsdServiceInfo info = (NsdServiceInfo) second;
              String serviceType = info.getServiceType();
              H1.h_2.d("getServiceType(...)", serviceType);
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
              Iterator iterator = u1.i_2.b0(new String[]{"_adb-tls-pairing._tcp", "_adb-tls-connect._tcp"})
                  .iterator();
              Object candidate;
              do {
                if (!iterator.hasNext()) {
                  candidate = null;
                  break;
                }
                candidate = iterator.next();
              } while (!N1.h_2.Y(type, (String) candidate, false));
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
                  H1.h_2.d("getServiceName(...)", info.getServiceName());
                  info.getPort();
                  Set known = (Set) service.discovered.get(serviceKey);
                  // Counts the other entries already discovered under this key; a key with no set
                  // counts as 0 others, while an empty set gives -1, which is nonzero and so
                  // treated as another device below.
                  int others = (known != null ? known.size() : 1) - 1;
                  WirelessSetup setup = WirelessSetup.INSTANCE;
                  Object ownResult;
                  try {
                    Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                    H1.h_2.d("getNetworkInterfaces(...)", networkInterfaces);
                    Iterable interfaces = Collections.list(networkInterfaces);
                    H1.h_2.d("list(...)", interfaces);
                    ArrayList addresses = new ArrayList<>();
                    for (NetworkInterface networkInterface : (Iterable<NetworkInterface>) interfaces) {
                      Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                      H1.h_2.d("getInetAddresses(...)", inetAddresses);
                      ArrayList interfaceAddresses = Collections.list(inetAddresses);
                      H1.h_2.d("list(...)", interfaceAddresses);
                      addresses.addAll(interfaceAddresses);
                    }
                    ArrayList hostAddresses = new ArrayList<>();
                    for (InetAddress address : (ArrayList<InetAddress>) addresses) {
                      String text = address.getHostAddress();
                      if (text != null) {
                        hostAddresses.add(text);
                      }
                    }
                    ownResult = u1.h_2.r0(hostAddresses);
                  } catch (Throwable thrown) {
                    ownResult = android.support.v4.media.session.b_2.r(thrown);
                  }
                  u1.r_2 empty = u1.r_2.g;
                  // If the interfaces cannot be listed, the own set is empty, and every host other
                  // than loopback is then ignored as another device.
                  Set ownAddresses = (Set) (ownResult instanceof t1.c_2 ? empty : ownResult);
                  // only services advertised by this device are used
                  otherDevice: {
                    if (hostAddress != null) {
                      String hostKey = N1.h_2.m0(hostAddress, '%').toLowerCase(Locale.ROOT);
                      H1.h_2.d("toLowerCase(...)", hostKey);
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
                          ownKey = N1.h_2.m0((String) ownIterator.next(), '%')
                              .toLowerCase(Locale.ROOT);
                          H1.h_2.d("toLowerCase(...)", ownKey);
                        } while (!ownKey.equals(hostKey));
                      }
                    } else if (others != 0) {
                      break otherDevice;
                    }
                    // Ports are stored by key and service name even when no step is started, so a
                    // later phase change can use them.
                    service.foundPorts.put(serviceKey + "/" + info.getServiceName(), info.getPort());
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
            WorshipSms sms = WorshipSms.INSTANCE;
            try {
              sms.sendPrayerSms(context);
            } catch (Throwable thrown) {
              // A failure to send is dropped so the broadcast is still finished below.
              android.support.v4.media.session.b_2.r(thrown);
            }
            BroadcastReceiver.PendingResult pending = (BroadcastReceiver.PendingResult) first;
            // The pending result may be null; when present it must be finished once, even after a
            // send failure.
            if (pending != null) {
              pending.finish();
            }
            return;
          }
        default:
          {
            int value = ((z.o_2) first).d();
            ((O.f_2) second).a(value);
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
