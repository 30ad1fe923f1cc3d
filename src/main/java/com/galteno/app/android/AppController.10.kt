package com.galteno.app.android

import com.galteno.app.core.PairingFlow
import com.galteno.app.core.PhoneApi
import com.galteno.app.core.PhoneProtocol
import com.galteno.app.core.ServerColours
import com.galteno.app.core.ServerEntry
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppController {

    private val vaults: KeyVaults
    private val notifications: NotificationAccess
    internal val notices: NoticeBoard
    private val list: ServerList
    private val scope: CoroutineScope
    private val screenLock = Any()
    private var job: Job? = null

    @Volatile private var servers: List<PairedServer> = emptyList()
    @Volatile private var unavailable: List<ServerEntry> = emptyList()
    @Volatile internal var adding: Adding? = null

    /**
     * Keyed by server id, so forgetting a server can find and cancel its details job.
     */
    private val detailsJobs: ConcurrentMap<String, DetailsJob> = ConcurrentHashMap()
    private var deviceCheckFromCheck = false

    private class PhoneFacts(
        val notifications: Boolean,
        val channelBlocked: Boolean?,
        val screenLock: Boolean,
        val biometric: BiometricState,
        val battery: Boolean?,
        val lastWake: Long?,
    )

    /** A server being added, with its pairing flow and the screen it last showed. */
    internal class Adding(val id: String, val vault: KeyVault) {
        lateinit var flow: PairingFlow
        @Volatile var name: String? = null
        @Volatile var shown: Screen? = null
        @Volatile var job: Job? = null
        @Volatile var askAgain: Boolean = false

        /**
         * True only while a job exists and is still active.
         */
        val inFlight: Boolean get() = job?.isActive == true

        /** Whether the job is still running or the pairing is still underway. */
        val goingOn: Boolean get() = inFlight || flow.state is PairingFlow.State.Underway
    }

    private class DetailsJob(val job: Job, val enrolling: Boolean)

    /** Opens the request a notification points at, or Home with a notice if its server is gone. */
    fun openFromNotification(serverId: String, requestId: String, answer: String?, note: QuickNote?) {
        if (!isPaired()) return
        /**
         * A pairing step that is still running keeps its screen; a notification tap must not pull
         * the user away from it.
         */
        if (adding?.inFlight == true && isPairingScreen(screen)) return
        setCameForARequest(true)
        homeHidden()
        /**
         * Stop whatever the previous screen was loading and dismiss the request it showed, so two
         * requests never load at once.
         */
        job?.cancel()
        (screen as? Screen.Request)?.let { server(it.server.id)?.approvals?.dismiss() }
        val s = server(serverId)
        /**
         * An unknown server or a malformed request id both fall back to Home with a notice instead
         * of opening a request.
         */
        if (s == null || !PhoneApi.isRequestId(requestId)) {
            screen = Screen.Home(homeLoading(), notice = HomeNotice.SERVER_GONE)
            return
        }
        screen = Screen.Request(
            tagOf(s),
            requestId,
            RequestState.Loading,
            quickNote = note,
        )
        job = scope.launch {
            approveFromNotification(s, requestId, note, answer)
        }
    }

    fun showHome(notice: HomeNotice?) {
        if (!isPaired()) return
        showHome()
        setCameForARequest(true)
        // The notice is applied only when showHome actually left a Home screen.
        if (notice != null) (screen as? Screen.Home)?.let { screen = it.copy(notice = notice) }
    }

    fun openDeviceCheck() {
        // Back from the device check returns to the screen it was opened from, Check or Settings.
        deviceCheckFromCheck = screen is Screen.Check
        screen = Screen.DeviceCheck
    }

    fun askRename() {
        val p = screen as? Screen.ServerPage ?: return
        screen = p.copy(
            choosingColour = false, confirmForget = false,
            rename = p.info.tag.label, labelRejected = false,
        )
    }

    fun editRename(text: String) {
        val p = screen as? Screen.ServerPage ?: return
        // Typing is ignored unless a rename is open.
        if (p.rename == null) return
        screen = p.copy(rename = text, labelRejected = false)
    }

    fun saveRename() {
        val p = screen as? Screen.ServerPage ?: return
        val label = p.rename ?: return
        // A rejected label keeps the typed text so the user can correct it.
        if (!PhoneProtocol.isValidLabel(label)) {
            screen = p.copy(labelRejected = true)
            return
        }
        val e = list.get(p.info.tag.id) ?: return
        changed(e.with(label = label))
        // Rebuilding the page from stored info closes the rename field; if the info is gone, the
        // old screen stays.
        screen = Screen.ServerPage(infoOf(e.id) ?: return)
    }

    fun cancelRename() {
        val p = screen as? Screen.ServerPage ?: return
        screen = p.copy(rename = null, labelRejected = false)
    }

    fun askColour() {
        val p = screen as? Screen.ServerPage ?: return
        screen = p.copy(confirmForget = false, rename = null, choosingColour = true)
    }

    fun chooseColour(colour: String) {
        val p = screen as? Screen.ServerPage ?: return
        // Colours are accepted only while the picker is open and only from the allowed set.
        if (!p.choosingColour || colour !in ServerColours.SET) return
        val e = list.get(p.info.tag.id) ?: return
        changed(e.with(colour = colour))
        screen = Screen.ServerPage(infoOf(e.id) ?: return)
    }

    fun cancelColour() {
        val p = screen as? Screen.ServerPage ?: return
        screen = p.copy(choosingColour = false)
    }

    /**
     * Write a changed entry and put it everywhere at once: the paired server,
     * the unavailable list and the Home rows.
     */
    private fun changed(entry: ServerEntry) {
        list.put(entry)
        server(entry.id)?.renamed(entry)
        unavailable = unavailable.map { if (it.id == entry.id) entry else it }
        updateHome { h ->
            h.copy(servers = h.servers.map { if (it.server.id == entry.id) it.copy(tag = list.tagOf(entry)) else it })
        }
        retag()
    }

    fun askForget() {
        val p = screen as? Screen.ServerPage ?: return
        screen = p.copy(choosingColour = false, rename = null, confirmForget = true)
    }

    fun cancelForget() {
        val p = screen as? Screen.ServerPage ?: return
        screen = p.copy(confirmForget = false)
    }

    fun forget() {
        val p = screen as? Screen.ServerPage ?: return
        // Forgetting happens only after the confirmation step was shown.
        if (!p.confirmForget) return
        forgetServer(p.info.tag.id)
        // With nothing paired left, go to an ongoing pairing or Start instead of Settings.
        screen = if (isPaired()) settingsScreen() else elsewhere()
    }

    /** The screen of a pairing still going on, otherwise Start. */
    private fun elsewhere(): Screen =
        adding?.takeIf { it.goingOn }?.shown ?: Screen.Start(list.refusalToAdd())

    /** Removes a server, whether it is paired, being added or unavailable. */
    private fun forgetServer(id: String) {
        homeHidden()
        detailsJobs[id]?.let {
            // Once the details job has stopped, delete the stored peek unless
            // the server has been added back meanwhile.
            it.job.cancel()
            it.job.invokeOnCompletion {
                if (list.get(id) == null) runCatching { vaults.of(id).deletePeek() }
            }
        }
        val s = server(id)
        if (s != null) {
            // The server leaves the in-memory list before it is forgotten and removed from
            // storage.
            servers = servers.filter { it.id != id }
            s.forget()
            list.remove(id)
        } else if (adding?.id == id) {
            abandonAdding()
        } else {
            unavailable = unavailable.filter { it.id != id }
            drop(id, vaults.of(id))
        }
        notices.clear(id)
        // With no paired servers left, the controller's resources are released.
        if (servers.isEmpty()) dispose()
        refreshNotifications()
    }

    /** Whether [back] has somewhere to go from the current screen. */
    val handlesBack: Boolean
        get() = when (val s = screen) {
            is Screen.Home, is Screen.Start, is Screen.ServerPage, is Screen.DeviceCheck,
            is Screen.Check, is Screen.Recovery, is Screen.Found, is Screen.Outcome, is Screen.Request -> true
            is Screen.ConfirmHost -> !s.busy
            is Screen.Reconnect, is Screen.Settings, is Screen.FirstUse, is Screen.Locked -> isPaired()
            else -> false
        }

    /** Handles a back press; false leaves it to the system. */
    fun back(): Boolean = when (val s = screen) {
        is Screen.Home -> { showHome(); true }
        is Screen.Start -> {
            if (isPaired()) showHome() else screen = elsewhere()
            true
        }
        is Screen.ServerPage -> {
            // Back closes an open dialog first, checked in this order, and leaves the page only
            // when none is open.
            when {
                s.confirmForget -> cancelForget()
                s.rename != null -> cancelRename()
                s.choosingColour -> cancelColour()
                else -> openSettings()
            }
            true
        }
        is Screen.DeviceCheck -> {
            if (deviceCheckFromCheck) openCheck() else openSettings()
            true
        }
        is Screen.Check, is Screen.Recovery -> {
            openSettings()
            true
        }
        is Screen.Found, is Screen.ConfirmHost, is Screen.Outcome -> {
            // While the host confirmation is busy, the press is still consumed but does nothing.
            if ((s as? Screen.ConfirmHost)?.busy != true) backToStart()
            true
        }
        is Screen.Request -> { showHome(); true }
        is Screen.Reconnect -> {
            // Returning false when nothing is paired lets the system handle the press.
            if (isPaired()) openSettings() else return false
            true
        }
        is Screen.Settings, is Screen.FirstUse, is Screen.Locked -> {
            if (isPaired()) showHome() else return false
            true
        }
        else -> false
    }

    companion object
}
