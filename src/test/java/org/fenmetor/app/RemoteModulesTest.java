package org.fenmetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import calls.Call;
import handlers.StateEncoder;
import messaging.Messenger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bundled tones through the settings source: listed, installed into the media store once. */
@RunWith(RobolectricTestRunner.class)
public class RemoteModulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The media store as far as installTone uses it: rows found by name and path, the bytes written to each. */
    public static class Media extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();
        final List<ByteArrayOutputStream> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getAsString("_display_name").equals(args[0])
                        && rows.get(i).getAsString("relative_path").equals(args[1])) cursor.addRow(new Object[]{i + 1});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            files.add(new ByteArrayOutputStream());
            Uri row = ContentUris.withAppendedId(uri, rows.size());
            shadowOf(getContext().getContentResolver()).registerOutputStream(row, files.get(rows.size() - 1));
            return row;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Test
    public void toneInstallsOnceAndIsFoundAgain() throws Exception {
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        Messenger messenger = Robolectric.buildActivity(UiActivity.class, new Intent(app, UiActivity.class)).setup().get().getMessenger();
        messenger.sender = (transport.MessageSender) (channel, message, callback) -> { };
        List<List<?>> answers = new ArrayList<>();
        for (String key : new String[]{"ring_2", "ring_2", "ring_7"}) {
            Map<String, Object> args = new HashMap<>();
            args.put("key", key);
            messenger.receive("waaiya/app", StateEncoder.INSTANCE.encodeCall(new Call("settings.installTone", args)),
                    reply -> answers.add((List<?>) StateEncoder.INSTANCE.decode(reply)));
            shadowOf(Looper.getMainLooper()).idle();
        }
        Object uri = ((Map<?, ?>) answers.get(0).get(0)).get("uri");
        assertEquals(uri, ((Map<?, ?>) answers.get(1).get(0)).get("uri"));
        assertEquals(1, media.rows.size());
        assertEquals("Ringtones/", media.rows.get(0).getAsString("relative_path"));
        assertEquals(0, (int) media.rows.get(0).getAsInteger("is_pending"));
        assertArrayEquals(app.getResources().openRawResource(R.raw.ring_2).readAllBytes(), media.files.get(0).toByteArray());
        assertEquals("bad_args", answers.get(2).get(0));
    }
}
