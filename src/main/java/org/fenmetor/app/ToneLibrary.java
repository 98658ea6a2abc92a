/*
 * Manages the app's bundled ring and notification tones. It looks tones up by key in a fixed
 * table, installs a tone into the shared MediaStore audio collection, and reads back which tone
 * was saved for a kind. getSavedToneUri checks the saved URI against the current system default,
 * so a default changed elsewhere reads as no saved tone. installTone reuses a matching MediaStore
 * row, or inserts a pending row, copies the raw resource into it and then publishes it. One shared
 * MediaPlayer is stopped and released by stopPlayer under the object's lock.
 */
package org.fenmetor.app;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import app.pinlock.StringFormat;

public final class ToneLibrary {
    public static final ToneLibrary INSTANCE = new ToneLibrary();
    public static MediaPlayer player;
    /**
     * Six entries: ring_1 to ring_3 of kind ring and notification_1 to notification_3 of kind
     * notification, each numbered 1 to 3 within its kind.
     */
    public static final List TONES = CollectionsKt.listOf(new ToneEntry[]{new ToneEntry(1, R.raw.ring_1, "ring_1", "ring"), new ToneEntry(2, R.raw.ring_2, "ring_2", "ring"), new ToneEntry(3, R.raw.ring_3, "ring_3", "ring"), new ToneEntry(1, R.raw.notification_1, "notification_1", "notification"), new ToneEntry(2, R.raw.notification_2, "notification_2", "notification"), new ToneEntry(3, R.raw.notification_3, "notification_3", "notification")});

    /** The saved tone of this kind, or "" when none is saved or it is no longer the system default. */
    public static String getSavedToneUri(UiActivity uiActivity, String kind) {
        Object result;
        try {
            SharedPreferences prefs = uiActivity.getSharedPreferences("worship", 0);
            // For kind "ring" the keys are "tone_ring" and "tone_ring_uri".
            String tone = prefs.getString("tone_" + kind, null);
            if (tone != null) {
                String savedUri = prefs.getString("tone_" + kind + "_uri", null);
                if (savedUri != null) {
                    // Any kind other than "ring" is checked against the notification default.
                    Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(uiActivity, kind.equals("ring") ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION);
                    // If the saved URI differs from the current default, or there is no default at
                    // all, the saved tone is discarded and "" is returned.
                    if (!Intrinsics.areEqual(defaultUri != null ? defaultUri.toString() : null, savedUri)) {
                        tone = "";
                    }
                } else {
                    tone = "";
                }
            } else {
                tone = "";
            }
            result = tone;
        } catch (Throwable e) {
            result = kotlin.ResultKt.createFailure(e);
        }
        // Any exception while reading preferences or the default also yields "".
        return (String) (result instanceof kotlin.Result.Failure ? "" : result);
    }

    /**
     * Returns the first entry whose key equals the given key; an unknown key, including null, throws
     * CommandException with "bad_args".
     */
    public static ToneEntry findTone(String key) throws ReplyException {
        Object found;
        Iterator it = TONES.iterator();
        while (true) {
            if (!it.hasNext()) {
                found = null;
                break;
            }
            found = it.next();
            // A null key never matches, since equals is called on the entry's key.
            if (((ToneEntry) found).key.equals(key)) {
                break;
            }
        }
        ToneEntry toneEntry = (ToneEntry) found;
        if (toneEntry != null) {
            return toneEntry;
        }
        // The message is "tone " followed by the key that was asked for.
        throw new ReplyException("bad_args", StringFormat.join("tone ", key));
    }

    /** Returns the MediaStore entry of the tone, copying it there first when it is missing. */
    public static Uri installTone(UiActivity uiActivity, ToneEntry toneEntry) throws IOException {
        ContentResolver contentResolver = uiActivity.getContentResolver();
        // Queries and inserts both target the primary external volume.
        Uri contentUri = MediaStore.Audio.Media.getContentUri("external_primary");
        String kind = toneEntry.kind;
        String directory = kind.equals("ring") ? Environment.DIRECTORY_RINGTONES : Environment.DIRECTORY_NOTIFICATIONS;
        String relativePath = StringFormat.concat(directory, "/");
        // Matches on display name and relative path together; for a ring tone the path is
        // "Ringtones/".
        Cursor cursor = contentResolver.query(contentUri, new String[]{"_id"}, "_display_name=? AND relative_path=?", new String[]{toneEntry.fileName(), relativePath}, null);
        if (cursor != null) {
            Uri existing = null;
            try {
                if (cursor.moveToFirst()) {
                    // Only the first matching row's _id is used.
                    existing = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                }
            } catch (Throwable th) {
                CloseableKt.closeFinally(cursor, th);
                throw th;
            }
            // The cursor is closed before any existing row is returned.
            CloseableKt.closeFinally(cursor, null);
            if (existing != null) {
                return existing;
            }
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("_display_name", toneEntry.fileName());
        String title = toneEntry.fileName();
        if (!title.endsWith(".ogg")) {
            title = null;
        }
        if (title == null) {
            title = toneEntry.fileName();
        } else {
            // A name ending in .ogg loses those four characters, so x.ogg becomes the title x; any
            // other name is used whole.
            title = title.substring(0, title.length() - 4);
        }
        contentValues.put("title", title);
        contentValues.put("mime_type", "audio/ogg");
        contentValues.put("relative_path", relativePath);
        contentValues.put("is_ringtone", Boolean.valueOf(kind.equals("ring")));
        contentValues.put("is_notification", Boolean.valueOf(kind.equals("notification")));
        contentValues.put("is_alarm", Boolean.FALSE);
        contentValues.put("is_music", Boolean.FALSE);
        // The row stays pending, hidden from other apps, until the copy succeeds and the flag is
        // cleared below.
        contentValues.put("is_pending", 1);
        Uri uri = contentResolver.insert(contentUri, contentValues);
        if (uri == null) {
            throw new IllegalStateException("MediaStore refused the tone");
        }
        try {
            OutputStream out = contentResolver.openOutputStream(uri);
            // A null stream throws here and is caught below, so the row is deleted.
            Intrinsics.checkNotNull(out);
            try {
                InputStream in = uiActivity.getResources().openRawResource(toneEntry.rawRes);
                try {
                    Intrinsics.checkNotNull(in);
                    ByteStreamsKt.copyTo(in, out, 8192);
                } catch (Throwable th) {
                    CloseableKt.closeFinally(in, th);
                    throw th;
                }
                CloseableKt.closeFinally(in, null);
            } catch (Throwable th) {
                CloseableKt.closeFinally(out, th);
                throw th;
            }
            CloseableKt.closeFinally(out, null);
            ContentValues published = new ContentValues();
            published.put("is_pending", 0);
            // Clearing is_pending publishes the row only after the bytes are fully written.
            contentResolver.update(uri, published, null, null);
            return uri;
        } catch (Exception e) {
            // Drop the half-written entry.
            try {
                // A failed delete is swallowed, so the original exception is the one rethrown.
                contentResolver.delete(uri, null, null);
            } catch (Throwable th) {
                kotlin.ResultKt.createFailure(th);
            }
            throw e;
        }
    }

    /**
     * Synchronized on INSTANCE, so two calls cannot release the same player.
     */
    public final synchronized void stopPlayer() {
        MediaPlayer mediaPlayer = player;
        if (mediaPlayer != null) {
            try {
                // stop can throw in some player states; it is swallowed so release still runs.
                mediaPlayer.stop();
            } catch (Throwable th) {
                kotlin.ResultKt.createFailure(th);
            }
            mediaPlayer.release();
        }
        // Cleared even when no player was set, so later code always sees null after a stop.
        player = null;
    }
}
