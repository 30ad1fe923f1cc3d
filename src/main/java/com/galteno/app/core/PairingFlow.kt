package com.galteno.app.core

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The pairing steps of the phone, from a scanned code to a paired device.
 *
 * The platform hands this class the key maker, the clock and the server client; it decides
 * what the screen shows and which request is sent next.
 */
class PairingFlow(
    /** Builds the server client for one base URL and organisation. */
    private val apiFor: (baseUrl: String, org: String) -> PhoneApi,
    private val keyMaker: PhoneKeyMaker,
    private val random: Randomness,
    private val clock: Clock,
    private val app: String,
    private val platform: String = "android",
    internal val crypto: MailCrypto,
    /** Where the pending pairing is kept durably. */
    private val keeper: PairingKeeper,
    /** The coroutine context the key derivation runs on. */
    private val kdfContext: CoroutineContext = Dispatchers.Default,
) {
    companion object {
        /** How long a new offer may wait for the website: five and a half minutes. */
        const val WAIT_MILLIS = 330_000L

        /** The sentence shown while waiting for the website. */
        const val WAITING_SENTENCE = "Compare this with the website, then confirm there with your passkey."
    }

    /** What the pairing screen shows. */
    sealed interface State {
        data object Start : State
        class Scanned(val link: PairingLink) : State

        /** The scanned code is being offered; left once the offer has an outcome. */
        class Offering(val scanned: Scanned) : State

        /** A pairing under way, with the facts every later step needs. */
        sealed class Underway(
            val record: PairingRecord,
            val keys: PhoneKeys,
            val fingerprint: String,
            val until: Long,
            /** The kept pending pairing. */
            val pending: PendingPairing?,
            /** PC key proven by mail; null while the PC has not proven it. */
            val pcKey: P256PublicKey?,
        ) : State

        /** The offer is kept and may be sent again. */
        class OfferStored(
            record: PairingRecord,
            keys: PhoneKeys,
            fingerprint: String,
            until: Long,
            pending: PendingPairing,
        ) : Underway(record, keys, fingerprint, until, pending, null)

        /** The server sends no mail check; the user may continue without one. */
        class NoMailCheck(
            record: PairingRecord,
            keys: PhoneKeys,
            fingerprint: String,
            until: Long,
            pending: PendingPairing,
        ) : Underway(record, keys, fingerprint, until, pending, null)

        class Word(
            record: PairingRecord,
            keys: PhoneKeys,
            fingerprint: String,
            until: Long,
            pending: PendingPairing,
            /** The previous word was wrong */
            val wrong: Boolean = false,
            /** A proof is on its way */
            val checking: Boolean = false,
            /** The last proof attempt never reached the server. */
            val unreached: Boolean = false,
            /** Keeping the next step failed; the word screen is shown again. */
            val notKept: Boolean = false,
        ) : Underway(record, keys, fingerprint, until, pending, null) {
            /**
             * Every Word is built with a pending pairing, so this does not throw.
             */
            val to: String get() = pending!!.to

            fun with(
                wrong: Boolean = this.wrong,
                checking: Boolean = this.checking,
                unreached: Boolean = this.unreached,
                notKept: Boolean = this.notKept,
            ): Word = Word(record, keys, fingerprint, until, pending!!, wrong, checking, unreached, notKept)
        }

        /** The PC key was proven by mail; the ready message is still to be signed and sent. */
        class Proven(
            record: PairingRecord,
            keys: PhoneKeys,
            fingerprint: String,
            until: Long,
            pending: PendingPairing,
            pcKey: P256PublicKey,
        ) : Underway(record, keys, fingerprint, until, pending, pcKey)

        /** Waiting for the website to confirm the pairing. */
        class WaitingForWebsite(
            record: PairingRecord,
            keys: PhoneKeys,
            fingerprint: String,
            until: Long,
            /** The last request never reached the server. */
            val unreached: Boolean = false,
            pending: PendingPairing? = null,
            pcKey: P256PublicKey? = null,
            /** The ready answer has been sent in this session. */
            val readyAnswered: Boolean = false,
            /** The waiting time has ended. */
            val overdue: Boolean = false,
        ) : Underway(record, keys, fingerprint, until, pending, pcKey) {
            fun marked(unreached: Boolean): WaitingForWebsite =
                if (unreached == this.unreached) this
                else with(unreached = unreached)

            fun with(
                unreached: Boolean = this.unreached,
                readyAnswered: Boolean = this.readyAnswered,
                overdue: Boolean = this.overdue,
            ): WaitingForWebsite = WaitingForWebsite(
                record, keys, fingerprint, until, unreached, pending, pcKey, readyAnswered, overdue,
            )

            /** True when the PC key was proven by mail. */
            val provenByMail: Boolean get() = pcKey != null
        }

        class Paired(
            val record: PairingRecord,
            val keys: PhoneKeys,
            val fingerprint: String,
            /** The session opened when pairing finished, if any. */
            val session: OpenedSession?,
            val pcKey: P256PublicKey? = null,
        ) : State {
            init {
                // A Paired state always carries either a session or a PC key proven by mail.
                require(session != null || pcKey != null) { "only a pairing proven by mail counts without a session" }
            }
        }

        class Failed(val why: PairingFailure, val heldUntil: String? = null) : State
    }

    @Volatile
    var state: State = State.Start
        private set

    private val transition = Mutex()

    /** Prove material held while the proof may be sent again -- never logged */
    private class Held(val k: ByteArray, val proof: ByteArray, val pending: PendingPairing) {
        // Only k is zeroed; the proof and pending pairing stay referenced until the Held is
        // dropped.
        fun wipe() = k.fill(0)
        override fun toString() = "Held"
    }

    @Volatile
    private var held: Held? = null
    /**
     * True while a proof that never reached the server can still be sent again without the word.
     */
    val retrying: Boolean get() = state is State.Word && held != null
    private fun dropHeld() {
        held?.wipe()
        held = null
    }

    fun reset() {
        dropHeld()
        state = State.Start
    }

    /** Picks the screen that follows the kept facts. */
    fun resume(
        record: PairingRecord,
        keys: PhoneKeys,
        until: Long,
        pending: PendingPairing? = null,
        pcKey: P256PublicKey? = null,
    ): State {
        dropHeld()
        val fp = record.fingerprint(keys.device.publicKey, keys.approval.publicKey)
        // The window is inclusive: at exactly until the pairing is still live.
        val expired = clock.nowMillis() > until
        state = when (pending?.stage) {
            // A pairing without a kept stage, or one going on without a mail check, has no PC key,
            // so it fails once the window has passed.
            null, PendingPairing.Stage.WITHOUT_MAIL -> {
                if (expired) State.Failed(PairingFailure.EXPIRED)
                else State.WaitingForWebsite(record, keys, fp, until, pending = pending)
            }
            // A pairing that reached READY never fails on time here; it resumes as overdue and
            // waits for an explicit ask.
            PendingPairing.Stage.READY ->
                State.WaitingForWebsite(
                    record,
                    keys,
                    fp,
                    until,
                    pending = pending,
                    pcKey = pcKey,
                    overdue = expired,
                )
            else -> {
            // The null stage was handled above, so pending is present here.
            val firm = pending!!
            if (expired) {
                State.Failed(PairingFailure.EXPIRED)
            } else {
                when (firm.stage) {
                    PendingPairing.Stage.OFFERING ->
                        State.OfferStored(record, keys, fp, until, firm)
                    PendingPairing.Stage.WORD -> State.Word(record, keys, fp, until, firm)
                    PendingPairing.Stage.NO_MAIL -> State.NoMailCheck(record, keys, fp, until, firm)
                    else -> {
                        // Only the PROVEN stage reaches this branch; without its PC key it cannot
                        // be resumed.
                        val key = pcKey
                        if (key == null) {
                            // A proven pairing without its PC key cannot go on: fail closed.
                            State.Failed(PairingFailure.KEYS)
                        } else {
                            State.Proven(record, keys, fp, until, firm, key)
                        }
                    }
                }
            }
            }
        }
        return state
    }

    /** Accepts a scanned or pasted pairing code. A text that is not one fails as NOT_A_CODE. */
    fun scan(text: String): State {
        state = try {
            State.Scanned(PairingLink.parse(text))
        } catch (e: PairingLinkError) {
            State.Failed(PairingFailure.NOT_A_CODE)
        }
        return state
    }

    /**
     * Offers the scanned pairing under a chosen display name. The offer is signed with the
     * device key and, behind the prompt, the approval key, and sent once.
     */
    suspend fun offer(name: String, prompt: Prompt): State {
        // The switch from Scanned to Offering happens under the lock, so a second offer() call
        // made while one is running returns the current state and sends nothing.
        val offering = transition.withLock {
            val link = state as? State.Scanned ?: return state
            if (!PhoneProtocol.isValidName(name)) {
                state = State.Failed(PairingFailure.BAD_NAME)
                return state
            }
            State.Offering(link).also { state = it }
        }
        val next = try {
            makeOffer(offering.scanned, name, prompt)
        } catch (e: CancellationException) {
            // A cancelled offer goes back to Start, not Scanned, so the code has to be scanned
            // again.
            offering.settle(State.Start)
            throw e
        }
        return offering.settle(next)
    }

    /** Builds and sends one offer. Cancellation belongs to whoever started the offer. */
    private suspend fun makeOffer(scanned: State.Scanned, name: String, prompt: Prompt): State {
        val link = scanned.link
        return try {
            val keys = keyMaker.make()
            val deviceId = DeviceId.random(random)
            val offer = Offer(
                pairingId = link.pairingId,
                deviceId = deviceId,
                name = name,
                platform = platform,
                devicePublic = keys.device.publicKey,
                approvalPublic = keys.approval.publicKey,
                app = app,
            )
            val digest = PhoneProtocol.offerDigest(offer)
            val tag = PhoneProtocol.offerMac(link.secret, digest)
            val message = PhoneProtocol.offerMessage(digest)
            val deviceSignature = keys.device.sign(message)
            val approvalSignature = try {
                keys.approval.signShown(message, prompt)
            } catch (declined: SigningDeclined) {
                // Returning the Scanned state makes offer() settle back onto it, so the same code
                // can be offered again.
                return scanned // nothing was sent or stored; the QR is still waiting
            }
            if (!EcdsaDer.isWellFormed(deviceSignature) || !EcdsaDer.isWellFormed(approvalSignature)) {
                throw KeyFailure()
            }
            val record = PairingRecord(link.baseUrl, link.org, link.tenant, deviceId, platform)
            val opened = clock.nowMillis()
            val pending = PendingPairing.of(offer, tag, deviceSignature, approvalSignature, opened)
            // For example, an offer opened at 1_000_000 ms may wait until 1_330_000 ms.
            val until = opened + WAIT_MILLIS
            // The pending offer is kept before it is sent.
            if (!kept(KeptPairing(record, pending, until, null), true)) {
                return State.Failed(PairingFailure.NOT_KEPT)
            }
            val api = apiFor(link.baseUrl, link.org)
            val reply = api.offer(pending.request)
            afterOffer(
                record,
                keys,
                record.fingerprint(keys.device.publicKey, keys.approval.publicKey),
                until,
                pending,
                reply,
            )
        } catch (e: CancellationException) {
            throw e // the offer was cancelled; no failure is recorded
        } catch (e: BiometricMissing) {
            // No enrolled biometric to sign with.
            State.Failed(PairingFailure.NO_BIOMETRIC)
        } catch (e: PhoneApiError) {
            // Request errors map to UNREACHABLE, BAD_ANSWER or REFUSED through failureOf.
            State.Failed(failureOf(e))
        } catch (e: Exception) {
            // Any other local fault is reported as a key failure.
            State.Failed(PairingFailure.KEYS)
        }
    }

    /**
     * Persists the kept state; with [verified], it is read back and compared. A storage
     * error is an outcome, not an escaping exception.
     */
    private fun kept(k: KeptPairing, verified: Boolean = false): Boolean = try {
        keeper.keep(k)
        // Without verified, a successful keep() counts as kept without reading it back.
        !verified || k.holdsTheSame(keeper.read())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }

    /**
     * After the offer answer: the word screen, the screen without a mail check, or a
     * failure.
     */
    private fun afterOffer(
        record: PairingRecord,
        keys: PhoneKeys,
        fingerprint: String,
        until: Long,
        pending: PendingPairing,
        reply: OfferAnswer,
    ): State {
        when {
            // The server closed the pairing; keep its reason.
            reply.state == "closed" -> {
                return State.Failed(
                    PairingFailure.ofReason(reply.reason),
                    HeldTime.of(reply.holdUntil),
                )
            }
            // Keeping the NO_MAIL stage is not read back, unlike the offer.
            reply.prove == null -> {
                val stored = pending.at(PendingPairing.Stage.NO_MAIL)
                if (!kept(KeptPairing(record, stored, until, null))) {
                    return State.Failed(PairingFailure.NOT_KEPT)
                }
                return State.NoMailCheck(record, keys, fingerprint, until, stored)
            }
            else -> {
                val expiresAt = Deadlines.parse(reply.prove.expiresAt)
                    ?: return State.Failed(PairingFailure.BAD_ANSWER)
                // The word window closes at the earlier of the server's expiry and the pending
                // pairing's limit.
                val deadline = minOf(expiresAt, pending.limit)
                val stored = pending.at(PendingPairing.Stage.WORD, to = reply.prove.to)
                if (!kept(KeptPairing(record, stored, deadline, null))) {
                    return State.Failed(PairingFailure.NOT_KEPT)
                }
                return State.Word(record, keys, fingerprint, deadline, stored)
            }
        }
    }

    /** Continues without the mail check, from the screen that offers it. */
    suspend fun withoutMailCheck(): State {
        val checking = state as? State.NoMailCheck ?: return state
        val pending = checking.pending!!
        val stored = pending.at(PendingPairing.Stage.WITHOUT_MAIL)
        // This runs without taking the lock; settle only applies the result if the screen is still
        // the same NoMailCheck.
        val updated = if (kept(KeptPairing(checking.record, stored, checking.until, null))) {
            State.WaitingForWebsite(
                checking.record,
                checking.keys,
                checking.fingerprint,
                checking.until,
                pending = stored,
            )
        } else {
            State.Failed(PairingFailure.NOT_KEPT)
        }
        return checking.settle(updated)
    }

    /**
     * Proves one entered word: the word is normalized, k is derived from it and the
     * pairing salt, and the phone proof made from k is sent. The word and k are not kept.
     */
    suspend fun prove(entered: String): State {
        val word = transition.withLock {
            val current = state as? State.Word ?: return state
            if (current.checking) return state
            // The flags are cleared and checking is set under the lock. While checking is set,
            // another prove() returns the state unchanged.
            current.with(wrong = false, checking = true, unreached = false, notKept = false).also {
                state = it
            }
        }
        val symbols = MailProof.normalWord(entered)
        if (symbols == null) {
            // A word that cannot be read is wrong without asking the server.
            return word.settle(word.with(wrong = true, checking = false))
        }
        // The expiry check comes after normalization, so an unreadable word is marked wrong even
        // when the window has closed.
        if (clock.nowMillis() > word.until) {
            dropHeld()
            return word.settle(State.Failed(PairingFailure.EXPIRED))
        }
        val firm = word.pending!!
        val updated = try {
            val salt = MailProof.salt(firm.pairingIdBytes, word.record.tenant)
            val key = derive(symbols, salt)
            // Any earlier held material is wiped before it is replaced.
            dropHeld()
            held = Held(key, MailProof.phoneProof(key, firm.digest), firm)
            sendProof(word)
        } catch (e: CancellationException) {
            // On cancellation, leave the word screen as it was.
            word.settle(word.with(checking = false))
            throw e
        } catch (e: Exception) {
            dropHeld()
            State.Failed(PairingFailure.KEYS)
        }
        return word.settle(updated)
    }

    /** Derives k on the KDF context. */
    private suspend fun derive(symbols: String, salt: ByteArray): ByteArray {
        // The derivation runs in its own scope, not as a child of the caller, so cancelling the
        // caller leaves it running to the end; the handler below then wipes the key it returns.
        val work = CoroutineScope(kdfContext).async {
            PairingFlowDeriveWork(symbols, this@PairingFlow, salt)()
        }
        return try {
            val key = work.await()
            // A derived k of any length other than 32 bytes is treated as a key fault, never used.
            if (key.size != MailProof.KEY_BYTES) throw KeyFailure()
            key
        } catch (e: CancellationException) {
            // The abandoned work's key is wiped once it completes.
            work.invokeOnCompletion {
                try {
                    // getCompleted throws when the work failed or was cancelled; there is then no
                    // key to wipe, so the throw is ignored.
                    work.getCompleted().fill(0)
                } catch (_: Throwable) {
                }
            }
            throw e
        }
    }

    /**
     * Sends the held proof. The PC key in the answer must be proven by k before anything
     * is kept; then the proven step is kept and the ready message follows.
     */
    private suspend fun sendProof(from: State.Word): State {
        // Without held material nothing is sent; the word screen just stops checking.
        val h = held ?: return from.with(checking = false)
        val pending = h.pending
        val api = apiFor(from.record.baseUrl, from.record.org)
        val reply = try {
            api.prove(pending.pairingId, from.record.deviceId, h.proof)
        } catch (e: PhoneApiError) {
            // No decision, or an unknown pairing: keep everything and ask for another open.
            if (e.isNoDecision() || (e is PhoneApiError.Refused && e.status == 404)) {
                // With no decision, or a 404, the held proof stays so that step() can send it
                // again through proveAgain without the word.
                return from.with(checking = false, unreached = true)
            }
            // Any other answer ends this attempt: drop the held proof material.
            dropHeld()
            if (e is PhoneApiError.Malformed) return State.Failed(PairingFailure.NOT_PROVEN)
            // If the server does not report the pairing closed, the failed proof is shown as a
            // wrong word.
            return closedHint(from) ?: from.with(wrong = true, checking = false)
        }
        val answered = reply.get("pc") as? JObj
        val pcKey = try {
            MailProof.pcKeyProven(
                crypto, h.k, pending.digest,
                answered?.get("key"), answered?.get("proof"),
            )
        } finally {
            // k is wiped on every path, including when the PC key check throws.
            dropHeld() // k is no longer needed, whatever the outcome
        }
        if (pcKey == null) return State.Failed(PairingFailure.NOT_PROVEN)
        val proven = pending.at(PendingPairing.Stage.PROVEN)
        // The proven step and PC key are kept, with a read-back, before any state moves on. If
        // keeping fails, the word screen returns, but the held proof is already wiped, so the word
        // has to be entered again.
        if (!kept(KeptPairing(from.record, proven, from.until, pcKey), true)) {
            return notKept(from)
        }
        val next = State.Proven(
            from.record, from.keys, from.fingerprint, from.until, proven, pcKey,
        )
        // If the state changed while the proof was in flight, the ready step is skipped and the
        // newer state is returned.
        if (!from.advance(next)) return state
        return ready(next)
    }

    /**
     * The WORD stage is built here but is not kept again.
     */
    private fun notKept(from: State.Underway): State.Word {
        val firm = from.pending!!
        val stored = firm.at(PendingPairing.Stage.WORD)
        return State.Word(
            from.record, from.keys, from.fingerprint, from.until, stored, notKept = true,
        )
    }

    /** Asks the server whether the pairing was closed, and why. */
    private suspend fun closedHint(w: State.Underway): State.Failed? = try {
        val answer = apiFor(w.record.baseUrl, w.record.org).pairState(
            w.pending!!.pairingId,
            w.record.deviceId,
            random.bytes(32),
        )
        if (answer.get("state") == JStr("closed")) {
            val reason = (answer.get("reason") as? JStr)?.value
            val heldUntil = (answer.get("mail_hold_until") as? JStr)?.value
            State.Failed(PairingFailure.ofReason(reason), heldUntil = HeldTime.of(heldUntil))
        } else {
            null
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // A failed hint request leaves the caller's state unchanged.
        null // unknown is not a fact
    }

    /** Signs the ready message, keeps it, and sends it while waiting for the website. */
    private suspend fun ready(proven: State.Proven): State {
        val pending = proven.pending!!
        val key = proven.pcKey!!
        // The deadline is checked before signing, so no ready message is made after the window has
        // closed.
        if (clock.nowMillis() > proven.until) {
            return proven.settle(State.Failed(PairingFailure.EXPIRED))
        }
        val ack = try {
            val message = MailProof.readyMessage(pending.pairingIdBytes, pending.digest, key)
            proven.keys.device.sign(message).also { if (!EcdsaDer.isWellFormed(it)) throw KeyFailure() }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return proven.settle(State.Failed(PairingFailure.KEYS))
        }
        val reportable = pending.at(PendingPairing.Stage.READY, ack = ack)
        // The signed ready message is kept, with a read-back, before it is sent. A restart at
        // READY then resumes waiting with the same ack and never needs to sign again.
        if (!kept(KeptPairing(proven.record, reportable, proven.until, key), true)) {
            return proven.settle(notKept(proven))
        }
        val waiting = State.WaitingForWebsite(
            proven.record,
            proven.keys,
            proven.fingerprint,
            proven.until,
            pending = reportable,
            pcKey = key,
        )
        // As above: the ready message is only sent while this waiting state is still the current
        // one.
        if (!proven.advance(waiting)) return state
        val reported = sendReady(waiting)
        return waiting.settle(reported)
    }

    private suspend fun sendReady(waiting: State.WaitingForWebsite): State.WaitingForWebsite {
        val pending = waiting.pending!!
        return try {
            apiFor(waiting.record.baseUrl, waiting.record.org)
                .ready(pending.pairingId, waiting.record.deviceId, pending.ack!!)
            waiting.with(unreached = false, readyAnswered = true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: PhoneApiError) {
            // The ready message counts as unreached only when the server may not have decided.
            // readyAnswered stays false, so the next signed round sends it again.
            waiting.marked(e.isNoDecision())
        }
    }

    /**
     * Moves the current state one step on, e.g. when the app is opened again. [ask] is
     * passed on to [poll].
     */
    suspend fun step(ask: Boolean = false): State {
        val current = state
        return when (current) {
            is State.OfferStored -> {
                if (clock.nowMillis() > current.until) {
                    current.settle(State.Failed(PairingFailure.EXPIRED))
                } else {
                    current.settle(offerAgain(current))
                }
            }
            is State.Word -> when {
                // A proof already in flight is not sent a second time.
                current.checking -> current // a send is on its way
                clock.nowMillis() > current.until -> {
                    dropHeld()
                    // A window whose last proof never reached the server says so.
                    current.settle(
                        State.Failed(
                            if (current.unreached) {
                                PairingFailure.UNREACHED_IN_TIME
                            } else {
                                PairingFailure.EXPIRED
                            },
                        ),
                    )
                }
                // A proof still held is sent again.
                held != null -> proveAgain(current)
                else -> {
                    // With nothing held, only a reported close ends the word screen; any other
                    // answer leaves it as it is.
                    val outcome = closedHint(current)
                    current.settle(outcome ?: current)
                }
            }
            is State.NoMailCheck -> {
                if (clock.nowMillis() > current.until) {
                    current.settle(State.Failed(PairingFailure.EXPIRED))
                } else {
                    current
                }
            }
            // A restored proven pairing goes on to the ready message.
            is State.Proven -> ready(current)
            is State.WaitingForWebsite -> poll(ask)
            else -> current
        }
    }

    /** Sends the kept offer again. */
    private suspend fun offerAgain(offer: State.OfferStored): State = try {
        afterOffer(
            offer.record,
            offer.keys,
            offer.fingerprint,
            offer.until,
            offer.pending!!,
            apiFor(offer.record.baseUrl, offer.record.org).offer(offer.pending.request),
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: PhoneApiError) {
        // A resend with no decision keeps the stored offer for a later step.
        if (e.isNoDecision()) offer else State.Failed(failureOf(e))
    }

    /** Sends the held proof again, if this word screen is still the current one. */
    private suspend fun proveAgain(word: State.Word): State {
        val sending = transition.withLock {
            // The identity check makes sure a word screen replaced since step() read it is not
            // re-sent.
            if (state !== word || held == null) return state
            word.with(checking = true).also { state = it }
        }
        val updated = try {
            sendProof(sending)
        } catch (e: CancellationException) {
            // On cancellation, leave the word screen as it was.
            sending.settle(sending.with(checking = false))
            throw e
        } catch (e: Exception) {
            dropHeld()
            State.Failed(PairingFailure.KEYS)
        }
        return sending.settle(updated)
    }

    /**
     * Moves from this state to [updated] only if this is still the current state, and
     * returns the current state. Runs even when the caller is cancelled.
     */
    private suspend fun State.settle(updated: State): State = withContext(NonCancellable) {
        transition.withLock {
            if (state === this@settle) {
                state = updated
            }
            state
        }
    }

    /**
     * True only when this state was still current and so was replaced by next.
     */
    private suspend fun State.advance(next: State): Boolean = settle(next) === next

    /** Checks whether the website has finished the pairing. */
    suspend fun poll(ask: Boolean = false): State {
        val current = state as? State.WaitingForWebsite ?: return state
        // A pairing proven by mail does not fail at the deadline here; signedRound marks it
        // overdue and still checks when asked.
        if (current.pcKey != null) {
            return current.settle(signedRound(current, ask))
        }
        if (clock.nowMillis() > current.until) {
            return current.settle(
                State.Failed(
                    if (current.unreached) {
                        PairingFailure.UNREACHED_IN_TIME
                    } else {
                        PairingFailure.EXPIRED
                    },
                ),
            )
        }
        val next = try {
            val opened = Sessions.open(
                api = apiFor(current.record.baseUrl, current.record.org),
                record = current.record,
                keys = current.keys,
                // Whether the waiting window is still open.
                inTime = { clock.nowMillis() <= current.until },
            )
            State.Paired(
                current.record,
                current.keys,
                current.fingerprint,
                opened,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: TimeOver) {
            State.Failed(PairingFailure.EXPIRED)
        } catch (_: PhoneApiError.Unauthorized) {
            // Not confirmed on the website yet: keep waiting.
            current.marked(unreached = false)
        } catch (_: WrongDevice) {
            State.Failed(PairingFailure.WRONG_DEVICE)
        } catch (e: PhoneApiError) {
            // An error with no decision keeps the waiting going and marks it unreached; other
            // errors fail the pairing.
            if (e.isNoDecision()) current.marked(unreached = true) else State.Failed(failureOf(e))
        } catch (e: Exception) {
            // Local key/nonce faults must not present as a network problem.
            State.Failed(PairingFailure.KEYS)
        }
        return current.settle(next)
    }

    /**
     * One signed state check for a pairing proven by mail: sends the ready answer if it is
     * still due, then asks for the pairing state under a fresh nonce.
     */
    private suspend fun signedRound(loaded: State.WaitingForWebsite, ask: Boolean): State {
        val keyedAt = clock.nowMillis()
        var current = loaded.with(overdue = keyedAt > loaded.until)
        // Once overdue, a round with ask false returns without any request.
        if (current.overdue && !ask) return current // overdue: only an explicit ask still checks
        val api = apiFor(current.record.baseUrl, current.record.org)
        val pending = current.pending!!
        val key = current.pcKey!!
        try {
            if (!current.readyAnswered) current = sendReady(current)
            val nonce = random.bytes(32)
            val reply = try {
                api.pairState(pending.pairingId, current.record.deviceId, nonce)
            } catch (e: PhoneApiError) {
                // As with the proof, a 404 here is treated like no decision: the waiting goes on,
                // marked unreached.
                return current.marked(e.isNoDecision() || (e is PhoneApiError.Refused && e.status == 404))
            }
            return try {
                val valid = MailProof.stateHolds(
                    crypto,
                    key,
                    reply,
                    pending.pairingIdBytes,
                    current.record.deviceId,
                    nonce,
                )
                // A state reply whose signature does not hold is ignored as if unanswered, not
                // failed.
                if (!valid) return current.marked(unreached = false)
                val state = reply.get("state")
                val paired = when (state) {
                    JStr("closed") -> {
                        val reason = (reply.get("reason") as? JStr)?.value
                        val heldUntil = (reply.get("mail_hold_until") as? JStr)?.value
                        return State.Failed(
                            PairingFailure.ofReason(reason),
                            heldUntil = HeldTime.of(heldUntil),
                        )
                    }
                    JStr("paired") -> true
                    JStr("proven") -> false
                    else -> return current.marked(unreached = false)
                }
                if (paired) {
                    return State.Paired(
                        current.record,
                        current.keys,
                        current.fingerprint,
                        null,
                        pcKey = key,
                    )
                }
                // The server still sees only the proven step, so readyAnswered is cleared and the
                // next round sends the ready message again.
                current.with(unreached = false, readyAnswered = false)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Any fault while checking the reply leaves the pairing waiting rather than
                // failing it.
                current.marked(unreached = false)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return current.marked(unreached = false)
        }
    }

    /** An error after which the server may not have decided anything. */
    private fun PhoneApiError.isNoDecision(): Boolean = when (this) {
        is PhoneApiError.Unreachable -> true
        is PhoneApiError.Refused -> status == 408 || status == 429 || status in 500..599
        else -> false
    }

    /** Maps a request error to the failure shown. */
    private fun failureOf(e: PhoneApiError): PairingFailure = when (e) {
        is PhoneApiError.Unreachable -> PairingFailure.UNREACHABLE
        // 2xx without the exact answer shape: not a verdict we can believe in.
        is PhoneApiError.Malformed -> PairingFailure.BAD_ANSWER
        else -> PairingFailure.REFUSED
    }
}
