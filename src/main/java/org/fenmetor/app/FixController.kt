/*
 * Keeps the state behind the Fix tab and answers its requests: apps left unfiltered or uncovered,
 * hand covers placed by the user, and the wrong-detection notes file. A window dump, trusted for
 * one second through lastVisible and lastVisibleAt, tells which single app is on screen;
 * isOffAppShowing and updateOffState turn that into the covers-off flag and call onChange on each
 * flip. A change to hand covers or blur state picks a new Fix action set, posts it to the filter
 * service, then posts pushState to the SourceHost last seen by describe or request. Notes are
 * appended under MistakeLog.LOCK, and noteCount mirrors the file's line count once read.
 */
package org.fenmetor.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import actions.ActionTask
import common.CommaSeparated
import app.util.AppUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.lang.ref.WeakReference
import java.time.LocalDateTime
import java.util.UUID

// The model behind the Fix tab: which apps are left off, the hand covers, and the
// wrong-detection notes kept in fix_notes.txt on this phone.
object FixController : RemoteSource {
    // Key and time of the last [getOffUids] lookup, and its answer.
    @JvmField var lastKey: String? = null
    /**
     * Uptime in milliseconds, compared in getOffUids against a 30000 ms reuse window.
     */
    @JvmField var lastKeyTime: Long = 0L
    /**
     * Returned unchanged while the key matches and the window has not passed.
     */
    @JvmField var cachedUids: Set<Int> = emptySet()

    // The last parsed window dump and when it was taken.
    @Volatile @JvmField var lastVisible: ScreenState? = null
    /**
     * Uptime in milliseconds; readers treat a dump older than 1000 ms as stale.
     */
    @Volatile @JvmField var lastVisibleAt: Long = 0L

    // Whether the covers are currently off because an off app is the only one visible.
    @Volatile @JvmField var offNow = false
    @Volatile @JvmField var foregroundWatcher: Thread? = null
    @Volatile @JvmField var enabled = false

    /**
     * Called directly on whichever thread flips the off state or changes the hand covers.
     */
    @Volatile @JvmField var onChange: (() -> Unit)? = null
    /**
     * Replaced on every describe and request call; handCoversChanged posts pushState to whatever
     * it still holds.
     */
    @JvmField var host: WeakReference<SourceHost>? = null
    // The FIX broadcast receiver while the blur runs, and the listener that follows the blur's state.
    @Volatile @JvmField var fixReceiver: NetworkChangeReceiver? = null
    @JvmField val blurStateListener = DeviceInfoSupplier(0)

    // The action set last handed to the filter service.
    @Volatile @JvmField var fixActions: List<String>? = null

    /**
     * Bound to the main looper, so runnables posted here run on the UI thread.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    // Put into every FIX broadcast this process creates.
    @JvmField
    val token = UUID.randomUUID().toString()

    /**
     * Replaced as a whole set, so isOffAppShowing reads one consistent snapshot without a lock.
     */
    @Volatile @JvmField var offApps: Set<String> = emptySet()
    /**
     * Every access locks the list itself; only its size is used here, as the hand-cover count
     * behind the Fix actions and notes.
     */
    @JvmField val pendingHandCovers = ArrayList<Any?>()

    // Number of stored notes; -1 until the notes file has been read.
    @Volatile @JvmField var noteCount: Int = -1

    /**
     * Guarded by its own monitor; a failed lookup caches the package name as the label.
     */
    @JvmField val labelCache = HashMap<String, String>()
    /**
     * PNG bytes keyed by package name, filled by the "apps" request.
     */
    @JvmField val iconCache = HashMap<String, ByteArray>()

    // Chooses the Fix actions that fit the blur and hand-cover state and, when they
    // change, hands them to the filter service.
    @JvmStatic
    fun updateFixActions() {
        // Nothing is handed to the filter service until enabled is set.
        if (!enabled) return
        // Three cases: blur off gives ["missed", "wrong"]; blur on with, say, 2 covers gives
        // ["remove", "missed"]; blur on with none gives ["cover", "missed"].
        val blurRunning = ScreenBlur.overlayState != null
        val covers = handCoverCount()
        val list = if (!blurRunning) {
            listOf("missed", "wrong")
        } else if (covers > 0) {
            listOf("remove", "missed")
        } else {
            listOf("cover", "missed")
        }
        // List equality compares elements in order, so an unchanged choice posts nothing.
        if (list == fixActions) return
        fixActions = list
        // The hand-over runs as an ActionTask posted to the filter service's main handler, not on
        // the calling thread.
        FilterService.mainHandler.post(ActionTask(3))
    }

    // Writes one note line describing the current filter and blur setup and returns
    // how many notes are stored.
    @JvmStatic
    fun appendNote(context: Context, kind: String, where: String): Int {
        // Same preferences file that describe reads for the off-app lists.
        val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        var visible = lastVisible
        val age = SystemClock.uptimeMillis() - lastVisibleAt
        var blurModels: String? = null
        // A dump older than one second is dropped and, with dump permission, read afresh; a failed
        // read leaves no visible app.
        if (age > 1000L) visible = null
        if (visible == null) {
            visible = if (AppUtils.hasDumpPermission(context)) {
                runCatching { DumpsysParser.parseDumpsys(readVisibleApps()) }.getOrNull()
            } else {
                null
            }
        }
        // An app is named only when exactly one app is visible and it is not this one; two visible
        // apps give an empty app line.
        val app = visible?.visibleApps?.singleOrNull()?.takeIf { it != context.packageName }
        // Gives, for example, "Label (com.example.app)".
        val appLine = if (app == null) "" else getAppLabel(context, app) + " (" + app + ")"
        val model = FilterService.stats
        // State name, then ", stereo" or ", mono" only while the filter is active; with no stats
        // available the active filter reads as mono.
        val filterLine = FilterService.state.name +
            (if (PhoneStateHandler.isFilterActive()) ", " + (if (model != null && !model.mono) "stereo" else "mono") else "") +
            (if (prefs.getBoolean("mute_women_singing", false)) ", women's singing muted" else "") +
            (if (app != null && CommaSeparated.parseSet(prefs.getString("filter_off_apps", "")).contains(app)) {
                ", this app is left unfiltered"
            } else {
                ""
            })
        // Strictness is clamped to 0..2, so a stored 5 is written as 2.
        val blurLine = (ScreenBlur.overlayState?.name ?: "off") +
            (if (prefs.getBoolean("blur_women", false)) ", women" else "") +
            (if (prefs.getBoolean("blur_nudity", false)) ", nudity" else "") +
            ", strictness " + prefs.getInt("blur_strictness", 0).coerceIn(0, 2) +
            (if (app != null && CommaSeparated.parseSet(prefs.getString("blur_off_apps", "")).contains(app)) {
                ", this app is left uncovered"
            } else {
                ""
            }) +
            (if (handCoverCount() > 0) ", " + handCoverCount() + " hand cover(s)" else "")
        val filterModel = model?.let { "filter " + it.model }
        // The singing detector is listed only when muting is on and its model is available.
        val singingModel = if (prefs.getBoolean("mute_women_singing", false) && ModelAssets.isVoiceSingingAvailable(context)) {
            "detector.onnx"
        } else {
            null
        }
        if (prefs.getBoolean("blur_women", false) || prefs.getBoolean("blur_nudity", false)) {
            // Only model files whose path resolves are listed, e.g. "blur blur_person.onnx
            // blur_nsfw.onnx" when just those two are present.
            blurModels = "blur " + listOf("blur_person.onnx", "blur_gender.onnx", "blur_nsfw.onnx", "blur_seg.onnx")
                .filter { ModelAssets.getModelPath(context, it) != null }
                .joinToString(" ")
        }
        // Missing parts are dropped and the rest joined with "; ".
        val models = listOfNotNull(filterModel, singingModel, blurModels).joinToString("; ")
        // withNano(0) drops fractional seconds, and the ISO 'T' becomes a space.
        val time = LocalDateTime.now().withNano(0).toString().replace('T', ' ')
        val filesDir = context.filesDir
        val note = Note(time, kind, where, appLine, filterLine, blurLine, "Waaiya 0.2.12; $models")
        // Read, append and write all happen under MistakeLog.LOCK, so concurrent notes or
        // clearNotes cannot interleave with the rewrite.
        val size = synchronized(MistakeLog.LOCK) {
            val lines = MistakeLog.appendEntry(MistakeLog.readFixNotes(filesDir), note)
            // Written to a temporary file first, then moved over the notes file.
            val tmp = File(filesDir, "fix_notes.txt.tmp")
            tmp.writeText(lines.joinToString("\n", postfix = "\n"))
            // If the rename fails, the text is copied over the notes file directly and the
            // temporary file removed.
            if (!tmp.renameTo(File(filesDir, "fix_notes.txt"))) {
                File(filesDir, "fix_notes.txt").writeText(tmp.readText())
                tmp.delete()
            }
            lines.size
        }
        // describe reports this count without re-reading the file.
        noteCount = size
        return size
    }

    // True while the only visible app, seen within the last second, is one of [offApps].
    @JvmStatic
    fun isOffAppShowing(): Boolean {
        val visible = lastVisible
        val age = SystemClock.uptimeMillis() - lastVisibleAt
        val off = offApps
        // The dump must be between 0 and 1000 ms old; when singleFocusedApp gives no package, the
        // answer is false.
        if (visible != null && off.isNotEmpty() && age >= 0L && age <= 1000L) {
            val packageName = visible.singleFocusedApp()
            if (packageName != null) return off.contains(packageName)
        }
        return false
    }

    /**
     * Builds a broadcast PendingIntent aimed only at this package, carrying the process token so
     * receivers can tell its own FIX broadcasts apart; FLAG_UPDATE_CURRENT makes a repeat with the
     * same requestCode reuse the intent with the new "what" extra.
     */
    @JvmStatic
    fun createFixIntent(context: Context, what: String, requestCode: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            requestCode,
            Intent("org.fenmetor.app.FIX")
                .setPackage(context.packageName)
                .putExtra("what", what)
                .putExtra("token", token),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * Logs and calls onChange only when the off state actually changes, not on every check.
     */
    @JvmStatic
    fun updateOffState() {
        val off = isOffAppShowing()
        if (off != offNow) {
            offNow = off
            val what = if (off) "off: " + lastVisible?.singleFocusedApp() + " is chosen" else "back"
            Log.i("FenmeTor", "fix: covers $what")
            onChange?.invoke()
        }
    }

    /**
     * Reads the count and empties the list under one lock, then notifies outside the lock only if
     * something was removed.
     */
    @JvmStatic
    fun clearHandCovers() {
        val size = synchronized(pendingHandCovers) {
            val size = pendingHandCovers.size
            pendingHandCovers.clear()
            size
        }
        if (size > 0) handCoversChanged()
    }

    /**
     * Order: listeners first, then the Fix action set, then a main-thread pushState to the host.
     */
    @JvmStatic
    fun handCoversChanged() {
        onChange?.invoke()
        updateFixActions()
        // pushState runs on the main thread. The weak reference lets a finished SourceHost be
        // collected.
        mainHandler.post { host?.get()?.pushState() }
    }

    // Asks the window manager for its "visible-apps" dump through a pipe.
    @JvmStatic
    fun readVisibleApps(): String {
        // Reaches the window service binder through the hidden ServiceManager by reflection; any
        // failure throws, and appendNote wraps this call in runCatching.
        val binder = Class.forName("android.os.ServiceManager")
            .getMethod("getService", String::class.java)
            .invoke(null, "window") as IBinder
        val pipe = ParcelFileDescriptor.createPipe()
        try {
            // dumpAsync writes without waiting; closing the write end here lets the read reach end
            // of stream instead of blocking.
            binder.dumpAsync(pipe[1].fileDescriptor, arrayOf("visible-apps"))
            pipe[1].close()
            return FileInputStream(pipe[0].fileDescriptor).use { String(it.readBytes(), Charsets.UTF_8) }
        } finally {
            // Both ends are closed again in finally, ignoring the error from the one already
            // closed.
            runCatching { pipe[1].close() }
            runCatching { pipe[0].close() }
        }
    }

    /**
     * JvmName gives Java callers getHandCoverCount.
     */
    @JvmStatic @JvmName("getHandCoverCount")
    fun handCoverCount(): Int = synchronized(pendingHandCovers) { pendingHandCovers.size }

    @JvmStatic
    fun getAppLabel(context: Context, packageName: String): String = synchronized(labelCache) { labelCache.getOrPut(packageName) { runCatching { context.packageManager.getApplicationLabel(context.packageManager.getApplicationInfo(packageName, 0)).toString() }.getOrDefault(packageName) } }

    /**
     * Reports what the Fix tab can offer. blurAppsReason is null with dump permission, or with
     * helper mode on and running; "helper_mode" when helper mode is on but not running; otherwise
     * "needs_setup". Labels cover the union of both off-app lists.
     */
    override fun describe(taskRunner: SourceHost): Map<String, Any?> {
        host = WeakReference(taskRunner)
        val activity = taskRunner.bridge.activity
        val settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val hasDump = AppUtils.hasDumpPermission(activity)
        val helperActive = CoverSupport.isHelperModeOn(activity)
        val helperRunning = CoverSupport.isHelperRunning()
        val blurReason: String? = when {
            hasDump -> null
            helperActive -> if (helperRunning) null else "helper_mode"
            else -> "needs_setup"
        }
        return mapOf(
            "filterApps" to true,
            "blurApps" to (blurReason == null),
            "blurAppsReason" to blurReason,
            "handCover" to true,
            "handCovers" to handCoverCount(),
            "blurRunning" to (ScreenBlur.overlayState != null),
            "notes" to run {
                // Read from the notes file once, then kept up to date by this controller.
                if (noteCount < 0) noteCount = MistakeLog.readFixNotes(activity.filesDir).size
                noteCount
            },
            "labels" to (
                CommaSeparated.parseSet(settings.getString("filter_off_apps", "")) union
                    CommaSeparated.parseSet(settings.getString("blur_off_apps", ""))
                ).associateWith { getAppLabel(activity, it) },
        )
    }

    override fun name(): String = "fix"

    /**
     * Handles one named request and stores the host for later pushes. "apps", "coverArea" and
     * "note" return values, "notes" returns the report text, the other known methods reply null,
     * and an unknown method throws "unsupported".
     */
    override fun request(taskRunner: SourceHost, method: String, args: Map<String, Any?>): Any? {
        host = WeakReference(taskRunner)
        val activity = taskRunner.bridge.activity
        when (method) {
            "apps" -> {
                // Launcher apps for the picker; the blur list also offers system apps.
                val forBlur = args["list"] == "blur_off_apps"
                val pm = activity.packageManager
                return pm.queryIntentActivities(
                    Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER),
                    0,
                )
                    .map { it.activityInfo.applicationInfo }
                    .distinctBy { it.packageName }
                    .filter {
                        // Application uids start at 10000, so the filter list leaves out system
                        // apps while the blur list keeps them; this app is never offered.
                        it.packageName != activity.packageName && (forBlur || it.uid >= 10000)
                    }
                    .map { info ->
                        val label = runCatching { pm.getApplicationLabel(info).toString() }
                            .getOrDefault(info.packageName)
                        // Stored so later describe calls can label the chosen apps without another
                        // lookup.
                        synchronized(labelCache) { labelCache[info.packageName] = label }
                        mapOf(
                            "package" to info.packageName,
                            "label" to label,
                            // A PNG of the icon at 40 dp, cached only when drawing it worked.
                            "icon" to synchronized(iconCache) {
                                iconCache[info.packageName] ?: runCatching {
                                    val drawable = activity.packageManager.getApplicationIcon(info)
                                    // 40 dp in pixels, clamped to 32..128: density 2.75 gives 110,
                                    // density 4 gives 160, clamped to 128.
                                    val size = (40 * activity.resources.displayMetrics.density).toInt().coerceIn(32, 128)
                                    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                                    drawable.setBounds(0, 0, size, size)
                                    drawable.draw(Canvas(bitmap))
                                    val out = ByteArrayOutputStream()
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                                    // The bitmap is freed once its PNG bytes are taken.
                                    bitmap.recycle()
                                    out.toByteArray()
                                }.getOrNull()?.also { iconCache[info.packageName] = it }
                            },
                        )
                    }
                    .sortedBy { (it["label"] as String).lowercase() }
            }
            "removeCovers" -> {
                // clearHandCovers pushes only when covers were removed; this call answers every
                // time.
                clearHandCovers()
                taskRunner.pushState()
            }
            "clearNotes" -> {
                // Deleted under the notes lock so an append cannot rewrite the file mid-delete;
                // the count is set to 0 without re-reading.
                synchronized(MistakeLog.LOCK) { File(activity.filesDir, "fix_notes.txt").delete() }
                noteCount = 0
                taskRunner.pushState()
            }
            "notes" -> {
                // Lines with fewer than seven tab-separated fields or an unknown kind are skipped.
                val notes = MistakeLog.readFixNotes(activity.filesDir)
                    .mapNotNull { line ->
                        val fields = line.split('\t')
                        if (fields.size < 7 || fields[1] !in MistakeLog.NOTE_KINDS) return@mapNotNull null
                        Note(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6])
                    }
                // Notes are listed newest first by reversing file order; "missed" reads as "missed
                // something", any other kind as "hidden by mistake".
                return (
                    "Waaiya 0.2.12: wrong-detection notes (kept on this phone only)\n" +
                        notes.size.toString() + " note(s), newest first.\n" +
                        notes.asReversed().joinToString("") { note ->
                            val kind = if (note.kind == "missed") "missed something" else "hidden by mistake"
                            buildString {
                                append("\n${note.time}  $kind (from ${note.where})\n")
                                if (note.app.isNotEmpty()) append("  app: ${note.app}\n")
                                append("  filter: ${note.filter}\n")
                                append("  blur: ${note.blur}\n")
                                if (note.models.isNotEmpty()) append("  models: ${note.models}\n")
                            }
                        }
                    ).trimEnd()
            }
            "coverArea" -> {
                // Opens the mistakes screen; only possible while the blur overlay runs.
                if (ScreenBlur.overlayState == null) return "blur_off"
                // The mistakes screen stays out of the back stack and the recents list.
                val intent = Intent(activity, FixMistakesActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS,
                )
                activity.startActivity(intent)
                return "opened"
            }
            "note" -> {
                // where = which Fix screen the note was made from (app/filter/screen).
                val kind = args["kind"] as? String
                // kind must be one of MistakeLog.NOTE_KINDS, else the request fails with
                // "bad_args".
                if (kind == null || kind !in MistakeLog.NOTE_KINDS) {
                    throw ReplyException("bad_args", "kind is missed or wrong")
                }
                // Anything but "filter" or "screen", including a missing value, becomes "app".
                val where = (args["where"] as? String)?.takeIf { it in setOf("filter", "screen") } ?: "app"
                val count = appendNote(activity, kind, where)
                taskRunner.pushState()
                return count
            }
            else -> throw ReplyException("unsupported", "fix.$method")
        }
        // Branches without their own return reply null.
        return null
    }

    // Uids of the unfiltered apps, leaving out this app and system uids; reused for
    // 30 seconds while the list stays the same.
    @Synchronized
    fun getOffUids(service: FilterService, settings: AppSettings): Set<Int> {
        // The cache key uses sorted names, so ["b", "a"] and ["a", "b"] share the key "a,b"; the
        // method is synchronized on the object.
        val packages = settings.filterOffApps
        val key = packages.sorted().joinToString(",")
        val now = SystemClock.uptimeMillis()
        // A hit needs the same key within 30000 ms of the last lookup, e.g. 29999 ms later reuses,
        // 30000 ms rereads.
        if (key == lastKey && now - lastKeyTime < 30000L) return cachedUids
        val myUid = android.os.Process.myUid()
        // Packages that cannot be found are dropped, as are this app's uid and any uid below
        // 10000.
        val uids = packages
            .mapNotNull { name ->
                runCatching { service.packageManager.getApplicationInfo(name, 0).uid }
                    .getOrNull()
            }
            .filter { it != myUid && it >= 10000 }
            .toSet()
        cachedUids = uids
        lastKey = key
        lastKeyTime = now
        return uids
    }
}
