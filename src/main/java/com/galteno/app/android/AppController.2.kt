package com.galteno.app.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galteno.app.core.Clock
import com.galteno.app.core.KeptPairing
import com.galteno.app.core.MailCrypto
import com.galteno.app.core.PairingFailure
import com.galteno.app.core.PairingFlow
import com.galteno.app.core.PairingKeeper
import com.galteno.app.core.PendingPairing
import com.galteno.app.core.PhoneApi
import com.galteno.app.core.PhoneKeyMaker
import com.galteno.app.core.PhoneKeys
import com.galteno.app.core.PhoneProtocol
import com.galteno.app.core.Randomness
import com.galteno.app.core.ServerEntry
import com.galteno.app.core.Servers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppController(
    private val scope: CoroutineScope,
    storage: ServerStorage,
    private val vaults: KeyVaults,
    private val apiFor: (baseAddress: String, pinnedFingerprint: String?) -> PhoneApi,
    private val clock: Clock,
    private val random: Randomness,
    private val appVersion: String,
    private val push: PushSupport,
    private val words: Words,
    defaultName: String,
    private val pendingFor: (String) -> PendingPushToken,
    private val notifications: NotificationAccess,
    private val pollMillis: Long = POLL_MILLIS,
    private val homeRefreshMillis: Long = HOME_REFRESH_MILLIS,
    private val lookMillis: Long = PUSH_ADDRESS_MILLIS,
    private val settings: AppSettings = InMemorySettings(),
    private val notices: NoticeBoard = NoticeBoard.None,
    private val approvalProbe: ApprovalKeyProbe = ApprovalKeyProbe.unknown,
    private val phone: PhoneState = PhoneState.unknown,
    private val checkDeadlineMillis: Long = 10_000L,
    private val checkCalls: BlockingCalls = BlockingCalls(),
    private val mailCrypto: MailCrypto,
) {
    private class DetailsJob(val job: Job, val enrolling: Boolean)

    @Volatile private var adding: Adding? = null
    @Volatile private var homeActive = false
    private var askedAtStart = false
    private var askedByPerson = false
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

    private val pairingNotices = mutableListOf<PairingEndedNotice>()

    var appearance by mutableStateOf(settings.appearance)
        private set

    private val answered = ConcurrentMap<String, Boolean>()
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
     * A default name that PhoneProtocol rejects is replaced by a fixed one.
     */
    private val suggestedName = if (PhoneProtocol.isValidName(defaultName)) defaultName else "Android phone"
    /**
     * Each entry is marked with the part of its server's fingerprint before the first ':' (the
     * whole fingerprint if it has none), or null when there is no such server or fingerprint.
     */
    private val list = ServerList(storage).apply { setMark { e -> server(e.id)?.fingerprint?.substringBefore(':') } }

    /** The servers we hold keys for. */
    @Volatile
    private var servers: List<PairedServer> = emptyList()

    /** Paired servers whose keys could not be read. */
    @Volatile
    private var unavailable: List<ServerEntry> = emptyList()

    private var homeJobs: List<Job> = emptyList()

    /** A new push token is passed on to every paired server. */
    private val tokenListener: (String) -> Unit = {
        servers.forEach { s -> scope.launch { load(s) } }
    }

    private val detailsJobs = ConcurrentMap<String, DetailsJob>()

    private var checkJob: Job? = null
    private var deviceCheckFromCheck = false
    private var checkRun = 0

    private fun flowOf(a: Adding, keys: PhoneKeyMaker): PairingFlow =
        PairingFlow(
            apiFor = apiFor,
            keys = keys,
            random = random,
            clock = clock,
            appVersion = appVersion,
            mail = mailCrypto,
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
        screen = if (!isPaired) Screen.Start() else Screen.Home(homeLoading())
        resume?.let { (e, keys) ->
            val a = Adding(e.id, vaults.of(e.id))
            a.name = e.name
            // The resumed flow reuses the stored keys instead of making new ones.
            a.flow = flowOf(a, object : PhoneKeyMaker {
                override fun make(): PhoneKeys = keys
            })
            // Set before resume, because keep() refuses any pairing that is not the one in adding.
            adding = a
            when (val st = a.flow.resume(e.record, keys, e.until, e.pending, e.pcKey)) {
                is PairingFlow.State.Failed -> pairingEnded(a, st.why, always = true, heldUntil = st.heldUntil)
                is PairingFlow.State.Approved -> abandonAdding()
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
}
