package org.fenmetor.app

import android.content.SharedPreferences
import android.media.AudioManager
import android.media.audiofx.DynamicsProcessing
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log
import app.util.AppUtils
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread

/**
 * Keeps a silencing [DynamicsProcessing] effect on foreign audio sessions, and counts
 * everything that fails.
 */
class VolumeMuter(@JvmField val service: FilterService, val settings: AppSettings) {

    /**
     * Session id to the effect that silences it. Read and changed only under this map's own lock.
     */
    @JvmField
    val effects = HashMap<Int, DynamicsProcessing>()
    /**
     * Per session id, how many sweeps in a row its effect was kept while the session was not to be
     * muted. Cleared when the session is wanted again or its effect goes.
     */
    private val retryCounts = HashMap<Int, Int>()
    @JvmField
    val wakeups = Semaphore(0)

    /** Playback changed on the system -> look right away. */
    @JvmField
    val playbackCallback = PlaybackWatcher(this)

    @JvmField
    @Volatile var active = false
    @JvmField
    @Volatile var state = AccessState.NO_PERMISSION
    /** Last error met while reading or muting. */
    @JvmField
    @Volatile var lastError: String? = null
    @JvmField
    @Volatile var attachFailures = 0
    /** All foreign sessions found by the last sweep. */
    @JvmField
    @Volatile var foreignSessions: List<AudioSession> = emptyList()

    /** UIDs of active media sessions that refuse capture. */
    @JvmField
    @Volatile var exemptUids: Set<Int> = emptySet()

    /** Failed sweeps. */
    @JvmField
    @Volatile var failedSweeps = 0
    /** Incremented by every attempt, even when it finds nothing. */
    @JvmField
    @Volatile var sweeps = 0
    /** Which list was read and how many sessions it gave. */
    @JvmField
    @Volatile var source = "-"
    /** Told when state or exemptUids change. */
    @JvmField
    @Volatile var listener: DeferredTask? = null
    /** Failed sweeps in a row. */
    @JvmField
    var failuresInARow = 0


    fun start() {
        state = AccessState.OK
        val audioManager = service.getSystemService(AudioManager::class.java)!!
        audioManager.registerAudioPlaybackCallback(playbackCallback, null)
        thread(isDaemon = true, name = WORKER_NAME) { MuterTask(this, 1).invoke() }
    }



    /**
     * Dumps the named system service. Without the dump permission the read goes through
     * the helper, which writes into a pipe.
     */
    fun readServiceDump(name: String): String {
        if (!AppUtils.hasDumpPermission(service)) {
            val helper = CoverHelper.currentService() ?: throw IllegalStateException("helper not running")
            val previous = CoverSupport.pending
            // Only one helper read runs at a time. If an earlier read is still running, this call
            // fails rather than queueing behind it.
            if (previous != null && !previous.isDone) {
                throw IOException("helper still busy with the last read")
            }
            val descriptors = ParcelFileDescriptor.createPipe()
            val future = CoverSupport.executor.submit(DumpAudioTask(helper, name, descriptors))
            CoverSupport.pending = future
            try {
                // Waits at most 2500 ms. On timeout the request is cancelled with interruption and
                // reported as an IOException.
                return future.get(2500L, TimeUnit.MILLISECONDS) as String
            } catch (e: TimeoutException) {
                future.cancel(true)
                throw IOException("helper did not answer in 2500 ms ($name)")
            } catch (e: ExecutionException) {
                // Rethrows what the request itself threw, not the wrapper.
                throw e.cause ?: e
            } finally {
                // Both pipe ends are closed whatever the outcome. runCatching keeps a failing
                // close from hiding the result or the first exception.
                runCatching { descriptors[1].close() }
                runCatching { descriptors[0].close() }
            }
        }
        val binder = Class.forName("android.os.ServiceManager")
            .getMethod("getService", String::class.java)
            .invoke(null, name) as IBinder
        val descriptors = ParcelFileDescriptor.createPipe()
        binder.dumpAsync(descriptors[1].fileDescriptor, arrayOf())
        // The local write end must be closed here, or readBytes would never reach end of stream.
        descriptors[1].close()
        val text = FileInputStream(descriptors[0].fileDescriptor).use {
            String(it.readBytes(), Charsets.UTF_8)
        }
        descriptors[0].close()
        return text
    }

    /**
     * One sweep: reads the session lists, mutes wanted foreign sessions, releases effects no
     * longer needed and sets state. It throws when nothing is found but the dump was refused or
     * music is playing.
     */
    fun refresh() {
        sweeps++
        var policyDump = ""
        val policy = policyDump.runCatching { policyDump = readServiceDump("media.audio_policy"); AudioSessions.parseSessions(policyDump) }
        policy.exceptionOrNull()?.let { e -> lastError = "audio_policy: $e" }
        var playbackSessions: List<AudioSession> = emptyList()
        val policySessions = policy.getOrNull() ?: emptyList()
        // On 31+ the audio service's playback list is read on every round; before that only
        // when audio_policy gave nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || policySessions.isEmpty()) {
            val audioDump = readServiceDump("audio")
            // When audio_policy gave no text, the denial check below looks at the audio dump
            // instead.
            if (policyDump.isBlank()) policyDump = audioDump
            val merged = LinkedHashMap<Int, AudioSession>()
            audioDump.lineSequence()
                .filter {
                    (it.contains("AudioPlaybackConfiguration") || it.contains("piid:")) &&
                        !it.contains("state:released") && it.contains("state:")
                }
                .forEach { line ->
                    val uid = AudioSessions.uidPattern.find(line)?.groupValues?.get(1)?.toIntOrNull()
                        ?: return@forEach
                    val sessionId = AudioSessions.sessionIdPattern.find(line)?.groupValues?.get(1)?.toIntOrNull()
                        ?: return@forEach
                    val usage = AudioSessions.usageKeyPattern.find(line)?.groupValues?.get(1) ?: "USAGE_UNKNOWN"
                    // Flags are read as hex. A session counts as capturable only when bit 0x400 is
                    // clear. Missing flags count as 0.
                    val flags = AudioSessions.flagsKeyPattern.find(line)?.groupValues?.get(1)?.toIntOrNull(16) ?: 0
                    // A later line for the same session id replaces an earlier one.
                    merged[sessionId] = AudioSession(
                        sessionId, uid, usage, (flags and 0x400) == 0,
                        line.contains("state:started")
                    )
                }
            playbackSessions = merged.values.toList()
        }
        if (policySessions.isEmpty() && playbackSessions.isEmpty()) {
            // Nothing found: a failure when the dump was refused or music is playing anyway.
            val denied = policyDump.contains("Permission Denial", ignoreCase = true) ||
                service.getSystemService(AudioManager::class.java)!!.isMusicActive
            if (denied) {
                // The first 200 characters, with each run of whitespace collapsed to a single
                // space.
                val head = policyDump.trim().take(200)
                    .replace(Regex("\\s+"), " ").ifEmpty { "(nothing)" }
                throw IllegalStateException(
                    "no sound session found in the system's lists, which begin: $head"
                )
            }
        }
        // One session list from both sources: where both list a session, the audio_policy
        // entry is kept, active if either says so and capturable only if both do.
        val byId = LinkedHashMap<Int, AudioSession>()
        for (s in policySessions) byId[s.id] = s
        for (s in playbackSessions) {
            val fromPolicy = byId[s.id]
            byId[s.id] = if (fromPolicy == null) s else
                fromPolicy.copy(active = fromPolicy.active || s.active, capturable = fromPolicy.capturable && s.capturable)
        }
        val current = byId.values.toList()
        source = when {
            policySessions.isNotEmpty() && playbackSessions.isNotEmpty() ->
                "audio_policy+audio (${policySessions.size}+${playbackSessions.size})"
            policySessions.isNotEmpty() -> "audio_policy"
            playbackSessions.isNotEmpty() -> "audio"
            else -> "none"
        } + (if (AppUtils.hasDumpPermission(service)) "" else " via Waaiya's helper")

        val myUid = android.os.Process.myUid()
        val excluded = FixController.getOffUids(service, settings)
        // Sessions of excluded UIDs: no effect is put on them, and any effect already there goes.
        val excludedIds = current.filter { it.uid in excluded }.map { it.id }.toSet()
        // The own UID and session ids of 0 or below are never given an effect.
        val foreign = current.filter { it.uid != myUid && it.id > 0 && it.uid !in excluded }
        foreignSessions = foreign

        val muted = HashSet<Int>()
        var newFailures = 0
        // First mute what must be muted, then take down what is no longer needed.
        for (s in foreign) {
            val usage = s.usage
            // Only media usages are muted. Sessions that refuse capture are muted too, unless
            // "silence_unfilterable" is off. It defaults to on.
            val wanted = if (s.capturable) usage in AudioSessions.mediaUsages else
                usage in AudioSessions.mediaUsages && (settings.prefs as SharedPreferences).getBoolean("silence_unfilterable", true)
            if (!wanted) continue
            muted += s.id
            // Checked under the lock, so no effect is created once the muter has stopped.
            synchronized(effects) {
                // Returns from the whole sweep, so exemptions and state keep their previous
                // values.
                if (!active) return
                if (s.id !in effects) {
                    val created = runCatching {
                        // An input gain of -200 dB on all channels silences the session.
                        DynamicsProcessing(Int.MAX_VALUE, s.id, null).apply {
                            setInputGainAllChannelsTo(-200.0f)
                            enabled = true
                        }
                    }
                    // A failed creation leaves no entry, so the next sweep tries again.
                    created.getOrNull()?.let {
                        effects[s.id] = it
                        Log.i(TAG, "muter: original of session ${s.id} (uid ${s.uid}, ${s.usage}${if (s.capturable) "" else ", refuses capture"}) silenced")
                    }
                    created.exceptionOrNull()?.let { e ->
                        attachFailures++
                        newFailures++
                        lastError = "cannot mute session ${s.id} (uid ${s.uid}): $e"
                        Log.w(TAG, "cannot mute session ${s.id}: $e")
                    }
                }
            }
        }
        // Effects on excluded sessions go at once; the others after MAX_RETRIES sweeps in
        // which their session was not to be muted.
        synchronized(effects) {
            // Iterates over a copy of the keys, since entries are removed inside the loop.
            for (id in effects.keys.toList()) {
                when {
                    id in excludedIds -> {
                        effects.remove(id)?.release()
                        retryCounts.remove(id)
                    }
                    id in muted -> retryCounts.remove(id)
                    else -> {
                        val retries = (retryCounts[id] ?: 0) + 1
                        // With MAX_RETRIES 6, an effect is released on the sixth unwanted sweep in
                        // a row. A single wanted sweep in between resets the count.
                        if (retries >= MAX_RETRIES) {
                            effects.remove(id)?.release()
                            retryCounts.remove(id)
                        } else {
                            retryCounts[id] = retries
                        }
                    }
                }
            }
        }
        // Exemptions computed AFTER reconciling the effects.
        exemptUids = foreign.filter { it.active && !it.capturable && it.usage in AudioSessions.mediaUsages }
            .map { it.uid }.toSet()

        // Sessions that refuse capture are not counted here. A failed mute of one still shows
        // through newFailures.
        val uncovered = foreign.any { it.active && it.usage in AudioSessions.mediaUsages &&
            it.capturable && synchronized(effects) { it.id !in effects } }
        // Failing when a mute failed or an active capturable media session has no effect.
        state = if (newFailures > 0 || uncovered) AccessState.FAILING else AccessState.OK
    }

    companion object {
        private const val TAG = "FenmeTor"
        private const val WORKER_NAME = "im-muter"
        private const val MAX_RETRIES = 6
    }

}

/** One playing session as the system's dumps list it. */
data class AudioSession(
    val id: Int, val uid: Int, val usage: String, val capturable: Boolean, val active: Boolean
)

/** Reads the sessions out of the system's `audio` and `media.audio_policy` dumps. */
object AudioSessions {
    /** "u/pid:UID/PID" of an AudioPlaybackConfiguration line: group 1 is the uid. */
    val uidPattern = Regex("u/pid:(\\d+)/")
    val sessionIdPattern = Regex("\\bsession:(-?\\d+)")
    val usageKeyPattern = Regex("usage=(USAGE_\\w+)")
    val flagsKeyPattern = Regex("flags=0x([0-9a-fA-F]+)")
    /** The usages the filter captures and plays back, so their originals are the ones muted. */
    val mediaUsages = setOf("USAGE_MEDIA", "USAGE_GAME", "USAGE_UNKNOWN")
    private val clientPattern = Regex("Session ID: (\\d+); uid (\\d+); State: (\\w+)")
    private val policyUsagePattern = Regex("Usage: AUDIO_(USAGE_\\w+)")
    private val policyFlagsPattern = Regex("Flags: 0x([0-9a-fA-F]+)")

    /**
     * The clients in the audio_policy dump: a "Session ID: S; uid U; State: Active" line, then
     * its attributes line with "Usage: AUDIO_USAGE_X" and hex "Flags: 0xF".
     */
    fun parseSessions(dump: String): List<AudioSession> {
        val found = LinkedHashMap<Int, AudioSession>()
        var last: AudioSession? = null
        for (line in dump.lineSequence()) {
            val head = clientPattern.find(line)
            last = if (head != null) {
                val (id, uid, state) = head.destructured
                AudioSession(id.toInt(), uid.toInt(), "USAGE_UNKNOWN", true, state == "Active")
            } else {
                val usage = policyUsagePattern.find(line)?.groupValues?.get(1)
                if (last == null || usage == null) continue
                val flags = policyFlagsPattern.find(line)?.groupValues?.get(1)?.toIntOrNull(16) ?: 0
                last.copy(usage = usage, capturable = (flags and 0x400) == 0)
            }
            found[last.id] = last
        }
        return found.values.toList()
    }
}
