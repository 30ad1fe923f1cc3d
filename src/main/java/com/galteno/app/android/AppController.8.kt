package com.galteno.app.android

import com.galteno.app.core.MailProof
import com.galteno.app.core.ServerEntry
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class AppController internal constructor(
    private val scope: CoroutineScope,
    private val list: ServerList,
    internal val push: PushSupport,
    private val notifications: NotificationAccess,
    private val phone: PhoneState,
    internal val checkCalls: BlockingCalls,
    // Time limit for a blocking call made during the check.
    internal val checkDeadlineMillis: Long,
) {
    private var checkJob: Job? = null
    private var checkRun = 0
    private val screenLock = Any()

    @Volatile
    private var servers: List<PairedServer> = emptyList()

    @Volatile
    private var unavailable: List<ServerEntry> = emptyList()

    private val detailsJobs: ConcurrentMap<String, DetailsJob> = ConcurrentHashMap()

    private class DetailsJob(val job: Job, val enrolling: Boolean)

    private fun runCheck() {
        checkJob?.cancel()
        // Each run gets a new number, so updates from a cancelled or older run fail the check in
        // updateCheck and are dropped.
        checkRun++
        val run = checkRun
        val asked = servers
        // Paired entries whose keys could not be read are shown as needing attention.
        val unread = unavailable.filter { it.state == ServerEntry.State.PAIRED }
        // Rows list asked servers first, then paired entries whose keys could not be read.
        val rows = asked.map { ServerCheckState(tagOf(it)) } +
            unread.map {
                ServerCheckState(
                    list.tagOf(it),
                    listOf(CheckLine(CheckKind.KEYS_NOT_READ, Mark.ATTENTION)),
                )
            }
        screen = Screen.Check(CheckState(true, rows))
        checkJob = scope.launch {
            // coroutineScope waits for the phone check and every server check before running is
            // set to false.
            coroutineScope {
                launch {
                    val lines = phoneLines()
                    updateCheck(run) { it.copy(phone = lines) }
                }
                for (s in asked) launch { checkServer(run, s) }
            }
            updateCheck(run) { it.copy(running = false) }
        }
    }

    internal fun proofLine(id: String): CheckLine {
        // A fingerprint is shown only for entries proven by mail that have a PC key.
        val key = list[id]?.takeIf { it.provenByMail }?.pcKey
        return if (key != null) {
            CheckLine(CheckKind.PC_KEY_PROVEN, Mark.OK, detail = MailProof.keyFingerprint(key))
        } else {
            CheckLine(CheckKind.NOT_PROVEN_BY_MAIL, Mark.ATTENTION)
        }
    }

    /** Applies [change] only while the check screen of this [run] is still shown. */
    internal fun updateCheck(run: Int, then: () -> Unit = {}, change: (CheckState) -> CheckState) {
        // Parallel checks all read and replace screen, so the lock stops one update from
        // overwriting another.
        synchronized(screenLock) {
            val c = screen as? Screen.Check
            if (c != null && run == checkRun) {
                screen = Screen.Check(change(c.state))
                then()
            }
        }
    }

    internal suspend fun phoneLines(): List<CheckLine> {
        val lines = ArrayList<CheckLine>()
        val facts = when (
            val done = checkCalls.call("phone", CheckCall.PHONE_FACTS, checkDeadlineMillis) {
                PhoneFacts(
                    notifications.enabled(),
                    phone.channelBlocked(),
                    phone.screenLockSet(),
                    phone.biometric(),
                    phone.batteryRestricted(),
                    phone.lastWake(),
                )
            }
        ) {
            is Blocked.Done -> done.result.getOrNull()
            else -> null
        }
        // A call that did not finish or that failed gives a single not-checked line in place of
        // all fact lines.
        if (facts == null) {
            lines += CheckLine(CheckKind.PHONE_NOT_CHECKED, Mark.NOT_CHECKED)
        } else {
            if (wantsNotifications) {
                lines += if (facts.notifications) {
                    CheckLine(CheckKind.NOTIFICATIONS_ALLOWED, Mark.OK)
                } else {
                    CheckLine(CheckKind.NOTIFICATIONS_OFF, Mark.ATTENTION, CheckFix.ALLOW_NOTIFICATIONS)
                }
                lines += when (facts.channelBlocked) {
                    false -> CheckLine(CheckKind.CHANNEL_OK, Mark.OK)
                    true -> CheckLine(CheckKind.CHANNEL_BLOCKED, Mark.ATTENTION, CheckFix.CHANNEL_SETTINGS)
                    null -> CheckLine(CheckKind.CHANNEL_UNKNOWN, Mark.NOT_CHECKED)
                }
            }
            lines += if (facts.screenLock) {
                CheckLine(CheckKind.SCREEN_LOCK_SET, Mark.OK)
            } else {
                CheckLine(CheckKind.SCREEN_LOCK_NONE, Mark.ATTENTION, CheckFix.SECURITY_SETTINGS)
            }
            lines += when (facts.biometric) {
                BiometricState.READY -> CheckLine(CheckKind.BIOMETRIC_READY, Mark.OK)
                BiometricState.NONE_ENROLLED ->
                    CheckLine(CheckKind.BIOMETRIC_NONE, Mark.ATTENTION, CheckFix.SECURITY_SETTINGS)
                BiometricState.NO_HARDWARE -> CheckLine(CheckKind.BIOMETRIC_NO_SENSOR, Mark.ATTENTION)
                BiometricState.UNAVAILABLE, BiometricState.UPDATE_REQUIRED ->
                    CheckLine(CheckKind.BIOMETRIC_UNAVAILABLE, Mark.ATTENTION)
                BiometricState.UNKNOWN -> CheckLine(CheckKind.BIOMETRIC_UNKNOWN, Mark.NOT_CHECKED)
            }
        }
        if (push.provider == null) {
            lines += CheckLine(CheckKind.PUSH_ADDRESS_PLAIN, Mark.NOT_CHECKED)
        } else {
            val token = when (
                val done = checkCalls.call("phone", CheckCall.PUSH_ADDRESS, minOf(5000L, checkDeadlineMillis)) {
                    push.token()
                }
            ) {
                is Blocked.Done -> done.result.getOrNull()
                else -> null
            }
            lines += if (token != null) {
                CheckLine(CheckKind.PUSH_ADDRESS_OK, Mark.OK)
            } else {
                CheckLine(CheckKind.PUSH_ADDRESS_NONE, Mark.ATTENTION)
            }
        }
        if (facts != null) {
            // Every battery line offers the settings fix, even when unrestricted or unknown.
            lines += when (facts.battery) {
                true -> CheckLine(CheckKind.BATTERY_RESTRICTED, Mark.ATTENTION, CheckFix.BATTERY_SETTINGS)
                false -> CheckLine(CheckKind.BATTERY_UNRESTRICTED, Mark.OK, CheckFix.BATTERY_SETTINGS)
                null -> CheckLine(CheckKind.BATTERY_UNKNOWN, Mark.NOT_CHECKED, CheckFix.BATTERY_SETTINGS)
            }
            if (wantsNotifications) {
                lines += facts.lastWake?.let { CheckLine(CheckKind.LAST_WAKE, Mark.OK, time = it) }
                    ?: CheckLine(CheckKind.LAST_WAKE_NONE, Mark.NOT_CHECKED)
            }
        }
        return lines
    }

    fun setDetails(on: Boolean) {
        val p = screen as? Screen.ServerPage ?: return
        val s = server(p.info.tag.id) ?: return
        // While a details job runs for this server, the page only shows busy and no second job
        // starts.
        if (detailsBusy(s.id)) {
            screen = p.copy(detailsBusy = true)
            return
        }
        // A job starts only when details can be shown, the value actually changes and no job is
        // pending; confirmations, errors and notices are cleared first.
        if (!p.detailsBusy && p.info.showDetails && on != p.info.details) {
            screen = p.copy(
                confirmForget = false,
                error = null,
                confirmReset = false,
                detailsBusy = true,
                notice = null,
            )
            detailsJob(s.id, on) { applyDetails(s, on) }
        }
    }

    private fun detailsBusy(id: String): Boolean = detailsJobs.containsKey(id)

    val detailsRunning: Set<String>
        get() = detailsJobs.keys.toSet()

    /** Runs [block] as the only details job of server [id]; false when one is already running. */
    private fun detailsJob(id: String, enrolling: Boolean, block: suspend () -> Unit): Boolean {
        // Starting lazily means the block cannot run or finish before the entry is in the map and
        // the completion handler is set, so the handler always finds its own entry to remove.
        val job = scope.launch(start = CoroutineStart.LAZY) { block() }
        val d = DetailsJob(job, enrolling)
        if (detailsJobs.putIfAbsent(id, d) != null) {
            // The lazy job never started, so cancelling it means the block never runs.
            job.cancel()
            return false
        }
        job.invokeOnCompletion {
            // Removes only this job's entry, never a newer one registered under the same id.
            detailsJobs.remove(id, d)
            val page = screen as? Screen.ServerPage
            // Clears busy only if the page still shows this server, refreshing its info and
            // keeping the old info when infoOf returns null.
            if (page != null && page.info.tag.id == id && page.detailsBusy) {
                screen = page.copy(info = infoOf(id) ?: page.info, detailsBusy = false)
            }
        }
        job.start()
        return true
    }
}
