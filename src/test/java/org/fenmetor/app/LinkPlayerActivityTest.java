/*
 * Opens LinkPlayerActivity on a plain text file and checks that it gives up. The activity finishes
 * and shows the playback-failed toast.
 */
package org.fenmetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinkPlayerActivityTest {
    @Test
    public void aFileItCannotPlayClosesItWithTheToast() throws Exception {
        File text = File.createTempFile("notes", ".txt");
        text.deleteOnExit();
        // Writes plain text, so the file holds no media for the player to open.
        Files.writeString(text.toPath(), "not a video");
        LinkPlayerActivity a = Robolectric.buildActivity(LinkPlayerActivity.class,
                new Intent().setData(Uri.fromFile(text))).setup().get();
        // await only polls and never asserts, so the next line checks that the activity is
        // finishing.
        LinkActivityTest.await(a::isFinishing);
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.preview_playback_failed), ShadowToast.getTextOfLatestToast());
    }
}
