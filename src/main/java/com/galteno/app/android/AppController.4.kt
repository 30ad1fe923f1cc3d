package com.galteno.app.android

import com.galteno.app.core.PairingFailure
import com.galteno.app.core.PairingFlow
import com.galteno.app.core.PhoneProtocol
import com.galteno.app.core.ServerEntry
import com.galteno.app.core.Servers
import com.galteno.app.core.WaitingList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Runs pairing and the home screen's server work. The attempt in `adding` is compared by identity,
 * so a replaced or abandoned attempt can no longer change the screen or the list.
 */
class AppController(
    /** The scope all server work runs in. */
    private val scope: CoroutineScope,
    private val list: ServerList,
    /** How long the pairing loop waits between polls. */
    private val pollMillis: Long,
    /** How long a freshly paired server is given to report its accent colour. */
    private val lookMillis: Long,
) {

    /** The pairing in flight, null when no pairing from a website is under way. */
    @Volatile
    internal var adding: Adding? = null

    /** Whether the details offer has already been shown. */
    private var askedAtStart = false

    /** Whether the home screen's server loops are running. */
    @Volatile
    private var homeActive = false

    /** Pairings that ended out of sight, added to the next home screen as cards. */
    private val pairingNotices = mutableListOf<PairingEndedNotice>()

    /** Per server id, whether its approval list has answered. Shared with the background loops. */
    internal val answered: ConcurrentMap<String, Boolean> = ConcurrentHashMap()

    /** Guards the screen, so a result check and the replacing cannot interleave. */
    private val screenLock = Any()

    @Volatile
    private var servers: List<PairedServer> = emptyList()

    private var homeJobs: List<Job> = emptyList()

    /** Polls the pairing flow and shows each state until it settles, the attempt is replaced, or the job stops. */
    internal suspend fun drive(a: Adding) {
        // The loop ends once `adding` is cleared or points to a newer attempt, so an old loop
        // never shows stale states.
        while (coroutineContext.isActive && adding === a) {
            if (a.flow.retrying) {
                (a.shown as? Screen.Word)?.let { showPairing(a, it.copy(checking = true)) }
            }
            // Read and cleared before the step, so a request made while the step runs stays set
            // for the overdue check below.
            val ask = a.askAgain
            a.askAgain = false
            val state = a.flow.step(ask)
            // A false result means this attempt no longer owns the screen, so polling stops.
            if (!showState(a, state)) return
            // An overdue website wait stops polling unless another check was asked for meanwhile.
            if (state is PairingFlow.State.WaitingForWebsite && state.overdue && !a.askAgain) return
            delay(pollMillis)
        }
    }

    /** The person typed in the word field. */
    fun editWord(text: String) {
        val w = screen as? Screen.Word ?: return
        // The text is frozen while a check runs, so the word being checked matches what is shown.
        if (w.checking) return
        val next = w.copy(text = text, wrong = false, checking = false)
        val it = adding
        // Keeps the recorded pairing screen in step, so returning to pairing shows the typed text.
        if (it != null && it.shown is Screen.Word) it.shown = next
        screen = next
    }

    /** The person tapped Check on the word screen. */
    fun checkWord() {
        val w = screen as? Screen.Word ?: return
        val a = adding ?: return
        if (w.checking) return
        // Only one job may drive the flow, so the running poll is cancelled before the check
        // starts.
        a.job?.cancel()
        showPairing(a, w.copy(wrong = false, checking = true, notFound = false, expired = false))
        a.job = scope.launch {
            val state = a.flow.checkWord(w.text)
            // After the check the loop resumes polling from the new state.
            if (showState(a, state)) drive(a)
        }
    }

    /** The person chose to pair without the mail check. */
    fun pairWithoutMailCheck() {
        if (screen !is Screen.NoMailCheck) return
        val a = adding ?: return
        a.job?.cancel()
        a.job = scope.launch {
            val state = a.flow.pairWithoutMailCheck()
            if (showState(a, state)) drive(a)
        }
    }

    /** Records the pairing screen, and shows it when pairing is in front or [always] is set. */
    private fun showPairing(a: Adding, next: Screen, always: Boolean = false) {
        if (adding !== a) return
        val onScreen = always || onPairingScreen(a)
        a.shown = next
        if (onScreen) screen = next
    }

    /**
     * Stores a finished pairing, shows it where the user is, and starts the follow-up work.
     */
    private fun paired(a: Adding, p: PairingFlow.State.Paired) {
        if (adding !== a) return
        val onScreen = onPairingScreen(a)
        val waiting = list.get(a.id) ?: return
        val item = ServerEntry.State.PAIRED
        // An entry that is paired again is no longer forgotten. A name from the session replaces
        // the stored account only when it is a valid account.
        val entry = waiting.with(
            state = item,
            forgottenAt = 0L,
            pc = p.pcKey,
            relayPath = null,
            account = p.session?.yourName?.takeIf { PhoneProtocol.isValidAccount(it) }
                ?: waiting.account,
        )
        list.put(entry)
        val server = serverOf(entry, p.keys, a.vault)
        servers += server
        adding = null                            // the attempt is over
        if (onScreen) {
            screen = Screen.Paired(
                person = p.session?.yourName,
                phoneName = p.session?.deviceName ?: entry.name,
                code = p.fingerprint,
                serverId = server.id,
                details = if (wantsNotifications) DetailsOffer.ASK else DetailsOffer.NONE,
            )
            // Stops the details offer from being shown a second time.
            askedAtStart = true
        } else {
            updateHome { h -> h.with(tagOf(server), HomeList.Loading) }
            // Loops are added only while the home loops run. Otherwise they start with the next
            // home screen.
            if (homeActive) homeJobs += loop(server)
            refreshSettings()
        }
        refreshNotifications()
        connectPush()
        scope.launch { server.announce() }
        scope.launch { lookFor(server) }
        // Without a session from pairing, the first approval list supplies the names.
        if (p.session == null) scope.launch { firstSession(server) }
    }

    /**
     * Reads the first approval list after a pairing that brought no session,
     * and fills the names and any failure into the paired screen.
     */
    private suspend fun firstSession(s: PairedServer) {
        val list = s.list()
        // The server was removed during the read, so its result is dropped.
        if (server(s.id) == null) return
        answered[s.id] = list is WaitingList.Loaded
        val opened = s.approvals.opened
        synchronized(screenLock) {
            val sc = screen as? Screen.Paired ?: return
            if (sc.serverId != s.id) return
            screen = sc.copy(
                person = opened?.yourName ?: sc.person,
                phoneName = opened?.deviceName ?: sc.phoneName,
                pairingProblem = (list as? WaitingList.Failed)?.why,
            )
        }
    }

    /**
     * Asks a freshly paired server for its accent colour and stores it, or a free colour
     * when it has none. Rows that share a PC's address are left alone.
     */
    private suspend fun lookFor(s: PairedServer) {
        val asked = list.get(s.id)
        // Checked before and after the look, because the look can take up to `lookMillis` and rows
        // may change meanwhile.
        if (asked != null && Servers.sharesAddress(list.entries, asked)) return   // a same-PC row keeps its colour
        val accent = s.look(lookMillis)
        val watched = list.get(s.id) ?: return
        if (Servers.sharesAddress(list.entries, watched)) return     // shares an address by now
        val want = accent ?: list.freeColour(s.id)
        // An unchanged colour is not written back.
        if (want != watched.colour) {
            changed(watched.with(colour = want))
        }
    }

    /** The pairing failed: say why, where the user can see it. */
    private fun pairingEnded(a: Adding, why: PairingFailure, always: Boolean = false, heldUntil: String? = null) {
        if (adding !== a) return
        val onScreen = always || onPairingScreen(a)
        // The host is read before abandonAdding drops what the attempt stored. With no host, no
        // card is left.
        val host = hostOf(a.shown)
            ?: list.get(a.id)?.record?.hostAndPort
            ?: (a.flow.state as? PairingFlow.State.Scanned)?.link?.hostAndPort
        abandonAdding()
        // Pairings that end out of sight leave cards that pile up until the home screen shows them.
        if (onScreen || !isPaired) {
            screen = Screen.Start(failure = why, retryAfter = heldUntil)
        } else {
            refreshSettings()
            if (host != null) synchronized(screenLock) {
                pairingNotices.add(PairingEndedNotice(host = host, why = why, heldUntil = heldUntil))
                val home = screen
                if (home is Screen.Home) screen = home    // a screen re-set shows the cards at once
            }
        }
    }

    /**
     * Attaches the pending pairing notices to a Home screen before it is published,
     * then empties the buffer.
     */
    private fun withPairingNotices(value: Screen): Screen = synchronized(screenLock) {
        // Notices stay buffered until a Home screen is published.
        if (value !is Screen.Home || pairingNotices.isEmpty()) return value
        val carried = value.copy(pairingEnded = value.pairingEnded + pairingNotices)
        pairingNotices.clear()
        carried
    }

    /** The person backed out of pairing before it finished. */
    fun cancelPairing() {
        if (adding == null) return
        abandonAdding()
        screen = if (isPaired) Screen.Home(homeLoading()) else elsewhere()
    }

    /** Stops the pairing attempt and drops what it stored. */
    private fun abandonAdding() {
        val a = adding ?: return
        adding = null   // silences the attempt already (pairingEnded checks this)
        a.job?.cancel()
        // The flow is reset after the job is cancelled, so the cancelled job does not step it
        // again.
        a.flow.reset()
        drop(a.id, a.vault)
        // Drop again once the job has stopped, in case it stored something while being cancelled.
        a.job?.invokeOnCompletion { drop(a.id, a.vault) }
    }
}
