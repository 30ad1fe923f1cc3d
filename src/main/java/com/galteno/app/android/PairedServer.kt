package com.galteno.app.android

import com.galteno.app.core.ApprovalFlow
import com.galteno.app.core.Clock
import com.galteno.app.core.OpenedSession
import com.galteno.app.core.PhoneApi
import com.galteno.app.core.PhoneKeys
import com.galteno.app.core.PushRegistration
import com.galteno.app.core.ServerEntry
import com.galteno.app.core.WaitingList

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One paired server and what the app holds for it: its entry, the phone's
 * keys and vault, the push registration, and the approval flow.
 */
internal class PairedServer(
  entry: ServerEntry,
  private val keys: PhoneKeys,
  private val vault: KeyVault,
  private val api: PhoneApi,
  clock: Clock,
  pushProvider: String?,
  private val pending: PendingPushToken,
  private val onSession: (OpenedSession) -> Unit = {},
) {
  // Construction throws IllegalArgumentException for any entry not in the PAIRED state, so an
  // unpaired record never gets a flow, fingerprint or push registration.
  init {
    require(entry.state == ServerEntry.State.PAIRED) { "a paired server" }
  }

  /** The record this endpoint was paired with. */
  @Volatile var entry: ServerEntry = entry
    // Only renamed replaces it; @Volatile lets readers on other threads see the latest copy.
    private set

  /** The server's id; fixed for the life of this object. */
  val id: String = entry.id

  /** The flow that lists, shows and decides this server's approvals. */
  val approvals: ApprovalFlow =
    ApprovalFlow(api, entry.record, keys, clock, onSession)

  /** The fingerprint of the pairing record together with the phone's public keys. */
  val fingerprint: String = entry.record.fingerprint(
    keys.device.publicKey,
    keys.approval.publicKey,
  )

  /**
   * This server's push registration, which hands a token on through the
   * approval flow. Null without a push provider, leaving polling alone.
   */
  private val pushRegistration: PushRegistration? =
    pushProvider?.let { provider -> PushRegistration(provider) { prov, token -> approvals.setPush(prov, token) } }

  /** One push sync at a time — see [syncPush]. */
  private val pushLock = Mutex()

  /** The server's badge for the screen. */
  val tag: ServerTag get() = entry.tag()

  /** Adopt a renamed copy of the same server. */
  fun renamed(next: ServerEntry) {
    // A different server's entry is rejected, so id and the flow built from the first entry stay
    // consistent.
    require(next.id == id) { "the same server" }
    entry = next
  }

  /** This server's open approvals. */
  suspend fun list(): WaitingList = approvals.list()

  /** Wait for a notification from this server's endpoint. */
  suspend fun look(timeoutMillis: Long): String? = api.look(timeoutMillis)

  /**
   * Register the pending push token, or else the one [serviceToken] supplies.
   * The pending token is cleared only once registered and still unchanged.
   * Serialised by [pushLock].
   */
  suspend fun syncPush(serviceToken: (suspend () -> String?)?) {
    // withLock is inline, so each early return leaves syncPush and still releases the lock.
    pushLock.withLock {
      val registration = pushRegistration ?: return
      // The stored pending token wins; the service token is asked for only when none is stored,
      // and no token at all means nothing to do.
      val token = pending.load() ?: serviceToken?.invoke() ?: return
      // If a newer token was saved while registering, it is kept so the next sync registers it.
      if (registration.register(token) && pending.load() == token) {
        pending.clear()
      }
    }
  }

  /** Run the server check and report its lines. */
  suspend fun check(
    probe: ApprovalKeyProbe,
    wantsPush: Boolean,
    deadlineMillis: Long,
    calls: BlockingCalls,
  ): List<CheckLine> = ServerCheck.run(
    api,
    entry.record,
    id,
    keys.device,
    keys.approval.publicKey,
    vault::peek,
    entry.details,
    wantsPush,
    { probe.state(id) },
    calls,
    deadlineMillis,
    onSession,
  )

  /** Drop this server's approvals, session, push registration, pending token and key. */
  fun forget() {
    // These calls are not wrapped: a throw here skips every later step.
    approvals.dismiss()
    approvals.forgetSession()
    pushRegistration?.forget()
    // Best effort: a failure here is not worth failing this call for.
    runCatching { pending.clear() }
    // Separate from the clear above, so the vault is still deleted if clearing the token fails.
    runCatching { vault.delete() }
  }

}
/** The screen-side tag for an entry. */
internal fun ServerEntry.tag(): ServerTag = ServerTag(id, label, colour)
