package com.galteno.app.android

import com.galteno.app.core.ApprovalFailure
import com.galteno.app.core.Clock
import com.galteno.app.core.Deadlines
import com.galteno.app.core.PairingFlow
import com.galteno.app.core.RequestKind
import com.galteno.app.core.ServerEntry
import com.galteno.app.core.WaitingList

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AppController(
    private val list: ServerList,
    internal val push: PushSupport,
    internal val clock: Clock,
    private val notifications: NotificationAccess,
    private val homeRefreshMillis: Long,
) {
    /**
     * Keyed by server id. It is written from loads running in parallel on Dispatchers.Default, and
     * holds true only if the latest answer was a loaded list.
     */
    internal val answered: ConcurrentMap<String, Boolean> = ConcurrentHashMap()
    /**
     * With SupervisorJob, one failing load or registration does not cancel the other jobs in this
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Read from background coroutines as well as from the caller's thread.
     */
    @Volatile internal var adding: Adding? = null
    @Volatile private var homeActive = false
    @Volatile private var servers: List<PairedServer> = emptyList()
    @Volatile private var unavailable: List<ServerEntry> = emptyList()

    private var askedAtStart = false
    private var askedByPerson = false
    private val screenLock = Any()
    private var homeJobs: List<Job> = emptyList()
    /** The background job working on an open request. */
    private var job: Job? = null

    /**
     * Kept as a field so that dispose can recognise its own listener by identity.
     */
    private val tokenListener: (String) -> Unit = { connectPush() }

    /** Rebuilds the settings screen if it is the one showing. */
    internal fun refreshSettings() {
        if (screen is Screen.Settings) {
            screen = settingsScreen()
        }
    }

    /** Everything known, shown while the servers are still being asked. */
    internal fun homeLoading(): List<HomeServer> =
        servers.map { HomeServer(tagOf(it), HomeList.Loading) } +
            unavailable.filter { it.state == ServerEntry.State.PAIRED }
                .map { HomeServer(list.tagOf(it), HomeList.Failed(ApprovalFailure.KEYS_NOT_READ)) }

    /** Shows the list right away, every server still loading. */
    fun showHome() {
        if (!isPaired()) return
        cameForARequest = false
        // A server still being added is given up unless its pairing is underway.
        adding?.let { adding ->
            if (adding.flow.state !is PairingFlow.State.Underway) {
                abandonAdding()
            }
        }
        leaveRequest()
        // An existing list keeps what it already shows rather than going back to loading.
        if (screen !is Screen.Home) screen = Screen.Home(homeLoading())
    }

    /** The list is open, so it starts keeping itself up to date. */
    fun homeVisible() {
        if (!isPaired()) return
        refreshNotifications()
        if (!askedAtStart) {
            // Offered once, the first time the list shows, and only where the phone can still ask.
            askedAtStart = true
            if (notificationsOff && notifications.canAsk) notificationStep = NotificationStep.ASK
        }
        // Cancels loops from any earlier call first, so calling this twice never polls a server
        // twice.
        homeHidden()
        homeActive = true
        // One loop per server known right now. Servers added later are not polled until this runs
        // again.
        homeJobs = servers.map { loop(it) }
    }

    /** Asks one server again and again until the job is cancelled. */
    private fun loop(s: PairedServer): Job = scope.launch { while (isActive) { load(s); delay(homeRefreshMillis) } }

    /** Checks again whether notifications are wanted but switched off on the phone. */
    fun refreshNotifications() {
        // True only when notifications are wanted, a server is paired, and the phone has them
        // disabled.
        notificationsOff = wantsNotifications && isPaired() && !notifications.enabled()
        // The settings screen shows this too.
        refreshSettings()
    }

    /** Asks for the notification permission, or opens the phone's settings where it cannot be asked. */
    fun allowNotifications() {
        if (!notificationsOff) return
        if (notifications.canAsk) {
            // Only a prompt the person asked for may lead on to the settings after a refusal.
            askedByPerson = true
            notificationStep = NotificationStep.ASK
        } else notificationStep = NotificationStep.SETTINGS
    }

    /** The phone answered the permission prompt. */
    fun notificationsAnswered(granted: Boolean, rationaleBefore: Boolean, rationaleAfter: Boolean) {
        // Taken and cleared on the spot, so a second result is not counted again.
        val byPerson = askedByPerson
        askedByPerson = false
        // What the phone now says is checked rather than the reported answer alone.
        refreshNotifications()
        // Refused without any rationale: only the phone's own settings can still turn it on.
        if (!granted && byPerson && !rationaleBefore && !rationaleAfter && notificationsOff) notificationStep = NotificationStep.SETTINGS
    }

    /** The notification step was closed. */
    fun notificationStepDone() {
        notificationStep = null
    }

    /** The list left the screen, so stop asking the servers. */
    fun homeHidden() {
        homeActive = false
        homeJobs.forEach { it.cancel() }
        homeJobs = emptyList()
    }

    /** Asks every server again, showing that the list is refreshing meanwhile. */
    fun refresh() {
        updateHome { it.copy(refreshing = true) }
        // The unavailable servers are tried again too.
        retryUnavailable()
        // Taken once, so a later change to servers does not affect this refresh.
        val snapshot = servers
        scope.launch {
            // coroutineScope returns only after every load has finished, so refreshing is cleared
            // after the last answer.
            coroutineScope { snapshot.forEach { launch { load(it) } } }
            updateHome { it.copy(refreshing = false) }
        }
    }

    internal suspend fun load(s: PairedServer) {
        val result = s.list()
        // Removed while it was asking: what came back belongs to a server that no longer exists.
        if (server(s.id) == null) return
        // Remembers whether the server answered.
        answered[s.id] = result is WaitingList.Loaded
        updateHome { home ->
            val shown = when (result) {
                is WaitingList.Loaded -> HomeList.Loaded(result.requests)
                is WaitingList.Failed -> HomeList.Failed(result.why)
            }
            home.with(tagOf(s), shown)
        }
    }

    /** Change the list only while it is still on the screen (the user may be elsewhere). */
    private fun updateHome(change: (Screen.Home) -> Screen.Home) {
        // Each load does a read-modify-write of the same screen. The lock keeps parallel loads
        // from overwriting each other's results.
        synchronized(screenLock) {
            (screen as? Screen.Home)?.let { screen = change(it) }
        }
    }

    /** Listens for new push tokens while push is available and a server is paired. */
    private fun connectPush() {
        // Otherwise the current listener is left unchanged.
        if (push.provider != null && servers.isNotEmpty()) PushTokens.listener = tokenListener
    }

    /** Called when the app comes to the front: refresh the push token on the server, and the list. */
    fun foreground() {
        // An unreadable list starts over, unless a server is being added.
        if (list.unreadable && adding == null) start() else retryUnavailable()
        askServerAgain()
        refreshNotifications()
        push.provider ?: return   // no push → nothing to register
        val now = servers
        // With no servers, no token is ever fetched, because the lazy async below is never
        // created.
        if (now.isEmpty()) return
        // The token is the same for all of them and is fetched only once it is needed.
        val token = scope.async(start = CoroutineStart.LAZY) { push.token() }
        // Every server gets the same Deferred, so the token is fetched once and then shared.
        now.forEach { server -> scope.launch { server.registerPush(token) } }
    }

    /** Asks the server again once the website has not answered in time. */
    fun askServerAgain() {
        val run = adding ?: return
        // Only a run that is waiting for the website and marked overdue is retried.
        if ((run.flow.state as? PairingFlow.State.WaitingForWebsite)?.overdue != true) return
        run.askAgain = true
        val current = run.job
        // A drive that is still running is not joined by a second one. The restart waits until the
        // current one completes.
        if (current?.isActive == true) current.invokeOnCompletion {
            // The setup may have finished meanwhile; start again only if this run is still the current one.
            if (run.askAgain && adding === run && run.job === current) run.job = scope.launch { drive(run) }
        } else run.job = scope.launch { drive(run) }
    }

    /** Called by the host once it goes away - takes the token wiring with it. */
    fun dispose() {
        // Cleared only if the listener is still this controller's own, so a newer listener is left
        // in place.
        if (PushTokens.listener === tokenListener) PushTokens.listener = null
    }

    /** Opens a request picked from the home list. */
    fun open(entry: HomeEntry) {
        val server = server(entry.server.id) ?: return
        val request = entry.request
        when (request.kind) {
            RequestKind.ACTION -> {
                openRequest(
                    server.id, request.id,
                    answers = request.answers,
                    deadline = Deadlines.of(RequestKind.ACTION, request.expiresAt, clock.nowMillis()),
                    answersNote = request.answersNote,
                )
            }

            RequestKind.SIGNIN -> {
                // List polling and any open request job are stopped before the sign-in screen
                // replaces the current one.
                homeHidden(); job?.cancel(); server.approvals.dismiss()
                screen = Screen.Request(
                    tag = tagOf(server), id = request.id,
                    state = RequestState.AskNumber(),
                    kind = RequestKind.SIGNIN, summary = request.summary,
                    deadlineAt = Deadlines.of(RequestKind.SIGNIN, request.expiresAt, clock.nowMillis()),
                )
            }

            RequestKind.SIGNIN_SWITCH -> openSwitch(
                server, request.id,
                deadline = Deadlines.of(RequestKind.SIGNIN_SWITCH, request.expiresAt, clock.nowMillis()),
            )

            RequestKind.SENT -> {
                // Opened only when the request says what was sent.
                request.sentKind?.let { kind ->
                    openSent(
                        server, request.id, sentKind = kind,
                        deadline = Deadlines.of(RequestKind.SENT, request.expiresAt, clock.nowMillis()),
                    )
                }
            }

            // Unknown kinds open nothing.
            RequestKind.UNKNOWN -> Unit
        }
    }

    companion object

}
