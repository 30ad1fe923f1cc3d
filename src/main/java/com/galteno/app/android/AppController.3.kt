package com.galteno.app.android

import com.galteno.app.core.Clock
import com.galteno.app.core.PairingFailure
import com.galteno.app.core.PairingFlow
import com.galteno.app.core.PhoneApi
import com.galteno.app.core.PhoneKeyMaker
import com.galteno.app.core.PhoneKeys
import com.galteno.app.core.PhoneProtocol
import com.galteno.app.core.Prompt
import com.galteno.app.core.Randomness
import com.galteno.app.core.ServerEntry
import com.galteno.app.core.Servers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// This file shows part 2 of 9 of the AppController class. This part covers retrying
// unavailable servers, looking up and renaming paired servers, handling scan and pairing
// requests, and mapping pairing states onto screens. Members declared in other parts
// that this part uses:
//   var screen: Screen
//   private fun flowOf(add: Adding, keys: PhoneKeyMaker): PairingFlow
//   private fun showPairing(add: Adding, next: Screen, always: Boolean)
//   private fun paired(add: Adding, p: PairingFlow.State.Paired)
//   private fun pairingEnded(add: Adding, why: PairingFailure, always: Boolean, heldUntil: String?)
//   private fun abandonAdding()
//   fun refreshSettings()
//   private fun loop(s: PairedServer): Job
//   fun refreshNotifications()
//   fun homeHidden()
//   private fun updateHome(change: (Screen.Home) -> Screen.Home)
//   private fun connectPush()
//   fun infoOf(id: String): ServerInfo?
//   class Adding
class AppController {

    companion object

    private val scope: CoroutineScope
    private val vaults: KeyVaults
    private val apiFor: (baseUrl: String, org: String) -> PhoneApi
    internal val clock: Clock
    private val random: Randomness
    internal val push: PushSupport
    private val words: Words
    private val pendingFor: (serverId: String) -> PendingPushToken

    private val screenLock = Any()

    /** The phone's own name, offered on the confirm screen. One read, not a read per scan. */
    private val suggestedName: String

    /** Where the servers are read from and saved. */
    private val list: ServerList

    /** The servers whose keys are loaded. */
    @Volatile
    private var servers: List<PairedServer> = emptyList()

    /**
     * Paired servers whose keys could not be read. Kept for the next retry rather
     * than treated as gone.
     */
    @Volatile
    private var unavailable: List<ServerEntry> = emptyList()

    @Volatile
    internal var adding: Adding? = null

    /** Whether the server list is on screen; only then do the server loops run. */
    @Volatile
    private var homeActive: Boolean = false

    /** The loops running behind the open list. */
    private var homeJobs: List<Job> = emptyList()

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
                        list.get(hs.server.id)?.let { hs.copy(tag = list.tagOf(it)) } ?: hs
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
    val isPaired: Boolean get() = servers.isNotEmpty() || unavailable.any { it.state == ServerEntry.State.PAIRED }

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
        screen = Screen.Manual(typed = text)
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
        pairing.flow = flowOf(pairing, PhoneKeyMaker { vault.create() })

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
            screen = if (fromManual) Screen.Manual(typed = text, failed = true) else if (miss) Screen.Scan(failed = true) else Screen.Start(PairingFailure.NOT_A_CODE)
        }
    }

    fun editName(name: String) {
        val shown = screen as? Screen.ConfirmHost ?: return
        // Any edit clears the bad-name mark until the next pair attempt.
        screen = shown.copy(name = name, badName = false)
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
            screen = shown.copy(badName = true)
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
        add.job = scope.launch { showState(add, add.flow.pair(shown.name, prompt)) }
    }

    /**
     * This compares identity, so a newer Adding never counts as this one.
     */
    private fun onPairingScreen(add: Adding): Boolean = adding === add && isPairingScreen(screen)

    private fun isPairingScreen(s: Screen): Boolean =
        s is Screen.Waiting || s is Screen.ConfirmHost || s is Screen.Word || s is Screen.NoMailCheck

    /** The host a pairing screen shows, or null for any other screen. */
    private fun hostOf(s: Screen): String? = when (s) {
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
    private fun showState(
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

}
