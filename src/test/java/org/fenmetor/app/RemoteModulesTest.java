package org.fenmetor.app;

import static org.junit.Assert.*;

import android.app.Application;

import host.PhoneDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bundled tones through the settings source: installed into the media store once, then listed as saved. */
@RunWith(RobolectricTestRunner.class)
public class RemoteModulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void toneInstallsOnceAndIsFoundAgain() throws Exception {
        PhoneDevice.Media media = PhoneDevice.setUp(app);
        Channel channel = new Channel();
        List<List<?>> answers = new ArrayList<>();
        for (String key : new String[]{"ring_2", "ring_2", "ring_7", null}) {
            answers.add(channel.call(key == null ? "settings.tones" : "settings.installTone", "key", key));
        }
        Object uri = ((Map<?, ?>) answers.get(0).get(0)).get("uri");
        assertEquals(uri, ((Map<?, ?>) answers.get(1).get(0)).get("uri"));
        assertEquals(1, media.rows.size());
        assertEquals("Ringtones/", media.rows.get(0).getAsString("relative_path"));
        assertEquals(0, (int) media.rows.get(0).getAsInteger("is_pending"));
        assertArrayEquals(app.getResources().openRawResource(R.raw.ring_2).readAllBytes(), media.files.get(0).toByteArray());
        assertEquals("bad_args", answers.get(2).get(0));
        // Made the default ring tone (the app may write system settings here), it is listed as saved.
        assertEquals("ring_2", ((Map<?, ?>) ((Map<?, ?>) answers.get(3).get(0)).get("saved")).get("ring"));
    }
}
