/*
 * Accepts one handshake through call(): only UID 2000 or 0 may call, and only the "covers" method
 * with a bundle holding a binder has any effect. The binder and its version go into CoverHelper's
 * static fields, a death recipient is linked, and an ActionTask is posted to the main thread. With
 * an application context it may also switch helper mode on and start a restore thread. The CRUD
 * methods do nothing and return null or zero.
 */
package org.fenmetor.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import actions.ActionTask;
import kotlin.concurrent.ThreadsKt;
import death.HelperDeathRecipient;
import tasks.BackgroundTask;
import app.util.AppUtils;

/**
 * The handshake endpoint: the cover helper, running as the shell or root,
 * hands its binder over through this provider's <code>call</code>, which
 * stores it in [CoverHelper].
 */
public final class CoverHelperProvider extends ContentProvider {
    /** The app's package and this provider's authority (AndroidManifest.xml), as the helper reaches them. */
    public static final String PACKAGE = "org.fenmetor.app";
    public static final String AUTHORITY = PACKAGE + ".helper";

    @Override
    public final boolean onCreate() {
        // Returns true with no setup, since all work happens in call().
        return true;
    }

    @Override
    public final Bundle call(String method, String arg, Bundle extras) {
        int uid = Binder.getCallingUid();
        // The UID check runs before extras are read, so a rejected caller leaves CoverHelper
        // untouched.
        if (uid != 2000 && uid != 0) {
            throw new SecurityException("not the shell: " + uid);
        }
        // A wrong method or missing extras returns null and changes no state.
        if (!method.equals("covers") || extras == null) return null;

        IBinder binder = extras.getBinder("binder");
        if (binder == null) return null;
        int version = extras.getInt("version");
        // The fields are set before linking, so they keep the new binder even if linkToDeath
        // throws, for example when the binder has already died.
        CoverHelper.binder = binder;
        CoverHelper.helperVersion = version;

        try {
            binder.linkToDeath(new HelperDeathRecipient(1), 0);
        } catch (Throwable e) {
            // Linking is best effort.
        }

        Log.i("FenmeTor", "cover helper: connected (version " + version + ")");
        // Posted to the main looper, so ActionTask runs on the main thread rather than on the
        // binder thread serving this call.
        new Handler(Looper.getMainLooper()).post(new ActionTask(1));

        Context context = getContext();
        if (context != null) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                // Helper mode is turned on only when the app lacks dump permission and the helper
                // reports itself running.
                if (!AppUtils.hasDumpPermission(applicationContext) && CoverSupport.isHelperRunning()) {
                    CoverSupport.setHelperMode(applicationContext, true);
                }
                if (ScreenShareSetting.shownAtStart == null) {
                    // The restore task is scheduled only while ScreenShareSetting.shownAtStart is still
                    // null.
                    ThreadsKt.thread(true, false, null, "im-ssp-restore", -1, new BackgroundTask(1, applicationContext));
                }
            }
        }
        // An empty but non-null bundle tells the caller the handshake was accepted, unlike the
        // null returns above.
        return new Bundle();
    }

    // Only call() is served.
    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }
}
