/*
 * Starts FilterService with capture consent and DUMP granted, feeds dump text through
 * CaptureHost's static fields, and checks VolumeMuter's effects map, which is keyed by session id.
 * Both tests share start(). It installs CaptureHost and grants DUMP before the service is built,
 * so both are in place when the first start command runs.
 */
package org.fenmetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import host.CaptureHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Muting the originals: with DUMP granted, another app's media session in the audio dumps gets the effect. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureHost.Playback.class)
public class VolumeMuterTest {
    /**
     * Creates the service and sends one start command with flags 0 and startId 1. The intent
     * carries CaptureHost's ALLOWED result under "code" and its consent data under "data".
     */
    private static ServiceController<FilterService> start() {
        CaptureHost.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.DUMP");
        return Robolectric.buildService(FilterService.class, new Intent()
                .putExtra("code", CaptureHost.ALLOWED).putExtra("data", CaptureHost.consent())).create().startCommand(0, 1);
    }

    @Test
    public void mutesAnotherAppsSessionWhileItIsListed() throws Exception {
        ServiceController<FilterService> service = start();
        VolumeMuter muter = service.get().muter;
        // One playback line in the audio dump's format; the session number 313 at its end is the
        // key the test then waits for in effects.
        CaptureHost.audioDump = "  AudioPlaybackConfiguration piid:7 deviceIds:[2] type:android.media.MediaPlayer"
                + " u/pid:1013/4242 state:started attr:AudioAttributes: usage=USAGE_MEDIA"
                + " content=CONTENT_TYPE_MUSIC flags=0x800 tags= bundle=null session:313\n";
        CaptureHost.await(() -> muter.effects.containsKey(313));
        assertEquals(AccessState.OK, FilterService.permission);
        // Released once the session has been gone for six sweeps.
        CaptureHost.audioDump = "";
        // With the dump emptied, the whole map must drain, not only lose 313.
        CaptureHost.await(() -> muter.effects.isEmpty());
        service.destroy();
    }

    @Test
    public void mutesASessionThatOnlyTheAudioPolicyDumpLists() throws Exception {
        ServiceController<FilterService> service = start();
        VolumeMuter muter = service.get().muter;
        // Two lines in the audio-policy dump's layout naming session 41, so the muter can find the
        // session through this source.
        CaptureHost.policyDump = "    Session ID: 41; uid 10123; State: Active\n"
                + "    Attributes: { Content type: AUDIO_CONTENT_TYPE_MUSIC Usage: AUDIO_USAGE_MEDIA Source: AUDIO_SOURCE_DEFAULT Flags: 0x0 Tags:  }\n";
        CaptureHost.await(() -> muter.effects.containsKey(41));
        // The muter records which dump it found the session in, and must have met no error along
        // the way.
        assertEquals("audio_policy", muter.source);
        assertNull(muter.lastError);
        service.destroy();
    }
}
