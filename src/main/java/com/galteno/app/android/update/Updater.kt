package com.galteno.app.android.update

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galteno.app.android.BuildConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.coroutines.CoroutineContext

/**
 * Drives the in-app update: checks for a newer release, downloads and
 * verifies the package, and hands it to the package manager.
 *
 * Public methods change state as one transition under [lock]; async work
 * runs on [scope] and re-enters the lock before touching state.
 */
class Updater(
    private val context: Context,
    private val http: UpdateHttp,
    private val installer: Installer,
    private val checks: ApkChecks,
    private val settings: UpdateSettings,
    val runningCode: Long,
    val runningName: String,
    internal val dir: File,
    private val scope: CoroutineScope,
    private val io: CoroutineContext = Dispatchers.IO,
) {
    /** Latest actionable remote offer; survives later failures/cancels. */
    var offer by mutableStateOf<Offer?>(null)
        private set

    /** A manual check is running. The startup check does not set it. */
    var checking by mutableStateOf(false)
        private set

    /** The last manual check's outcome. Cleared when the next check starts. */
    var line by mutableStateOf<UpdateNote?>(null)
        private set

    var work by mutableStateOf<Work>(Work.None)
        private set

    /** The update prompt is showing. */
    var dialog by mutableStateOf(false)
        private set

    var atStart by mutableStateOf(settings.atStart)
        private set

    /**
     * Id of the install session in flight, or -1. Status callbacks for
     * any other id are ignored.
     */
    private var session = -1

    private val lock = Any()

    /**
     * The verified payload and its digest, set only once verification
     * passed. [clean] clears it.
     */
    private var passed: Pair<File, ByteArray>? = null

    /** Bumped by each install and cancel, so results of older runs are dropped. */
    private var run = 0

    @Volatile
    internal var startCheck: Job? = null
        private set
    private var job: Job? = null

    private var started = false

    private val file get() = File(dir, FILE)

    init {
        // Start clean: remove leftover downloads and any install session
        // an earlier process left open.
        clean()
        installer.abandonLeftovers()
    }

    fun foreground() {
        // The startup check runs at most once for each Updater, even across repeated foregrounds.
        synchronized(lock) { if (started) return else started = true }
        if (!settings.atStart) return
        startCheck = scope.launch {
            val outcome = check()
            if (outcome is Checked.Available) synchronized(lock) {
                offer = outcome.offer
                // The prompt is not raised over an action that is already in progress.
                if (work == Work.None) dialog = true
            }
        }
    }

    fun checkNow() {
        synchronized(lock) {
            if (checking) return   // re-entry guard: a rapid second tap must not disturb the wait
            checking = true
            line = null
        }
        scope.launch {
            val outcome = check()
            synchronized(lock) {
                when (outcome) {
                    is Checked.Available -> {
                        offer = outcome.offer
                        line = null
                    }
                    Checked.UpToDate -> {
                        // An up-to-date answer withdraws any stale offer, while a failed check
                        // keeps it.
                        offer = null
                        line = UpdateNote.UP_TO_DATE
                    }
                    Checked.Failed -> line = UpdateNote.CHECK_FAILED
                }
                checking = false
            }
        }
    }

    private suspend fun check(): Checked =
        LatestAnswer.checked(http.latest(), runningCode)

    fun switchAtStart(on: Boolean) {
        settings.atStart = on
        atStart = settings.atStart   // read back so a failed write shows
    }

    fun later() { dialog = false }

    /** Close the dialog; a finished action goes back to None. */
    fun closeDialog() = synchronized(lock) {
        dialog = false
        if (work is Work.Ended) work = Work.None
    }

    fun fromSettings() { dialog = false }

    fun install() {
        synchronized(lock) {
            when (val w = work) {
                // Already verified: hand over once installs are allowed,
                // otherwise open the switch again.
                is Work.NeedsSwitch -> {
                    if (installer.canInstall()) handOver(w.offer) else installer.openSwitch()
                    return
                }
                // Downloading, Checking and Installing ignore the tap. Only an idle or finished
                // action starts a new run.
                Work.None, is Work.Ended -> {}
                else -> return
            }
            val target = offer ?: return
            work = Work.Downloading(target, 0L, null)
            val previous = job
            // Bumping the run makes any step or end from earlier runs a no-op.
            val request = ++run
            job = scope.launch {
                // Waiting for the older job also waits for its finally block, so its cleanup
                // cannot delete the file this run is about to download.
                previous?.join()   // let the previous run finish first, no overlap
                fetchAndCheck(target, request)
            }
        }
    }

    /** Cancel is offered in Downloading and Checking: it drops the run,
     *  removes the download and resets the state to None. */
    fun cancel() = synchronized(lock) {
        val w = work
        if (w is Work.Downloading || w is Work.Checking) {
            job?.cancel()
            // The bumped run makes the cancelled job's remaining steps no-ops even if it does not
            // stop at once.
            run++
            clean()
            work = Work.None
        }
    }

    /** Back in the app: if installs were allowed meanwhile, hand over the
     *  verified payload. */
    fun resumed() = synchronized(lock) {
        val w = work
        if (w is Work.NeedsSwitch && installer.canInstall()) handOver(w.offer)
    }

    private suspend fun fetchAndCheck(o: Offer, mine: Int) {
        var keep = false
        try {
            // Leftovers and any earlier verified payload go before the new download. mkdirs
            // recreates the directory that clean removed.
            withContext(io) { clean(); dir.mkdirs() }
            val f = file
            when (http.download(o.url, f) { read, total -> step(mine, Work.Downloading(o, read, total)) }) {
                Fetched.TooLarge -> return end(mine, UpdateNote.TOO_LARGE)
                Fetched.Failed -> return end(mine, UpdateNote.DOWNLOAD_FAILED)
                Fetched.Done -> Unit
            }
            step(mine, Work.Checking(o))
            when (val verdict = withContext(io) { checks.check(f, o) }) {
                is Verdict.Refused -> end(
                    mine,
                    if (verdict.why == Refusal.DAMAGED) UpdateNote.DAMAGED else UpdateNote.NOT_THIS_APP,
                )
                is Verdict.Passed -> synchronized(lock) {
                    // A cancel or a newer install bumped [run] after this verification. Returning
                    // with keep still false lets the finally block delete the file.
                    if (mine != run) return
                    keep = true   // the file now belongs to the handoff
                    passed = f to verdict.sha256
                    if (installer.canInstall()) handOver(o)
                    else {
                        work = Work.NeedsSwitch(o)
                        installer.openSwitch()
                    }
                }
            }
        } finally {
            // NonCancellable: the download is removed even when the job
            // was cancelled.
            if (!keep) withContext(NonCancellable + io) { clean() }
        }
    }

    private fun step(mine: Int, w: Work) = synchronized(lock) {
        // The state check also stops a late progress report from overwriting Installing,
        // NeedsSwitch or Ended after the run moved on.
        if (mine == run && (work is Work.Downloading || work is Work.Checking)) work = w
    }

    private fun end(mine: Int, note: UpdateNote) = synchronized(lock) {
        if (mine == run) end(note)
    }

    /** Hand the verified payload to the package manager. Called under
     *  [lock]; without a verified payload the update ends as damaged. */
    private fun handOver(o: Offer) {
        // [passed] is gone if a cancel, a new download or a failure cleaned up since verification.
        val taken = passed ?: return end(UpdateNote.DAMAGED)
        val (f, digest) = taken
        // The payload is taken once, so a second handover finds nothing to install.
        passed = null
        work = Work.Installing(o)
        scope.launch(io) {
            // The id is stored as soon as the session exists, so a status that arrives before
            // install() returns still matches.
            val handed = installer.install(f, digest) { id -> synchronized(lock) { session = id } }
            synchronized(lock) {
                when (handed) {
                    is Installer.Handed.Committed -> clean()
                    Installer.Handed.Changed -> {
                        session = -1
                        end(UpdateNote.DAMAGED)
                    }
                    Installer.Handed.Failed -> {
                        session = -1
                        end(UpdateNote.REFUSED)
                    }
                }
            }
        }
    }

    /**
     * The status for install session [id]. Returns false when [id] is not
     * the session in flight, true when the status was handled.
     */
    fun installStatus(id: Int, status: Int, confirm: Intent?): Boolean = synchronized(lock) {
        // Without the id check, a status for id -1 would match the "no session" value.
        if (id < 0 || id != session) return false
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            if (confirm != null) {
                try {
                    // The confirmation intent is copied before the flag is added. NEW_TASK is
                    // needed because [context] may be the Application, as in [create].
                    context.startActivity(Intent(confirm).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    return@synchronized true
                } catch (e: RuntimeException) {
                    // No activity to host the confirmation; settled below.
                }
            }
            // The user cannot confirm, so the session is abandoned rather than left open.
            installer.abandon(id)
            session = -1
            end(UpdateNote.REFUSED)
            return@synchronized true
        }
        session = -1
        // A successful session is already finished. Any other outcome abandons it so no session
        // stays open.
        if (status != PackageInstaller.STATUS_SUCCESS) installer.abandon(id)
        end(
            when (status) {
                PackageInstaller.STATUS_SUCCESS -> UpdateNote.INSTALLED
                PackageInstaller.STATUS_FAILURE_ABORTED -> UpdateNote.DECLINED
                PackageInstaller.STATUS_FAILURE_STORAGE -> UpdateNote.NO_SPACE
                else -> UpdateNote.REFUSED
            },
        )
        true
    }

    /** Releases the resources, then shows the terminal state. */
    private fun end(note: UpdateNote) = synchronized(lock) {
        clean()
        work = Work.Ended(note)
    }

    private fun clean() {
        // Drops any verified payload along with the directory.
        passed = null
        dir.deleteRecursively()
    }

    companion object {
        const val DIRECTORY = "update"
        const val FILE = "update.apk"
        const val SETTING_OFF = "update-check-off"

        fun create(app: Application) = Updater(
            context = app,
            http = UpdateHttp(),
            installer = Installer(app),
            checks = ApkChecks(app.packageManager, app.packageName, BuildConfig.VERSION_CODE.toLong()),
            // Kept out of backups.
            settings = FileUpdateSettings(File(app.noBackupFilesDir, SETTING_OFF)),
            runningCode = BuildConfig.VERSION_CODE.toLong(),
            runningName = BuildConfig.VERSION_NAME,
            dir = File(app.cacheDir, DIRECTORY),
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
        )
    }
}
