/*
 * Resolves pasted media links into streams by calling Python modules through Chaquopy. extractUrl
 * pulls the first link out of a text, and ensurePython starts the interpreter and activates the
 * managed yt-dlp once per process. resolveLink calls im_links.resolve and turns its JSON answer
 * into a ResolvedMedia; resolve wraps it with at most one retry after a yt-dlp update that changed
 * the version. All calls into the Python modules that follow activation run under the shared lock,
 * and the HEVC flag is computed lazily once and passed on every resolve. parseFormat, parseFormats
 * and putFormat convert single streams between the resolver's JSON shape and MediaStream.
 */
package org.fenmetor.app;

import android.content.Context;
import android.util.Log;

import com.chaquo.python.PyException;
import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;
import core.ResultHelper;

/** Pasted media links, resolved through yt-dlp. */
public abstract class MediaLinks {

    /** Serializes access to the Python modules. */
    public static final Object lock = new Object();
    /**
     * Set after the first activate attempt, whether it succeeded or failed, so activation is tried
     * once per process and a failure is not retried.
     */
    public static volatile boolean ytDlpActivated = false;
    /** Whether the phone decodes HEVC is worked out once and handed to the resolver. */
    public static final kotlin.Lazy hevcSupported = kotlin.LazyKt.lazy(new DeviceInfoSupplier(1));

    /** The first http(s) URL in a text, trailing punctuation trimmed; null when there is none. */
    public static String extractUrl(CharSequence text) {
        String url = null;
        if (text != null) {
            Pattern pattern = Pattern.compile("https?://\\S+");
            Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
            Matcher matcher = pattern.matcher(text);
            Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
            // find(0) searches from the start of the text, so only the first link counts when
            // several are pasted.
            Matcher match = matcher.find(0) ? matcher : null;
            if (match != null) {
                String found = match.group();
                Intrinsics.checkNotNullExpressionValue(found, "group(...)");
                // Stripping repeats from the end only; a match ending in ")." loses both
                // characters, while the same characters inside the link stay.
                url = StringsKt.trimEnd(found, '.', ',', ')', '"', '\'');
            }
        }
        return url;
    }

    /** Starts Python on first use and activates the managed yt-dlp once. */
    public static synchronized Python ensurePython(Context ctx) {
        // Python.start may run only once per process. Later calls reuse the started instance.
        // The method is synchronized, so two first calls cannot both start it.
        if (!Python.isStarted()) {
            Python.start(new AndroidPlatform(ctx.getApplicationContext()));
        }
        Python py = Python.getInstance();
        // The flag is checked again under the lock, so a thread that waited on the lock does not
        // call activate a second time.
        if (!ytDlpActivated) {
            synchronized (lock) {
                if (!ytDlpActivated) {
                    Object activated;
                    try {
                        // The return value or the caught failure is kept in one Object so the code
                        // below can tell them apart; a failed activate is only logged and never
                        // thrown to the caller.
                        activated = py
                                .getModule("im_update")
                                .callAttr("activate", ctx.getFilesDir().getPath(), "2026.10.26");
                    } catch (Throwable e) {
                        activated = kotlin.ResultKt.createFailure(e);
                    }
                    if (!(activated instanceof kotlin.Result.Failure)) {
                        Log.i("Waaiya", "yt-dlp " + ((PyObject) activated));
                    }
                    Throwable failure = ResultHelper.exceptionOrNull(activated);
                    if (failure != null) {
                        Log.w("Waaiya", "yt-dlp activate", failure);
                    }
                    ytDlpActivated = true;
                }
            }
        }
        return py;
    }

    /**
     * Turns a LinkResolveException into a PlainException carrying the localized text. The retry happens
     * only once, and only when updateYtDlp reports that the active version changed.
     */
    public static ResolvedMedia resolve(Context ctx, String url) throws PlainException, JSONException {
        // Failures reach the caller only as PlainException, whose message is the string resource
        // chosen by resolveLink.
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        try {
            return resolveLink(ctx, url);
        } catch (LinkResolveException e) {
            // These failures may come from an outdated yt-dlp: one self-updating retry.
            if (SetsKt.setOf(new String[]{"failed", "unsupported_site", "no_format"}).contains(e.reason)
                    && updateYtDlp(ctx, true)) {
                try {
                    return resolveLink(ctx, url);
                } catch (LinkResolveException e2) {
                    // A second failure is reported with its own message, not the first one.
                    String retryMessage = ctx.getString(e2.code);
                    Intrinsics.checkNotNullExpressionValue(retryMessage, "getString(...)");
                    throw new PlainException(retryMessage);
                }
            }
            String message = ctx.getString(e.code);
            Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
            throw new PlainException(message);
        }
    }

    public static ResolvedMedia resolveLink(Context ctx, String url) throws LinkResolveException, JSONException {
        // Path of libqjs.so in the app's native library directory, handed to the resolver together
        // with the cache folder.
        String qjsPath = new File(ctx.getApplicationInfo().nativeLibraryDir, "libqjs.so").getPath();
        // The resolver's cache goes in a links subfolder of the app cache; mkdirs does nothing
        // when the folder already exists.
        File cacheDir = new File(ctx.getCacheDir(), "links");
        cacheDir.mkdirs();
        String cachePath = cacheDir.getPath();
        Python py = ensurePython(ctx);
        String result;
        try {
            // Only the Python call runs under the lock; JSON parsing and logging happen after it
            // is released.
            synchronized (lock) {
                PyObject module = py.getModule("im_links");
                Boolean hevcOk = (Boolean) hevcSupported.getValue();
                hevcOk.getClass();
                PyObject answer = module.callAttr("resolve", url, qjsPath, cachePath, hevcOk);
                // Python's None arrives as null: told as a failed resolve.
                if (answer == null) throw new LinkResolveException(null, R.string.waaiya_link_failed);
                result = answer.toString();
            }
            Intrinsics.checkNotNull(result);
            // A non-JSON answer throws JSONException here; it is not one of the exceptions caught
            // below, so it reaches the caller as is.
            JSONObject out = new JSONObject(result);

            // What each stream resolved to.
            Log.i("Waaiya", "link " + out.optString("site") + ": video=" + describeFormat("video", out)
                    + " audio=" + describeFormat("audio", out)
                    + " progressive=" + describeFormat("progressive", out)
                    + (out.optBoolean("video_unavailable") ? " (video unavailable)" : ""));

            String title = out.optString("title");
            Intrinsics.checkNotNullExpressionValue(title, "optString(...)");
            // optDouble gives NaN when duration is missing or not numeric, and NaN becomes a null
            // duration.
            double rawDuration = out.optDouble("duration");
            Double duration = rawDuration;
            if (Double.isNaN(rawDuration)) {
                duration = null;
            }
            boolean live = out.optBoolean("is_live");
            String site = out.optString("site");
            Intrinsics.checkNotNullExpressionValue(site, "optString(...)");
            String thumbnail = out.optString("thumbnail");
            // optString returns an empty string for a missing key, so both an absent and an empty
            // thumbnail become null.
            if (thumbnail.length() == 0) {
                thumbnail = null;
            }
            return new ResolvedMedia(title, duration, live, site, thumbnail,
                    parseFormat("video", out),
                    parseFormat("audio", out),
                    parseFormat("progressive", out),
                    out.optBoolean("video_unavailable"));
        } catch (PyException e) {
            // Python's LinkError arrives as a PyException; its reason code rides along in the message.
            String message = e.getMessage();
            if (message == null) {
                message = "";
            }
            // Takes the first word after "LinkError: ", allowing an opening parenthesis and a
            // quote before it, so both "LinkError: login" and "LinkError: ('login', ...)" give
            // login.
            Pattern pattern = Pattern.compile("^LinkError: \\(?'?(\\w+)");
            Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
            Matcher matcher = pattern.matcher(message);
            Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
            Matcher match = matcher.find(0) ? matcher : null;
            String reason;
            if (match == null) {
                reason = null;
            } else {
                reason = match.group(1);
            }
            int messageId;
            if (reason != null) {
                // An unknown reason gets the generic failure text but keeps its own reason, so
                // resolve retries it only if it is one of the three retry reasons.
                switch (reason) {
                    case "invalid_url":
                        messageId = R.string.waaiya_link_invalid;
                        break;
                    case "login":
                        messageId = R.string.waaiya_link_login;
                        break;
                    case "limited":
                        messageId = R.string.waaiya_link_limited;
                        break;
                    case "no_format":
                        messageId = R.string.waaiya_link_noformat;
                        break;
                    case "unsupported_site":
                        messageId = R.string.waaiya_link_unsupported;
                        break;
                    case "playlist":
                        messageId = R.string.waaiya_link_playlist;
                        break;
                    default:
                        messageId = R.string.waaiya_link_failed;
                        break;
                }
            } else {
                // No match leaves reason null, which resolve never retries.
                messageId = R.string.waaiya_link_failed;
            }
            Log.w("Waaiya", "link: " + message);
            throw new LinkResolveException(reason, messageId);
        }
    }

    /** A stream's codecs and resolution, for logging. */
    public static final String describeFormat(String key, JSONObject out) {
        // A missing stream gives null, which the log line prints as "null"; a missing field inside
        // a stream prints as null too.
        JSONObject stream = out.optJSONObject(key);
        if (stream == null) {
            return null;
        }
        return stream.opt("vcodec") + "/" + stream.opt("acodec") + " " + stream.opt("width") + "x" + stream.opt("height");
    }

    public static MediaStream parseFormat(String key, JSONObject out) throws JSONException {
        // A stream absent from the answer is null, so a ResolvedMedia can lack any of video, audio
        // or progressive.
        JSONObject stream = out.optJSONObject(key);
        if (stream == null) {
            return null;
        }
        // Request headers the stream is to be fetched with.
        JSONObject headersJson = stream.optJSONObject("headers");
        // url is required: getString throws JSONException when it is missing, which fails the
        // whole parse.
        String streamUrl = stream.getString("url");
        Intrinsics.checkNotNullExpressionValue(streamUrl, "getString(...)");
        Iterator<String> keys;
        Map headers;
        // Headers keep the JSON key order in a LinkedHashMap; no headers object gives an empty
        // map, not null.
        if (headersJson != null && (keys = headersJson.keys()) != null) {
            Sequence keySequence = SequencesKt.asSequence(keys);
            // The keys iterator can be walked only once; constrainOnce makes a second pass throw
            // instead of quietly yielding nothing.
            Sequence onceSequence = SequencesKt.constrainOnce(keySequence);
            headers = new LinkedHashMap<>();
            for (Iterator it = onceSequence.iterator(); it.hasNext();) {
                Object headerName = it.next();
                headers.put(headerName, headersJson.getString((String) headerName));
            }
        } else {
            headers = MapsKt.emptyMap();
        }
        return new MediaStream(
                streamUrl,
                headers,
                stream.has("height") && !stream.isNull("height") ? Integer.valueOf(stream.optInt("height")) : null,
                stream.has("ext") && !stream.isNull("ext") ? stream.optString("ext") : null,
                stream.has("size") && !stream.isNull("size") ? Long.valueOf(stream.optLong("size")) : null
        );
    }

    /**
     * The streams of one resolve blob, for a direct download.
     */
    public static MediaStreams parseFormats(String json) {
        // A JSONException from a bad blob or a missing url is rethrown unchanged through
        // rethrowUnchecked, so the RuntimeException after it is never reached.
        try {
            JSONObject blob = new JSONObject(json);
            return new MediaStreams(parseFormat("video", blob), parseFormat("audio", blob), parseFormat("progressive", blob));
        } catch (Throwable e) {
            rethrowUnchecked(e);
            throw new RuntimeException();
        }
    }

    /**
     * Writes the same shape parseFormat reads, with JSON null for absent height, ext and size; a
     * null stream leaves the key out, which parseFormat reads back as null.
     */
    public static final void putFormat(JSONObject out, String key, MediaStream stream) {
        try {
            if (stream != null) {
                out.put(key, new JSONObject().put("url", stream.url).put("headers", new JSONObject(stream.headers)).put("height", stream.height != null ? stream.height : JSONObject.NULL).put("ext", stream.ext != null ? stream.ext : JSONObject.NULL).put("size", stream.size != null ? stream.size : JSONObject.NULL));
            }
        } catch (Throwable e) {
            rethrowUnchecked(e);
            throw new RuntimeException();
        }
    }

    /**
     * Downloads a newer yt-dlp and installs it. True only when the active version changed.
     */
    public static boolean updateYtDlp(Context ctx, boolean force) {
        // Returns false without installing when the download call fails or reports nothing; the
        // active version is read and the install runs under the lock.
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        PyObject updateModule = ensurePython(ctx).getModule("im_update");
        Intrinsics.checkNotNullExpressionValue(updateModule, "getModule(...)");
        String path = ctx.getFilesDir().getPath();
        Object downloadResult;
        try {
            // force is passed through and also picks which of the two numbers goes in the last
            // argument: 3600 when forced, 72000 otherwise.
            downloadResult = updateModule.callAttr("download", path, "2026.10.26", Boolean.valueOf(force), Integer.valueOf(force ? 3600 : 72000));
        } catch (Throwable e) {
            downloadResult = kotlin.ResultKt.createFailure(e);
        }
        PyObject downloaded = (PyObject) (downloadResult instanceof kotlin.Result.Failure ? null : downloadResult);
        String name = downloaded == null ? null : downloaded.toString();
        // A failed call or Python None, printed as "None", means nothing was downloaded, so the
        // method returns false.
        String version = name != null ? name.equals("None") ? null : name : null;
        if (version == null) {
            return false;
        }
        // Holding the lock keeps the version switch from overlapping a resolve call made through
        // the same lock.
        synchronized (lock) {
            String active = String.valueOf(updateModule.callAttr("active_version", "2026.10.26"));
            Intrinsics.checkNotNullExpressionValue(active, "toString(...)");
            Object installed;
            try {
                installed = updateModule.callAttr("install", path, version, "2026.10.26").toString();
            } catch (Throwable e) {
                installed = kotlin.ResultKt.createFailure(e);
            }
            // A failed install counts as the previous active version, so the comparison below
            // yields false.
            if (installed instanceof kotlin.Result.Failure) {
                installed = active;
            }
            Intrinsics.checkNotNullExpressionValue(installed, "getOrDefault(...)");
            String now = (String) installed;
            Log.i("Waaiya", "yt-dlp " + active + " -> " + now);
            // For example, active "a" and install reporting "b" give true and resolve retries; the
            // same text on both sides gives false.
            return !now.equals(active);
        }
    }

    /** Throws a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Generic cast that lets a checked exception leave without a throws clause; the cast is
        // unchecked, so the original throwable is thrown as is.
        throw (T) thrown;
    }
}
