/*
 * Stand-in for the system side of the audio filter, which Robolectric does not provide: the media
 * projection that the capture-consent dialog hands over (and that the system may end), the audio
 * service's playback-capture policy and its dump (what `dumpsys audio` prints), the audio policy
 * service's dump (what `dumpsys media.audio_policy` prints), other apps' playback changes told to the
 * app's playback callbacks, and the audio other apps play, fed to the capture (the screen's frames are
 * ScreenCapture's). The AudioTrack shadow
 * keeps what the filter writes, for checking.
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.IAudioService;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ServiceManager;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

public final class CaptureHost {
    static final String AUDIO_POLICY = "media.audio_policy";
    /** What other apps play: one 10 ms stereo hop (960 floats), captured over and over; silence while null. */
    public static volatile float[] feed;
    /** What `dumpsys audio` prints: the muter reads its session list from it. */
    public static volatile String audioDump = "";
    /** What `dumpsys media.audio_policy` prints: its clients ("Session ID: S; uid U; State: Active"). */
    public static volatile String policyDump = "";
    /** The last hop the filter wrote to its AudioTrack (with {@link Playback} as shadow). */
    public static volatile float[] played;
    static final List<IMediaProjectionCallback> projections = new CopyOnWriteArrayList<>();

    /** Puts the stand-ins in place: the audio and audio policy services and the capture's audio source. */
    public static void install() {
        feed = null;
        audioDump = "";
        policyDump = "";
        played = null;
        projections.clear();
        ScreenCapture.install();
        Map<String, Object> services = ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
        IBinder current = ServiceManager.getService(Context.AUDIO_SERVICE);
        if (!(current instanceof AudioService)) {
            IAudioService system = IAudioService.Stub.asInterface(current);
            AudioService binder = new AudioService(() -> audioDump);
            binder.attachInterface((IAudioService) Proxy.newProxyInstance(CaptureHost.class.getClassLoader(),
                    new Class<?>[] {IAudioService.class}, (proxy, method, args) -> {
                        if (method.getName().equals("registerAudioPolicy")) return "capture";
                        if (method.getName().startsWith("unregisterAudioPolicy")) return null;
                        if (method.getName().equals("asBinder")) return binder;
                        try {
                            return method.invoke(system, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }), IAudioService.Stub.DESCRIPTOR);
            ReflectionHelpers.setField(services.get(Context.AUDIO_SERVICE), "cachedBinder", binder);
        }
        // The audio policy service is native on a phone (no Java interface); only its dump is served.
        AudioService policy = new AudioService(() -> policyDump);
        if (!services.containsKey(AUDIO_POLICY)) ShadowServiceManager.addBinderService(AUDIO_POLICY, IInterface.class, policy);
        ReflectionHelpers.setField(services.get(AUDIO_POLICY), "cachedBinder", policy);
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", null);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                float[] hop = feed;
                for (int i = 0; i < size; i++) data[offset + i] = hop == null ? 0f : hop[(offset + i) % hop.length];
                // Capture runs in real time: a blocking read of one hop takes about 10 ms.
                if (blocking) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                return size;
            }
        });
    }

    /**
     * Other apps' playback changes to these usages (AudioAttributes.USAGE_*; none = all stopped): the
     * audio manager of ctx tells its registered playback callbacks, as the audio service does. Returns
     * the callbacks told.
     */
    public static List<String> playback(Context ctx, int... usages) {
        List<AudioAttributes> playing = new ArrayList<>();
        for (int usage : usages) playing.add(new AudioAttributes.Builder().setUsage(usage).build());
        ShadowAudioManager audio = Shadows.shadowOf(ctx.getSystemService(AudioManager.class));
        Collection<AudioManager.AudioPlaybackCallback> told = ReflectionHelpers.getField(audio, "audioPlaybackCallbacks");
        List<String> names = new ArrayList<>();
        for (AudioManager.AudioPlaybackCallback callback : told) names.add(callback.getClass().getName());
        audio.setActivePlaybackConfigurationsFor(playing, true);
        return names;
    }

    /** The result of the capture-consent dialog when the user allows it. */
    public static Intent consent() {
        Binder token = new Binder();
        token.attachInterface((IMediaProjection) Proxy.newProxyInstance(CaptureHost.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "start":
                        case "registerCallback":
                            projections.add((IMediaProjectionCallback) args[0]);
                            return null;
                        case "stop":
                            systemStop();
                            return null;
                        case "asBinder":
                            return token;
                        case "applyVirtualDisplayFlags":
                            return args[0];
                        case "getTaskId":
                            return -1;
                        case "canProjectAudio":
                        case "canProjectVideo":
                        case "isValid":
                            return true;
                        default:
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                }), IMediaProjection.Stub.DESCRIPTOR);
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** The result code that goes with {@link #consent()}. */
    public static final int ALLOWED = Activity.RESULT_OK;

    /** The system ends the projection, as when the user stops the sharing from the status bar. */
    public static void systemStop() throws RemoteException {
        for (IMediaProjectionCallback callback : projections) callback.onStop();
        projections.clear();
        ScreenCapture.end();
    }

    /** Waits up to 10 s for done, running the main thread's queue meanwhile. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** An audio service's binder (audio, media.audio_policy): the dump is written at once, as a remote service would. */
    static final class AudioService extends Binder implements IInterface {
        private final Supplier<String> dump;

        AudioService(Supplier<String> dump) {
            this.dump = dump;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void dumpAsync(FileDescriptor fd, String[] args) {
            try {
                FileOutputStream out = new FileOutputStream(fd);
                out.write(dump.get().getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The AudioTrack shadow that keeps the last float hop written. */
    @Implements(AudioTrack.class)
    public static class Playback extends ShadowAudioTrack {
        @Implementation
        protected int native_write_float(float[] data, int offset, int size, int format, boolean blocking) {
            played = Arrays.copyOfRange(data, offset, offset + size);
            return size;
        }
    }
}
