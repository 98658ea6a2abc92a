package org.fenmetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {
    @Test
    public void theFixBroadcastAddsANoteOnlyWithTheToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NetworkChangeReceiver receiver = new NetworkChangeReceiver(0, app);
        receiver.onReceive(app, new Intent("org.fenmetor.app.FIX").putExtra("what", "wrong").putExtra("token", "forged"));
        receiver.onReceive(app, new Intent("org.fenmetor.app.FIX").putExtra("what", "missed").putExtra("token", FixController.token));
        // The note is written on a thread of its own.
        List<String> notes = MistakeLog.readFixNotes(app.getFilesDir());
        for (int i = 0; i < 200 && notes.isEmpty(); i++) {
            Thread.sleep(10);
            notes = MistakeLog.readFixNotes(app.getFilesDir());
        }
        assertEquals(1, notes.size());
        assertTrue(notes.get(0).contains("\tmissed\tnotification\t"));
    }
}
