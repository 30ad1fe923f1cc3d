package com.galteno.app.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galteno.app.core.ApprovalFailure
import com.galteno.app.core.ApprovalFlow
import com.galteno.app.core.CheckedStatement
import com.galteno.app.core.Clock
import com.galteno.app.core.Deadlines
import com.galteno.app.core.Glyphs
import com.galteno.app.core.KeptPairing
import com.galteno.app.core.MailCrypto
import com.galteno.app.core.MailProof
import com.galteno.app.core.NoticeProjection
import com.galteno.app.core.PairingFailure
import com.galteno.app.core.PairingFlow
import com.galteno.app.core.PairingKeeper
import com.galteno.app.core.PeekEnrolment
import com.galteno.app.core.PendingPairing
import com.galteno.app.core.PhoneApi
import com.galteno.app.core.PhoneKeyMaker
import com.galteno.app.core.PhoneKeys
import com.galteno.app.core.PhoneProtocol
import com.galteno.app.core.Prompt
import com.galteno.app.core.Randomness
import com.galteno.app.core.RequestKind
import com.galteno.app.core.ServerColours
import com.galteno.app.core.ServerEntry
import com.galteno.app.core.Servers
import com.galteno.app.core.StatementCheck
import com.galteno.app.core.WaitingList
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** What is drawn, as text; see [NoticeProjection]. */
fun drawnLabel(label: String): String = NoticeProjection.drawn(label)

/**
 * Runs pairing and the home screen's server work. The attempt in `adding` is compared by identity,
 * so a replaced or abandoned attempt can no longer change the screen or the list.
 *
 * Drives the request screen for paired servers. Every coroutine re-reads `screen` after suspending
 * and writes only while it still shows the same server and request.
 */
class AppController internal constructor(
    /** The scope all server work runs in. */
    private val scope: CoroutineScope,
    storage: ServerStorage,
    private val vaults: KeyVaults,
    private val apiFor: (baseUrl: String, org: String) -> PhoneApi,
    internal val clock: Clock,
    private val random: Randomness,
    private val appVersion: String,
    internal val push: PushSupport,
    private val words: Words,
    defaultName: String,
    private val pendingFor: (String) -> PendingPushToken,
    private val notifications: NotificationAccess,
    /** How long the pairing loop waits between polls. */
    private val pollMillis: Long = POLL_MILLIS,
    private val homeRefreshMillis: Long = HOME_REFRESH_MILLIS,
    /** How long a freshly paired server is given to report its accent colour. */
    private val lookMillis: Long = PUSH_ADDRESS_MILLIS,
    private val settings: AppSettings = InMemorySettings(),
    internal val notices: NoticeBoard = NoticeBoard.None,
    internal val approvalProbe: ApprovalKeyProbe = ApprovalKeyProbe.Unknown,
    private val phone: PhoneState = PhoneState.Unknown,
    // Time limit for a blocking call made during the check.
    internal val checkDeadlineMillis: Long = ServerCheck.DEADLINE_MILLIS,
    internal val checkCalls: BlockingCalls = BlockingCalls(),
    private val mailCrypto: MailCrypto,
) {
    private class DetailsJob(val job: Job, val enrolling: Boolean)

    /** The pairing in flight, null when no pairing from a website is under way. */
    @Volatile internal var adding: Adding? = null
    /** Whether the server list is on screen; only then do the server loops run. */
    @Volatile private var homeActive = false
    /** Whether the details offer has already been shown. */
    private var askedAtStart = false
    private var askedByPerson = false
    /**
     * At most one approval coroutine runs at a time. Each entry point cancels this before
     * launching, so a stale job cannot overwrite a newer screen.
     */
    private var job: Job? = null

    private var shown by mutableStateOf<Screen>(Screen.Start())
    var screen: Screen
        get() = shown
        /**
         * Leaving the Check screen cancels any check still running; staying on Check leaves it
         * alone.
         */
        internal set(value) {
            shown = withPairingNotices(value)
            leftEnrolment(value)
            if (value !is Screen.Check) checkJob?.cancel()
        }

    /** Pairings that ended out of sight, added to the next home screen as cards. */
    private val pairingNotices = mutableListOf<PairingEndedNotice>()

    var appearance by mutableStateOf(settings.appearance)
        private set

    /** Per server id, whether its approval list has answered. Shared with the background loops. */
    internal val answered: ConcurrentMap<String, Boolean> = ConcurrentHashMap()
    /** Guards the screen, so a result check and the replacing cannot interleave. */
    private val screenLock = Any()

    val wantsNotifications: Boolean get() = push.provider != null

    var notificationsOff by mutableStateOf(false)
        private set

    var notificationStep by mutableStateOf<NotificationStep?>(null)
        private set

    private var cameForARequest by mutableStateOf(false)

    /** An update offer only shows on the home or start screen, and not when the app was opened for a request. */
    val updateOfferMayShow: Boolean
        get() = !cameForARequest && (screen is Screen.Home || screen is Screen.Start)

    /**
     * The phone's own name, offered on the confirm screen. One read, not a read per scan.
     * A default name that PhoneProtocol rejects is replaced by a fixed one.
     */
    private val suggestedName = if (PhoneProtocol.isValidName(defaultName)) defaultName else "Android phone"
    /**
     * Where the servers are read from and saved.
     * Each entry is marked with the part of its server's fingerprint before the first ':' (the
     * whole fingerprint if it has none), or null when there is no such server or fingerprint.
     */
    private val list = ServerList(storage).apply { mark = { e -> server(e.id)?.fingerprint?.substringBefore(':') } }

    /** The servers we hold keys for. */
    @Volatile
    private var servers: List<PairedServer> = emptyList()

    /**
     * Paired servers whose keys could not be read. Kept for the next retry rather
     * than treated as gone.
     */
    @Volatile
    private var unavailable: List<ServerEntry> = emptyList()

    /** The loops running behind the open list. */
    private var homeJobs: List<Job> = emptyList()

    /**
     * A new push token is passed on to every paired server.
     * Kept as a field so that dispose can recognise its own listener by identity.
     */
    private val tokenListener: (String) -> Unit = {
        servers.forEach { s -> scope.launch { syncPaired(s) } }
    }

    /**
     * The details attempts running per server; enrolling ones are cancelled when the
     * user leaves that server's page. Keyed by server id, so forgetting a server can find and
     * cancel its details job.
     */
    private val detailsJobs: ConcurrentMap<String, DetailsJob> = ConcurrentHashMap()

    private var checkJob: Job? = null
    private var deviceCheckFromCheck = false
    private var checkRun = 0

    private fun flowOf(a: Adding, keyMaker: PhoneKeyMaker): PairingFlow =
        PairingFlow(
            apiFor = apiFor,
            keyMaker = keyMaker,
            random = random,
            clock = clock,
            app = appVersion,
            crypto = mailCrypto,
            keeper =
                object : PairingKeeper {
                    override fun read(): KeptPairing? =
                        this@AppController.list.stored(a.id)?.let { e ->
                            e.pending?.let { KeptPairing(e.record, it, e.until, e.pcKey) }
                        }

                    override fun keep(kept: KeptPairing) {
                        this@AppController.keep(a, kept)
                    }
                },
        )

    /**
     * Stores one step of [a]'s pairing as an offered entry. Only the pairing in
     * progress may store; the entry keeps its earlier label and colour.
     */
    private fun keep(
        a: Adding,
        k: KeptPairing,
    ) {
        // Throws if another pairing has replaced this one, so a flow that is no longer current
        // cannot overwrite the list entry.
        check(adding === a) { "this pairing is no longer the one in progress" }
        val now = list.get(a.id)
        // The phone's name comes from the pairing, then from the stored entry, and a missing name
        // is an error. Label and colour are only chosen the first time the entry is stored.
        list.put(
            ServerEntry(
                id = a.id,
                record = k.record,
                name = a.name ?: now?.name ?: error("a pairing has its phone's name"),
                state = ServerEntry.State.OFFERED,
                until = k.until,
                label = now?.label ?: Servers.defaultLabel(k.record),
                colour = now?.colour ?: list.freeColour(),
                pcKey = k.pcKey,
                pending = k.pairing,
            ),
        )
    }

    /**
     * The cold start: loads the stored servers with their keys, hands back the
     * slots the list does not keep and resumes at most one unfinished pairing.
     */
    fun start() {
        val stored = list.load()
        // An unreadable list returns before any vault is loaded, dropped or swept, so no keys are
        // lost over it.
        if (stored is StoredList.Unreadable) {
            servers = emptyList()
            unavailable = emptyList()
            screen = Screen.Start(PairingFailure.LIST_UNREADABLE)
            return
        }
        val found = mutableListOf<PairedServer>()
        val failed = mutableListOf<ServerEntry>()
        var resume: Pair<ServerEntry, PhoneKeys>? = null
        list.entries.forEach { e ->
            val vault = vaults.of(e.id)
            when (val k = vault.load()) {
                // An entry without keys cannot be used, so it is dropped.
                VaultKeys.Absent -> drop(e.id, vault)

                // Keys that cannot be read: a paired entry is kept as unavailable,
                // an unfinished one is dropped unless it was acknowledged.
                VaultKeys.Failed ->
                    when {
                        e.state == ServerEntry.State.PAIRED -> failed.add(e)
                        // An acknowledged unfinished entry with unreadable keys stays in the list
                        // but in neither servers nor unavailable.
                        !e.acknowledged -> drop(e.id, vault)
                    }

                is VaultKeys.Found ->
                    when {
                        e.state == ServerEntry.State.PAIRED -> found.add(serverOf(e, k.keys, vault))
                        // The first unfinished entry with keys, in list order, is the one that
                        // resumes.
                        resume == null -> resume = e to k.keys

                        // Only one unfinished pairing resumes; the others go
                        // unless they were acknowledged.
                        !e.acknowledged -> drop(e.id, vault)
                    }
            }
        }
        servers = found
        unavailable = failed
        // The set of ids is taken after the loop, so it reflects the drops made above.
        vaults.sweep(list.entries.map { it.id }.toSet())
        connectPush()

        // This screen is set before the resume below, whose state may then replace it.
        screen = if (!isPaired()) Screen.Start() else Screen.Home(homeLoading())
        resume?.let { (e, keys) ->
            val a = Adding(e.id, vaults.of(e.id))
            a.name = e.name
            // The resumed flow reuses the stored keys instead of making new ones.
            a.flow = flowOf(a, StartPhoneKeyMaker(keys))
            // Set before resume, because keep() refuses any pairing that is not the one in adding.
            adding = a
            when (val st = a.flow.resume(e.record, keys, e.until, e.pending, e.pcKey)) {
                is PairingFlow.State.Failed -> pairingEnded(a, st.why, always = true, heldUntil = st.heldUntil)
                is PairingFlow.State.Paired -> abandonAdding()
                else -> {
                    // A website step that is already overdue is marked so the person is asked
                    // again.
                    if (st is PairingFlow.State.WaitingForWebsite && st.overdue) a.askAgain = true
                    showState(a, st, always = true)
                    a.job = scope.launch { drive(a) }
                }
            }
        }
    }

    /** Whether the person has already answered this entry's pending pairing. */
    private val ServerEntry.acknowledged: Boolean
        get() = pending?.stage == PendingPairing.Stage.READY

    companion object {
        /** Default pause between polls. */
        const val POLL_MILLIS = 4_000L

        /** Default interval for refreshing the home screen. */
        const val HOME_REFRESH_MILLIS = 5_000L

        /**
         * The default for lookMillis.
         */
        const val PUSH_ADDRESS_MILLIS = 5_000L

        const val REMOVE_MILLIS = 5_000L
    }

    // Retrying unavailable servers, looking up and renaming paired servers, handling scan and
    // pairing requests, and mapping pairing states onto screens.

    /**
     * Try the servers whose keys could not be read before. A vault that still fails
     * stays on the list for the next try; one with no keys left is dropped.
     */
    private fun retryUnavailable() {
        // This walks the list as it stood on entry. The reassignments below swap in new lists and
        // do not disturb the walk.
        for (e in unavailable) {
            val vault = vaults.of(e.id)
            when (val loaded = vault.load()) {
                // The entry stays in place, so a vault that keeps failing is tried again on the
                // next call.
                VaultKeys.Failed -> {}

                VaultKeys.Absent -> {
                    // Gone for good: no keys to open the server with.
                    unavailable = unavailable.filter { it.id != e.id }
                    // This runs only after the entry has left unavailable, so the server is off
                    // both lists once the drop completes.
                    drop(e.id, vault)
                    updateHome { h -> h.copy(servers = h.servers.filter { it.server.id != e.id }) }
                }

                is VaultKeys.Found -> {
                    // The list's current entry, if it has one, beats the one kept here.
                    val entry = list.get(e.id) ?: e
                    // The entry used is the one chosen above, not e, so a newer name or tag from
                    // the list wins.
                    val server = serverOf(entry, loaded.keys, vault)
                    unavailable = unavailable.filter { it.id != e.id }
                    // This builds a new list instead of changing the old one, so readers of the
                    // volatile field never see it half-updated.
                    servers = servers + server
                    updateHome { h -> h.with(tagOf(server), HomeList.Loading) }
                    // Loops start only while the list is open. Otherwise the server just joins
                    // servers.
                    if (homeActive) homeJobs = homeJobs + loop(server)
                    connectPush()
                }
            }
        }
        // This runs once after the whole walk, even when no entry changed.
        refreshNotifications()
    }

    /** A server whose keys just came off the vault, shown under whatever the list holds for it. */
    private fun serverOf(
        e: ServerEntry,
        keys: PhoneKeys,
        vault: KeyVault,
    ): PairedServer {
        // An entry marked for details whose vault peeks absent loses the mark; it is
        // saved back when the list can be written.
        val entry =
            if (e.details && vault.peekAbsent()) {
                // The returned entry loses the mark even when the list is unreadable and nothing
                // is saved.
                e.with(details = false).also { if (!list.unreadable) list.put(it) }
            } else {
                e
            }
        return pairedServerOf(entry, keys, vault)
    }

    private fun pairedServerOf(
        e: ServerEntry,
        keys: PhoneKeys,
        vault: KeyVault,
    ): PairedServer =
        PairedServer(e, keys, vault, apiFor(e.record.baseUrl, e.record.org), clock, push.provider, pendingFor(e.id)) {
            // The id is captured here, so each account name reported goes to this server's entry.
            learnAccount(e.id, it.yourName)
        }

    /**
     * What a watcher calls the server. This reads the list first, falling back to
     * the tag the watcher was handed.
     */
    internal fun tagOf(s: PairedServer): ServerTag =
        list.get(s.id)?.let { list.tagOf(it) } ?: s.tag

    private fun retag() =
        updateHome { h ->
            h.copy(
                servers =
                    h.servers.map { hs ->
                        list.get(hs.server.id)?.let { hs.copy(server = list.tagOf(it)) } ?: hs
                    },
            )
        }

    /** The server told the account's name: store it and refresh what shows it. */
    private fun learnAccount(
        id: String,
        name: String,
    ) {
        // An exception from setAccount and a null result both end up here, and then nothing below
        // is updated.
        val next =
            try {
                list.setAccount(id, name)
            } catch (e: Exception) {
                null
            } ?: return
        server(id)?.renamed(next)
        // A server still waiting for its keys keeps the new entry, so a later retry starts from
        // it.
        unavailable = unavailable.map { if (it.id == id) next else it }
        retag()
        refreshSettings()
        // The check and the replacement happen under one lock, so another holder of screenLock
        // cannot change the screen between them.
        synchronized(screenLock) {
            val page = screen as? Screen.ServerPage
            if (page != null && page.info.tag.id == id) {
                // If infoOf has nothing for the id, the page keeps the info it already showed.
                screen = page.copy(info = infoOf(id) ?: page.info)
            }
        }
    }

    private fun drop(
        id: String,
        vault: KeyVault,
    ) {
        // Failures in clearing the token or deleting the vault are swallowed, so the list entry is
        // still removed. A failure in list.remove is not caught and skips the vault delete.
        runCatching { pendingFor(id).clear() }
        list.remove(id)
        runCatching { vault.delete() }
    }

    /**
     * Among unreadable servers, only those in the PAIRED state count.
     */
    fun isPaired(): Boolean = servers.isNotEmpty() || unavailable.any { it.state == ServerEntry.State.PAIRED }

    internal fun server(id: String): PairedServer? = servers.firstOrNull { it.id == id }

    fun openScan() {
        screen = Screen.Scan()
    }

    fun openManual() {
        screen = Screen.Manual()
    }

    /** Back to the start screen. A pairing still going on is kept; any other is abandoned. */
    fun backToStart() {
        // This also covers the case where adding is null.
        if (adding?.goingOn != true) abandonAdding()
        screen = Screen.Start(list.refusalToAdd())
    }

    /**
     * Add a server. Mid-pairing it shows that pairing again rather than starting a
     * fresh one.
     */
    fun addServer() {
        homeHidden()
        val flow = adding
        val shown = flow?.shown
        // A pairing that is going on but has never been shown is abandoned like any other.
        if (flow?.goingOn == true && shown != null) {
            screen = shown
            return
        }
        abandonAdding()
        screen = Screen.Start(list.refusalToAdd())
    }

    fun manualText(text: String) {
        screen = Screen.Manual(text = text)
    }

    // -- pairing ----------------------------------------------------------

    /** A scanned pairing code, or one typed instead; typed text is trimmed first. */
    fun scanned(
        text: String,
        fromManual: Boolean = false,
    ) {
        val current = screen
        // Reading on from a working screen would abandon a pairing beneath it; a second
        // scan mid-pairing must not take the keys out from under the first.
        if ((current as? Screen.ConfirmHost)?.busy == true || screen is Screen.Waiting ||
            screen is Screen.Word || screen is Screen.NoMailCheck
        ) return
        val add = adding
        // A going-on pairing that is not on screen is left alone, and this scan is refused.
        if (add?.goingOn == true) {
            screen = Screen.Start(PairingFailure.GOING_ON)
            return
        }
        abandonAdding()
        // Every scan gets a new id. The vault holds keys only once the flow asks the key maker for
        // them.
        val id = Servers.newId(random)
        val vault = vaults.of(id)
        val pairing = Adding(id, vault)
        // Keys made for this pairing go to its own vault.
        pairing.flow = flowOf(pairing, ScannedPhoneKeyMaker(vault))

        val state = pairing.flow.scan(if (fromManual) text.trim() else text)
        // adding is set only for a good code that the list would accept. Otherwise it stays
        // cleared from abandonAdding.
        if (state is PairingFlow.State.Scanned) {
            val full = list.refusal()
            if (full != null) {
                screen = Screen.Start(full)
                return
            }
            adding = pairing
            screen = Screen.ConfirmHost(state.link.hostAndPort, state.link.org, suggestedName)
        } else {
            // A miss goes back to where the code came from, marked as failed.
            val miss = fromManual || screen is Screen.Scan
            // A code that came from neither the manual box nor the scan screen goes back to Start.
            screen = if (fromManual) Screen.Manual(text = text, notACode = true) else if (miss) Screen.Scan(notACode = true) else Screen.Start(PairingFailure.NOT_A_CODE)
        }
    }

    fun editName(name: String) {
        val shown = screen as? Screen.ConfirmHost ?: return
        // Any edit clears the bad-name mark until the next pair attempt.
        screen = shown.copy(name = name, nameRefused = false)
    }

    /**
     * Pair with the name as typed on the confirm screen. Nothing happens while it is
     * busy or a pairing is already in flight.
     */
    fun pair() {
        val shown = screen as? Screen.ConfirmHost ?: return
        val add = adding ?: return
        // This guards against a second tap starting a second pair call.
        if (shown.busy || add.inFlight) return
        if (!PhoneProtocol.isValidName(shown.name)) {
            screen = shown.copy(nameRefused = true)
            return
        }
        // Only a freshly scanned code can be paired.
        val scanned = add.flow.state as? PairingFlow.State.Scanned ?: return
        if (scanned.link == null) return

        // The list may refuse a new server by now.
        val full = list.refusal()
        if (full != null) {
            abandonAdding()
            screen = Screen.Start(full)
            return
        }
        // add.shown is set before the screen, so addServer can bring this busy screen back.
        val busy = shown.copy(busy = true)
        add.shown = busy
        add.name = shown.name
        screen = busy
        // The prompt counts only while this pairing is on a pairing screen.
        val prompt = Prompt(words.pairPromptTitle, words.pairPromptSubtitle(shown.host), shown.host) { onPairingScreen(add) }
        // Whatever pair returns goes through showState, which drops it if another pairing has
        // since replaced this one.
        add.job = scope.launch { pairOffer(add, shown, prompt) }
    }

    /**
     * This compares identity, so a newer Adding never counts as this one.
     */
    private fun onPairingScreen(add: Adding): Boolean = adding === add && isPairingScreen(screen)

    private fun isPairingScreen(s: Screen): Boolean =
        s is Screen.Waiting || s is Screen.ConfirmHost || s is Screen.Word || s is Screen.NoMailCheck

    /** The host a pairing screen shows, or null for any other screen. */
    private fun hostOf(s: Screen?): String? = when (s) {
        is Screen.Waiting -> s.host
        is Screen.ConfirmHost -> s.host
        is Screen.Word -> s.host
        is Screen.NoMailCheck -> s.host
        else -> null
    }

    /**
     * Put a pairing state on screen. Returns whether pairing should carry on: false
     * when the pairing is not the current one, or once it has been paired, has failed,
     * or reached any other state.
     */
    internal fun showState(
        add: Adding,
        state: PairingFlow.State,
        always: Boolean = false,
    ): Boolean {
        // A pairing that is no longer the current one shows nothing.
        if (adding !== add) return false
        // Only Underway states carry a record. The branches below that use host!! depend on their
        // states being Underway.
        val host = (state as? PairingFlow.State.Underway)?.record?.hostAndPort
        // The name falls back from the typed one, to the list's, to empty.
        val name = add.name ?: list.get(add.id)?.name ?: ""
        when (state) {
            is PairingFlow.State.WaitingForWebsite -> {
                // This is read before showPairing, so it reflects the screen as it was before this
                // state.
                val wasWaiting = add.shown is Screen.Waiting
                showPairing(
                    add,
                    Screen.Waiting(host!!, name, state.fingerprint, state.until, state.unreached, state.overdue),
                    always,
                )
                // Settings are refreshed the first time the wait is shown.
                if (!wasWaiting) refreshSettings()
            }
            is PairingFlow.State.Word -> {
                // What was typed so far stays in the box.
                val current = add.shown as? Screen.Word
                // Text typed so far survives only when the word screen is already showing.
                val entered = current?.entered ?: ""
                showPairing(add, Screen.Word(host!!, state.to, state.until, entered, state.wrong, state.checking, state.unreached, state.notKept), always)
            }
            is PairingFlow.State.Proven -> {
                // The word screen shows that the word is being checked.
                val checking =
                    (add.shown as? Screen.Word)?.copy(wrong = false, checking = true, unreached = false, notKept = false)
                        ?: Screen.Word(host!!, state.pending!!.to, state.until, checking = true)
                showPairing(add, checking, always)
            }
            is PairingFlow.State.NoMailCheck -> showPairing(add, Screen.NoMailCheck(host!!), always)
            is PairingFlow.State.OfferStored ->
                // The confirm screen again, shown busy.
                showPairing(
                    add,
                    Screen.ConfirmHost(host!!, state.record.org, name, busy = true),
                    always,
                )
            is PairingFlow.State.Paired -> {
                paired(add, state)
                return false
            }
            is PairingFlow.State.Failed -> {
                pairingEnded(add, state.why, always, state.heldUntil)
                return false
            }
            else -> return false
        }
        return true
    }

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
        val next = w.copy(entered = text, wrong = false, checking = false)
        val a = adding
        // Keeps the recorded pairing screen in step, so returning to pairing shows the typed text.
        if (a != null && a.shown is Screen.Word) a.shown = next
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
        showPairing(a, w.copy(wrong = false, checking = true, unreached = false, notKept = false))
        a.job = scope.launch {
            // After the check the loop resumes polling from the new state.
            CheckWordCall(a, w, this@AppController).run()
        }
    }

    /** The person chose to pair without the mail check. */
    fun pairWithoutMailCheck() {
        if (screen !is Screen.NoMailCheck) return
        val a = adding ?: return
        a.job?.cancel()
        a.job = scope.launch {
            pairWithoutMailCheck(a)
        }
    }

    /** Records the pairing screen, and shows it when pairing is in front or [always] is set. */
    internal fun showPairing(a: Adding, next: Screen, always: Boolean = false) {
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
        // A name from the session replaces the stored account only when it is a valid account.
        val entry = waiting.with(
            state = ServerEntry.State.PAIRED,
            pcKey = p.pcKey,
            pending = null,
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
                fingerprint = p.fingerprint,
                serverId = server.id,
                offer = if (wantsNotifications) DetailsOffer.ASK else DetailsOffer.NONE,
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
        scope.launch { syncPaired(server) }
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
                session = (list as? WaitingList.Failed)?.why,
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
    internal fun pairingEnded(a: Adding, why: PairingFailure, always: Boolean = false, heldUntil: String? = null) {
        if (adding !== a) return
        val onScreen = always || onPairingScreen(a)
        // The host is read before abandonAdding drops what the attempt stored. With no host, no
        // card is left.
        val host = hostOf(a.shown)
            ?: list.get(a.id)?.record?.hostAndPort
            ?: (a.flow.state as? PairingFlow.State.Scanned)?.link?.hostAndPort
        abandonAdding()
        // Pairings that end out of sight leave cards that pile up until the home screen shows them.
        if (onScreen || !isPaired()) {
            screen = Screen.Start(failure = why, heldUntil = heldUntil)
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
        screen = if (isPaired()) Screen.Home(homeLoading()) else elsewhere()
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
        now.forEach { server -> scope.launch { syncForeground(server, token) } }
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
                    server = tagOf(server), requestId = request.id,
                    state = RequestState.AskNumber(),
                    kind = RequestKind.SIGNIN, summary = request.summary,
                    deadline = Deadlines.of(RequestKind.SIGNIN, request.expiresAt, clock.nowMillis()),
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

    // ——— open + retry an approval ————————————————————————————————

    private fun openSent(s: PairedServer, requestId: String, sentKind: String, deadline: Long) {
        homeHidden()
        screen = Screen.Request(
            server = tagOf(s),
            requestId = requestId,
            state = RequestState.Loading,
            kind = RequestKind.SENT,
            sentKind = sentKind,
            deadline = deadline,
        )
        job?.cancel()
        job = scope.launch { openSentRequest(s, requestId, sentKind, deadline) }
    }

    private fun openSwitch(s: PairedServer, requestId: String, deadline: Long) {
        homeHidden()
        screen = Screen.Request(
            server = tagOf(s),
            requestId = requestId,
            state = RequestState.Loading,
            kind = RequestKind.SIGNIN_SWITCH,
            deadline = deadline,
        )
        job?.cancel()
        job = scope.launch {
                val swLive = screen as? Screen.Request ?: return@launch
                if (!swLive.isOf(s.id, requestId)) return@launch
                // A switch with under three seconds left is treated as gone. For example,
                // now=10_000 and deadline=12_500 fails here.
                if (deadline <= clock.nowMillis() + 3_000L) {
                    screen = swLive.copy(
                        state = RequestState.Failed(ApprovalFailure.NOT_WAITING),
                        deadline = 0,
                    )
                    return@launch
                }
                openSwitchRequest(s, requestId, deadline)
        }
    }

    /** "Open this again" on the waiting screen: an ACTION reopens through [openRequest]
     *  with the answers on screen, a SIGN-IN goes back to asking for the number, and
     *  SIGN-IN switches and SENT requests are opened again. */
    fun openAgain() {
        val r = screen as? Screen.Request ?: return
        val s = server(r.server.id) ?: return
        when (r.kind) {
            RequestKind.ACTION ->
                openRequest(s.id, r.requestId, r.answers, r.answer, deadline = r.deadline, answersNote = r.answersNote)
            RequestKind.SIGNIN -> {
                // The pending approval is dismissed before asking for the number again.
                s.approvals.dismiss()
                screen = r.copy(state = RequestState.AskNumber(), busy = false, digits = "")
            }
            RequestKind.SIGNIN_SWITCH -> openSwitch(s, r.requestId, r.deadline)
            RequestKind.SENT -> openSent(s, r.requestId, r.sentKind, r.deadline)
            RequestKind.UNKNOWN -> {}
        }
    }

    fun typeDigits(text: String) {
        val r = screen as? Screen.Request ?: return
        val ask = r.state as? RequestState.AskNumber ?: return
        if (r.busy) return
        // Keeps only ASCII digits, at most three. For example, "4a52 7" becomes "452".
        screen = r.copy(state = ask.copy(false), digits = text.filter { it in '0'..'9' }.take(3))
    }

    /** Sends the typed digits of a sign-in once they pass [StatementCheck]. */
    fun sendNumber() {
        val r = screen as? Screen.Request ?: return
        val s = server(r.server.id) ?: return
        if (r.kind != RequestKind.SIGNIN || r.state !is RequestState.AskNumber || r.busy) return
        if (!StatementCheck.isMatch(r.digits)) return
        val number = r.digits
        // Setting busy before launching makes typeDigits and repeat sendNumber calls no-ops while
        // the send is in flight.
        screen = r.copy(busy = true, digits = "")
        job?.cancel()
        job = scope.launch { applySignIn(s, r, number) }
    }

    /**
     * The default deadline of Long.MAX_VALUE means the request never times out here.
     */
    fun openRequest(
        serverId: String,
        requestId: String,
        answers: List<String> = listOf("once"),
        answer: String = "once",
        notice: QuickNote? = null,
        deadline: Long = Long.MAX_VALUE,
        answersNote: String? = null,
    ) {
        val s = server(serverId) ?: return
        homeHidden()
        screen = Screen.Request(tagOf(s), requestId, RequestState.Loading,
            deadline = deadline, notice = notice)
        job?.cancel()
        job = scope.launch {
            val shown = offeredAnswers(s, answers)
            // Anything off the offered set collapses to "once".
            val fixed = if (answer in shown) answer else "once"
            val st = s.approvals.open(requestId, fixed, deadline)
            val now = screen as? Screen.Request
            if (now == null || !now.isOf(s.id, requestId)) return@launch
            // The screen is rebuilt from the arguments rather than copied from `now`, so fields
            // such as busy or confirmDecline start fresh.
            screen = Screen.Request(tagOf(s), requestId, RequestState.Loading, deadline = deadline,
                answers = shown, answer = fixed, answersNote = answersNote, notice = notice).after(st)
            // This must run after the screen is set, because it reads the screen that was just
            // written.
            chooseAgainIf(s, requestId, st)
        }
    }

    private fun choosesAgain(st: ApprovalFlow.State): Boolean =
        (st as? ApprovalFlow.State.Failed)?.why == ApprovalFailure.CHOOSE_AGAIN

    internal fun Screen.Request.after(st: ApprovalFlow.State, busy: Boolean = false): Screen.Request {
        val landed = copy(state = requestStateOf(st), busy = busy)
        val over = (st as? ApprovalFlow.State.Failed)?.why == ApprovalFailure.NOT_WAITING
        return if (choosesAgain(st) || over) {
            // A failure that asks to choose again, or a request no longer
            // waiting, offers no answers.
            landed.copy(answers = emptyList(), answer = "")
        } else landed
    }

    /** When [st] asks to choose again, re-reads the waiting list and hands the same
     *  ACTION request back with freshly offered answers and its new deadline. No list,
     *  a list without the entry, or an entry about to expire ends in `not_waiting`. */
    internal suspend fun chooseAgainIf(s: PairedServer, requestId: String, st: ApprovalFlow.State) {
        if (!choosesAgain(st)) return
        val listed = s.list()
        val now = screen as? Screen.Request ?: return
        if (!now.isOf(s.id, requestId)) return
        val moved = (listed as? WaitingList.Loaded)?.requests
            ?.firstOrNull { it.id == requestId && it.kind == RequestKind.ACTION }
        // The deadline is recomputed from the listed expiry against the current time.
        val freshDeadline = moved?.let { Deadlines.of(RequestKind.ACTION, it.expiresAt, clock.nowMillis()) }
        // An entry expiring within three seconds counts as no longer waiting.
        if (moved == null || freshDeadline == null || clock.nowMillis() >= freshDeadline - 3_000L) {
            screen = now.copy(state = RequestState.Failed(ApprovalFailure.NOT_WAITING), busy = false)
            return
        }
        val answers = moved.answers
        val shown = offeredAnswers(s, answers)
        // `list()` may have suspended; check the screen again before the final write.
        val again = screen as? Screen.Request ?: return
        if (!again.isOf(s.id, requestId)) return
        // The answer is cleared so the user must pick from the freshly offered set.
        screen = again.copy(busy = false, deadline = freshDeadline,
            answers = shown, answer = "", answersNote = moved.answersNote)
    }

    // The answers offered for a request, the approve, decline and choose-answer actions,
    // and the building of the settings, server and info screens.

  /**
   * "once" always comes first. Longer answers follow only if the request lists them and the server
   * reports "answers" support.
   */
  private suspend fun offeredAnswers(s: PairedServer, listed: List<String>): List<String> {
    val longer = StatementCheck.LONGER.filter { it in listed }
    if (longer.isEmpty()) return listOf("once")
    // Cancellation is rethrown so a cancelled coroutine stops. Any other failure to ask the server
    // falls back to offering "once" alone.
    val can = try { s.approvals.can() } catch (e: CancellationException) { throw e } catch (_: Exception) { emptySet() }
    return if ("answers" in can) listOf("once") + longer else listOf("once")
  }

  /** Sends the button the person pressed; pressing the current answer again does nothing. */
  fun chooseAnswer(answer: String) {
    val r = this.screen as? Screen.Request ?: return
    val target = this.server(r.server.id) ?: return
    if (r.busy) return
    if (r.kind != RequestKind.ACTION || answer !in r.answers || answer == r.answer) return
    // A new answer is only taken while the statement is showing or after a refusal or failure,
    // never while loading or after the end.
    if (r.state !is RequestState.Showing && r.state !is RequestState.Refused && r.state !is RequestState.Failed) return
    // The old prompt is closed and the old task cancelled first, so only the new task writes the
    // screen.
    target.approvals.dismiss()
    this.job?.cancel()
    // A request that has already ended cannot be answered. Its answers are cleared so nothing more
    // can be chosen.
    if (r.ended(clock.nowMillis())) {
      this.screen = r.copy(state = RequestState.Failed(ApprovalFailure.NOT_WAITING), confirmDecline = false, answers = emptyList(), answer = "")
      return
    }
    this.screen = r.copy(state = RequestState.Loading, confirmDecline = false, answer = answer)
    this.job = this.scope.launch { ChooseAnswerCall(target, r, answer, this@AppController).run() }
  }

  /** Approves the shown statement through the system prompt while it is still current; a late one fails instead. */
  fun approve(shown: CheckedStatement) {
    val r = this.screen as? Screen.Request ?: return
    val server = this.server(r.server.id) ?: return
    val flow = server.approvals
    val wouldSign = r.state as? RequestState.Showing ?: return
    // Identity, not equality: a statement that was shown again or refreshed is a new object and is
    // ignored, even with the same content.
    if (wouldSign.statement !== shown) return
    if (r.busy) return
    // Past the deadline the failure depends on what the deadline was. It is NOT_WAITING when it
    // was the end of the request, otherwise EXPIRED. The open system prompt is closed as well.
    if (clock.nowMillis() > wouldSign.until) {
      this.screen = r.copy(state = RequestState.Failed(if (wouldSign.untilIsTheEnd) ApprovalFailure.NOT_WAITING else ApprovalFailure.EXPIRED))
      flow.dismiss()
      return
    }
    this.screen = r.copy(busy = true)
    val title = when (r.kind) {
      RequestKind.SIGNIN -> this.words.signInPromptTitle
      RequestKind.SIGNIN_SWITCH -> this.words.switchPromptTitle
      RequestKind.SENT -> this.words.sentPromptTitle
      else -> this.words.approvePromptTitle
    }
    // The prompt only counts as shown while the screen still holds this server's same request.
    val prompt = Prompt(title = title, subtitle = shown.shownLines.first(), server = Glyphs.escaped(r.server.label), inFront = { val current = this.screen as? Screen.Request; current?.isOf(r.server.id, r.requestId) == true })
    this.job = this.scope.launch { ApproveCall(flow, shown, prompt, this@AppController, r).run() }
  }

  fun askDecline() {
    val r = this.screen as? Screen.Request ?: return
    if (r.busy or (r.state is RequestState.Approved) or (r.state is RequestState.Declined)) return
    this.screen = r.copy(confirmDecline = true)
  }

  fun cancelDecline() {
    val r = this.screen as? Screen.Request ?: return
    this.screen = r.copy(confirmDecline = false)
  }

  fun decline() {
    val r = this.screen as? Screen.Request ?: return
    val server = this.server(r.server.id) ?: return
    val flow = server.approvals
    if (r.busy) return
    flow.dismiss()
    this.job?.cancel()
    this.screen = r.copy(state = RequestState.Loading, busy = true, confirmDecline = false)
    this.job = this.scope.launch { declineRequest(flow, r) }
  }

  /** Gives the request up and goes back home. */
  fun leaveRequest() {
    val r = this.screen as? Screen.Request ?: return
    job?.cancel()
    this.server(r.server.id)?.approvals?.dismiss()
    this.screen = Screen.Home(this.homeLoading())
  }

  internal fun requestStateOf(st: ApprovalFlow.State): RequestState = when (st) {
    is ApprovalFlow.State.Showing -> RequestState.Showing(st.statement, st.until, st.untilIsTheEnd)
    is ApprovalFlow.State.Signing -> RequestState.Showing(st.showing.statement, st.showing.until, st.showing.untilIsTheEnd)
    is ApprovalFlow.State.Refused -> RequestState.Refused(st.why)
    is ApprovalFlow.State.Failed -> RequestState.Failed(st.why)
    is ApprovalFlow.State.Approved -> RequestState.Approved
    is ApprovalFlow.State.Confirmed -> RequestState.Approved
    is ApprovalFlow.State.WrongNumber -> RequestState.AskNumber(true)
    is ApprovalFlow.State.Declined -> RequestState.Declined
    ApprovalFlow.State.Idle -> RequestState.Loading
  }

  // --- settings ---
  fun openSettings() {
    this.homeHidden()
    this.refreshNotifications()
    this.screen = this.settingsScreen()
  }

  fun openAppearance() {
    this.homeHidden()
    this.screen = Screen.AppearancePage(this.appearance)
  }

  fun chooseAppearance(choice: Appearance) {
    this.settings.appearance = choice
    // Reads the value back from settings, so the screen shows what was stored.
    this.appearance = this.settings.appearance
    if (this.screen is Screen.AppearancePage) this.screen = Screen.AppearancePage(this.appearance)
  }

  /** Switches quick approval, only while the settings screen offers it. */
  fun setQuickApprove(on: Boolean) {
    val st = this.screen as? Screen.Settings ?: return
    if (st.quickApprove == null) return
    this.settings.quickApprove = on
    this.screen = st.copy(quickApprove = this.settings.quickApprove)
  }

  private fun settingsScreen(): Screen.Settings = Screen.Settings(
    servers = this.rows(),
    full = this.list.entries.size >= Servers.MAX,
    pairing = this.adding?.takeIf { it.goingOn }?.shown?.takeUnless { it is Screen.ConfirmHost }?.let { this.hostOf(it) },
    quickApprove = if (this.wantsNotifications) this.settings.quickApprove else null,
    appearance = this.appearance,
    notificationsAllowed = if (this.wantsNotifications) this.notifications.enabled() else null,
  )

  fun openPairing() {
    val shown = this.adding?.takeIf { it.goingOn }?.shown ?: return
    this.homeHidden()
    this.screen = shown
  }

  private fun rows(): List<ServerRow> = list.entries.map { e ->
    ServerRow(tag = this.list.tagOf(e), host = e.record.hostAndPort, waiting = e.state == ServerEntry.State.OFFERED, answered = this.answered[e.id], notProven = e.state == ServerEntry.State.PAIRED && e.pcKey == null, account = this.list.accountOf(e))
  }

  fun openServer(id: String) {
    val info = this.infoOf(id) ?: return
    this.screen = Screen.ServerPage(info, detailsBusy = this.detailsBusy(id))
  }

  /** Everything shown about one server, with the fingerprint of a pairing still waiting for it. */
  internal fun infoOf(id: String): ServerInfo? {
    val e = this.list.get(id) ?: return null
    val s = this.server(id)
    // When no server is paired yet, the fingerprint comes from a pairing waiting for this id. With
    // neither, it is an empty string.
    val waiting = (this.adding?.takeIf { it.id == id }?.shown as? Screen.Waiting)
    return ServerInfo(
      tag = this.list.tagOf(e),
      host = e.record.hostAndPort,
      org = e.record.org,
      account = this.list.accountOf(e),
      phoneName = e.name,
      fingerprint = s?.fingerprint ?: waiting?.fingerprint ?: "",
      details = e.details,
      showDetails = this.wantsNotifications && s != null,
      grade = s?.approvals?.opened?.grade,
      pcKey = e.pcKey?.takeIf { e.provenByMail }?.let { MailProof.keyFingerprint(it) },
      paired = e.state == ServerEntry.State.PAIRED,
    )
  }

  fun openCheck() {
    this.homeHidden()
    this.refreshNotifications()
    this.runCheck()
  }

  /** Runs the check again only while its screen is shown. */
  fun checkAgain() {
    if (this.screen is Screen.Check) this.runCheck()
  }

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
                for (s in asked) launch { runCheck(s, run) }
            }
            updateCheck(run) { it.copy(running = false) }
        }
    }

    internal fun proofLine(id: String): CheckLine {
        // A fingerprint is shown only for entries proven by mail that have a PC key.
        val key = list.get(id)?.takeIf { it.provenByMail }?.pcKey
        return if (key != null) {
            CheckLine(CheckKind.PC_KEY_PROVEN, Mark.OK, text = MailProof.keyFingerprint(key))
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
                lines += facts.lastWake?.let { CheckLine(CheckKind.LAST_WAKE, Mark.OK, at = it) }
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
                detailsBusy = true,
                detailsNote = null,
            )
            detailsJob(s.id, on) { applyDetails(on, s) }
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

    /** Cancels details enrol attempts whose server page is no longer on screen. */
    private fun leftEnrolment(now: Screen?) {
        for ((id, d) in detailsJobs) {
            // Finished jobs and non-enrolling ones are left alone.
            if (!d.enrolling || !d.job.isActive) continue
            val stays =
                (now is Screen.ServerPage && now.info.tag.id == id) ||
                    (now is Screen.Paired && now.serverId == id)
            if (!stays) d.job.cancel()
        }
    }

    /** [Yes] or [No] on the details offer; yes starts an enrol attempt for the paired
     *  server and shows its outcome on the page. */
    fun answerDetailsOffer(yes: Boolean) {
        val p = screen as? Screen.Paired ?: return
        if (p.offer != DetailsOffer.ASK) return
        if (!yes) {
            screen = p.copy(offer = DetailsOffer.NONE)
            return
        }
        val s = server(p.serverId) ?: return
        // Only one details attempt runs per server at a time.
        if (detailsBusy(s.id)) return
        // BUSY takes the page out of ASK, so a repeated answer stops at the check above.
        screen = p.copy(offer = DetailsOffer.BUSY)
        detailsJob(s.id, enrolling = true) {
            val note = enrolDetails(s)
            // If another screen is showing, the note is dropped; key cleanup has already happened
            // inside enrolDetails.
            val now = screen as? Screen.Paired ?: return@detailsJob
            // Only the page of this same server takes the note.
            if (now.serverId == s.id) {
                screen =
                    now.copy(offer = DetailsOffer.DONE, note = note)
            }
        }
    }

    /** One details enrol attempt: the entry is marked enrolled only when the server
     *  reports enrolment; on any other outcome the local peek key is deleted. */
    internal suspend fun enrolDetails(s: PairedServer): DetailsNote {
        val vault = vaults.of(s.id)
        var enrolled = false
        try {
            val can =
                try {
                    s.approvals.can()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    return noteOf(e)
                }
            if ("peek" !in can) return DetailsNote.OLDER
            // The server may have been removed while can() ran; returning here means no key is
            // made for it.
            if (server(s.id) == null) return DetailsNote.KEYS
            val key =
                try {
                    vault.makePeek() ?: return DetailsNote.KEYS
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    return DetailsNote.KEYS
                }
            val label = drawnLabel(s.entry.label)
            val prompt =
                Prompt(
                    title = label,
                    subtitle = words.detailsPromptSubtitle,
                    server = label,
                    inFront = {
                        // Still wanted while this server's page is on screen.
                        when (val now = screen) {
                            is Screen.ServerPage -> now.info.tag.id == s.id

                            is Screen.Paired -> now.serverId == s.id

                            else -> false
                        }
                    },
                )
            return when (val r = s.approvals.enrolPeek(key, prompt)) {
                PeekEnrolment.Enrolled -> {
                    val existing = list.get(s.id)
                    // A failed replace gives KEYS, and the finally block then deletes the fresh
                    // key.
                    if (existing != null && server(s.id) != null &&
                        list.replace(existing.with(details = true))
                    ) {
                        // The stored entry is re-read so renamed gets what the list holds, falling
                        // back to the copy just written.
                        server(s.id)?.renamed(list.get(s.id) ?: existing)
                        // Set only after the list records enrolment; any earlier exit leaves it
                        // false and the key is deleted.
                        enrolled = true
                        DetailsNote.ON
                    } else {
                        DetailsNote.KEYS
                    }
                }

                PeekEnrolment.Older -> DetailsNote.OLDER

                PeekEnrolment.Declined -> DetailsNote.CANCELLED

                is PeekEnrolment.Failed ->
                    when (r.why) {
                        ApprovalFailure.UNREACHABLE -> DetailsNote.UNREACHABLE

                        ApprovalFailure.KEYS,
                        ApprovalFailure.KEY_INVALIDATED,
                        ApprovalFailure.NO_BIOMETRIC -> DetailsNote.KEYS

                        else -> DetailsNote.REFUSED
                    }
            }
        } finally {
            // Without a confirmed enrolment no local peek key is kept.
            if (!enrolled) vault.deletePeek()
        }
    }

    private fun noteOf(e: Exception): DetailsNote =
        when (e) {
            is IOException -> DetailsNote.UNREACHABLE

            is SecurityException -> DetailsNote.REFUSED

            else -> DetailsNote.KEYS
        }

    /** Turning details off: the server is asked first, bounded by a timeout; whatever
     *  happens, the local key is deleted, the entry loses its enrolled flag and the
     *  server's notices are cleared. */
    internal suspend fun removeDetails(s: PairedServer): DetailsNote {
        val told =
            try {
                // withTimeoutOrNull yields null after 5000 ms, so a timeout, like a false reply,
                // counts as not told.
                withTimeoutOrNull(REMOVE_MILLIS) { com.galteno.app.android.removeDetails(s) } == true
            } finally {
                vaults.of(s.id).deletePeek()
                val existing = list.get(s.id)
                if (existing != null) {
                    list.replace(existing.with(details = false))
                    server(s.id)?.renamed(list.get(s.id) ?: existing)
                }
                // Pending notices go with the details they concerned.
                notices.clear(s.id)
            }
        // OFF_HERE means the details were removed locally without the server confirming it.
        return if (told) DetailsNote.OFF else DetailsNote.OFF_HERE
    }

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

    /** Opens the request a notification points at, or Home with a notice if its server is gone. */
    fun openFromNotification(serverId: String, requestId: String, answer: String?, note: QuickNote?) {
        if (!isPaired()) return
        /**
         * A pairing step that is still running keeps its screen; a notification tap must not pull
         * the user away from it.
         */
        if (adding?.inFlight == true && isPairingScreen(screen)) return
        cameForARequest = true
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
            notice = note,
        )
        job = scope.launch {
            openFromNotification(s, requestId, note, answer)
        }
    }

    fun showHome(notice: HomeNotice?) {
        if (!isPaired()) return
        showHome()
        cameForARequest = true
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
            rename = p.info.tag.label, renameRefused = false,
        )
    }

    fun editRename(text: String) {
        val p = screen as? Screen.ServerPage ?: return
        // Typing is ignored unless a rename is open.
        if (p.rename == null) return
        screen = p.copy(rename = text, renameRefused = false)
    }

    fun saveRename() {
        val p = screen as? Screen.ServerPage ?: return
        val label = p.rename ?: return
        // A rejected label keeps the typed text so the user can correct it.
        if (!PhoneProtocol.isValidLabel(label)) {
            screen = p.copy(renameRefused = true)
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
        screen = p.copy(rename = null, renameRefused = false)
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
            h.copy(servers = h.servers.map { if (it.server.id == entry.id) it.copy(server = list.tagOf(entry)) else it })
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
            is Screen.Check, is Screen.AppearancePage, is Screen.Request -> true
            is Screen.ConfirmHost -> !s.busy
            is Screen.Settings -> isPaired()
            else -> false
        }

    /** Handles a back press; false leaves it to the system. */
    fun back(): Boolean { return when (val s = screen) {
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
        is Screen.Check, is Screen.AppearancePage -> {
            openSettings()
            true
        }
        is Screen.ConfirmHost -> {
            // While the host confirmation is busy, the press is still consumed but does nothing.
            if (!s.busy) backToStart()
            true
        }
        is Screen.Request -> { showHome(); true }
        is Screen.Settings -> {
            // Returning false when nothing is paired lets the system handle the press.
            if (isPaired()) showHome() else return false
            true
        }
        else -> false
    } }
}
