package com.galteno.app.android

import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galteno.app.android.NotificationIntents.Act
import com.galteno.app.core.PhoneApi
import com.galteno.app.core.Servers
import com.galteno.app.core.phoneHttpClient
import io.ktor.client.engine.android.Android
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

internal class QuickModel(app: Application) : AndroidViewModel(app) {
    val host = BiometricHost()

    /** The server the request came from, as shown on the screen. */
    var label: ServerTag? by mutableStateOf(null)
        private set

    var step: QuickStep by mutableStateOf(QuickStep.CHECKING)
        private set

    var outcome: QuickOutcome? by mutableStateOf(null)
        private set

    private val http = phoneHttpClient(
        Android.create {
            // Milliseconds: 15 s to connect and 20 s between reads.
            connectTimeout = 15_000
            socketTimeout = 20_000
        },
    )

    /** Is the attached window the one being looked at, right now. Set in attach. */
    @Volatile private var frontOf: () -> Boolean = { false }

    /** Hands the outcome to the attached window. Set in attach. */
    @Volatile private var deliverTo: () -> Unit = {}

    private val inFrontNow = MutableStateFlow(false)

    // The window currently attached, if any.
    @Volatile private var window: Any? = null

    // The outcome is handed out at most once.
    private var taken = false

    // Guards against start running more than once.
    private var started = false

    // Returns the outcome once, to the first caller it is allowed for.
    @Synchronized
    fun take(may: (QuickOutcome) -> Boolean): QuickOutcome? {
        val o = outcome ?: return null
        // Once taken, may is not called again. When may refuses, the outcome stays for a later
        // caller.
        if (taken || !may(o)) return null
        taken = true
        return o
    }

    fun start(act: Act) {
        // Later calls, for example from a recreated window sharing this model, do nothing.
        if (started) return
        started = true
        // A request already being handled elsewhere is ignored.
        if (!QuickGate.claim(act.serverId, act.requestId)) {
            // Sent through settled, so the window receives it like any other outcome.
            settled(QuickOutcome.Ignored)
            return
        }

        // Synchronous, before the coroutine exists: the read needs no suspend,
        // and the lookup below needs `all` already here.
        val storage = AppFiles.servers(getApplication())
        val all = (storage.load() as? StoredList.Read)?.servers.orEmpty()
        // Just the label here; the mark that needs the keystore is added later, off the main thread.
        label = all.firstOrNull { it.id == act.serverId }
            ?.let { ServerTag(it.id, it.label, it.colour, Servers.accountToTell(all, it)) }

        // A bound reference, so each call reads frontOf as it is at that moment; an approval that
        // is already running sees a later attach or detach.
        val front = ::inFrontOf
        viewModelScope.launch {
            try {
                val tagged = label
                val mine = all.firstOrNull { it.id == act.serverId }
                // Another server with the same label and account: tell them apart by their key's mark.
                if (tagged != null && mine?.account != null &&
                    all.any { it.id != mine.id && it.label == mine.label && it.account == mine.account }
                ) {
                    // This vault is only loaded to read the key's mark, so its flag is fixed to
                    // false.
                    val vaults = AndroidKeyVaults(host) { false }
                    val account = withContext(Dispatchers.IO) {
                        Servers.accountToTell(all, mine) { kept ->
                            vaults.of(kept.id).load().keys?.let { Servers.markOf(kept, it) }
                        }
                    }
                    label = tagged.copy(account = account)
                }
                // One approval at a time.
                val quick = QuickGate.turn.withLock {
                    testRun?.invoke(act, front)
                        ?: run(act, storage, front)
                }
                settled(quick)
            } finally {
                // Runs in finally, so the claim is freed even when the run throws or
                // viewModelScope is cancelled as the model is cleared.
                QuickGate.release(act.serverId, act.requestId)
            }
        }
    }

    private fun inFrontOf(): Boolean = frontOf()

    /** Called when a window comes to life, with a way to ask whether it is seen
     *  and a way to hand it the outcome. */
    fun attach(w: Any, inFront: () -> Boolean, deliver: () -> Unit) {
        window = w
        // A newly attached window counts as not in front until it reports focus itself.
        inFrontNow.value = false
        frontOf = inFront
        deliverTo = deliver
    }

    /** Reports a focus change of the given window; ignored unless it is the attached one. */
    fun front(w: Any, value: Boolean) {
        // Identity check: late focus reports from a window that has since been replaced are
        // dropped.
        if (window === w) inFrontNow.value = value
    }

    /**
     * Waits up to 1.5 s for the attached window to come to the front, then
     * asks again whether it still is.
     */
    private suspend fun awaitFront(): Boolean {
        // Both checks must pass: the focus event has to arrive within the 1.5 s, and the window
        // must still say it is in front afterwards. A timeout returns false.
        val seen = withTimeoutOrNull(QuickApproval.FRONT_MILLIS) { inFrontNow.first { it } }
        return seen != null && inFrontOf()
    }

    fun detach(w: Any) {
        if (window !== w) return
        window = null
        inFrontNow.value = false
        frontOf = { false }
        deliverTo = {}
        host.activity = null // nothing alive may hold a window that is gone
    }

    /**
     * The outcome is stored before delivery. With no window attached, deliverTo does nothing and
     * the outcome waits for take.
     */
    private fun settled(o: QuickOutcome) { outcome = o; deliverTo() }

    private suspend fun run(
        act: Act,
        storage: ServerStorage,
        front: () -> Boolean,
    ): QuickOutcome {
        val strong = getApplication<Application>().packageManager
            .hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        val quick = testQuick?.invoke({ step = it }, front, ::awaitFront)
            ?: QuickApproval(
            storage = storage,
            vaults = AndroidKeyVaults(host) { strong },
            apiFor = { base, org -> PhoneApi(http, base, org) },
            clock = { System.currentTimeMillis() },
            settings = AppFiles.settings(getApplication()),
            step = { step = it },
            inFront = front,
            awaitFront = ::awaitFront,
        )
        // Only allow takes act.shown.
        return if (act.allow) quick.allow(act.serverId, act.requestId, act.shown)
        else quick.decline(act.serverId, act.requestId)
    }

    override fun onCleared() = http.close()

    companion object {
        /** Test-only: replaces the [QuickApproval] built in run. */
        @Volatile var testQuick: ((
            (QuickStep) -> Unit, () -> Boolean, suspend () -> Boolean,
        ) -> QuickApproval)? = null

        /** Test-only: replaces the whole run; a null result falls back to the real one. */
        @Volatile var testRun: (suspend (NotificationIntents.Act, () -> Boolean) -> QuickOutcome)? = null

        @Volatile var draw = true
    }
}
