package com.galteno.app.core

import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.content.ByteArrayContent
import io.ktor.utils.io.readBuffer
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.io.readByteArray
import kotlin.coroutines.cancellation.CancellationException

/**
 * The phone's client for the account service. Every call is a POST of canonical JSON
 * to `<baseUrl>/phone/v1/<org>/<route>` whose answer must be one strict JSON object.
 */
class PhoneApi(
    private val http: HttpClient,
    val baseUrl: String,
    val org: String,
) {
    private fun url(route: String): String = "$baseUrl/phone/v1/$org/$route"

    // -- the funnel -----------------------------------------------------------

    /**
     * One strict call: canonical JSON out, one bounded JSON object in. A transport failure
     * is [PhoneApiError.Unreachable]; an answer that is not strict JSON or not an object is
     * [PhoneApiError.Malformed]. The flags say which kind of call this is, so a refusal can
     * be explained in the caller's terms.
     */
    internal suspend fun call(
        route: String,
        body: JObj,
        numberAsked: Boolean = false,
        sentDeclined: Boolean = false,
        answerAsked: Boolean = false,
        answerBound: Boolean = false,
        approving: Boolean = false,
        waitingRead: Boolean = false,
    ): JObj {
        val raw: ByteArray = try {
            http.preparePost(url(route)) {
                // the canonical bytes go out verbatim
                setBody(ByteArrayContent(Canonical.bytes(body), ContentType.Application.Json))
            }.execute { response ->
                readCallBody(response, numberAsked, sentDeclined, answerAsked, answerBound, approving, waitingRead)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: PhoneApiError) {
            throw e
        } catch (e: Exception) {
            throw PhoneApiError.Unreachable(e)
        }

        // Parsing sits outside the transport try, so bad JSON is Malformed and never Unreachable.
        val value = try {
            Canonical.parse(raw)
        } catch (e: CanonicalError) {
            throw PhoneApiError.Malformed("not strict JSON")
        }
        // `as?` binds tighter than `?:`, so only a non-object value reaches the throw.
        return value as? JObj ?: throw PhoneApiError.Malformed("not an object")
    }

    /** Reads at most [max] bytes of the body; anything longer is malformed. */
    internal suspend fun bounded(response: HttpResponse, max: Int): ByteArray {
        val channel = response.bodyAsChannel()
        // Asking for one byte more than max lets an over-long body be spotted without reading all
        // of it. With MAX_ANSWER, 262145 bytes read means the answer is malformed, and 262144 is
        // accepted.
        val raw = channel.readBuffer(max + 1).readByteArray()
        if (raw.size > max) throw PhoneApiError.Malformed("too long")
        return raw
    }

    /** The refusal's problem object when it carries a string `error`, else null. */
    internal suspend fun refusalError(response: HttpResponse): JObj? = try {
        val it = Canonical.parse(bounded(response, MAX_ANSWER)) as? JObj
        if (it != null && it["error"] is JStr) it else null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    // -- Offer -----------------------------------------------------------------

    /** Starts an offer. [request] is sent verbatim and must hold exactly the request keys. */
    suspend fun offer(request: JObj): OfferAnswer {
        // The key sets must be equal, so an extra or missing key fails before anything is sent.
        require(request.fields.keys == PendingPairing.REQUEST_KEYS) {
            "an offer's request is the offer, the MAC and both signatures"
        }
        val o = call("pair/offer", request)
        return OfferAnswer(
            state = if (o.fields.containsKey("state")) o.text("state") else null,
            prove = if (!o.fields.containsKey("prove")) {
                null
            } else {
                val p = o.obj("prove")
                // A `prove` that is present must name `mail` as `by`. Any other value is
                // malformed, not ignored.
                if (p["by"] != JStr("mail")) throw PhoneApiError.Malformed("prove")
                Prove(p.text("to"), p.time("expires_at"))
            },
            reason = (o["reason"] as? JStr)?.value,
            holdUntil = (o["mail_hold_until"] as? JStr)?.value,
        )
    }

    suspend fun prove(pairingId: String, deviceId: DeviceId, proof: ByteArray): JObj =
        call(
            "pair/prove",
            jobj(
                "pairing_id" to JStr(pairingId),
                "device_id" to JStr(deviceId.hex),
                "proof" to JStr(B64u.encode(proof)),
            ),
        )

    /** Acknowledges the signed proof; only `{"state":"ready"}` is accepted. */
    suspend fun ready(pairingId: String, deviceId: DeviceId, ack: ByteArray) {
        val o = call("pair/ready", jobj(
            "pairing_id" to JStr(pairingId),
            "device_id" to JStr(deviceId.hex),
            "ack" to JStr(B64u.encode(ack)),
        ))
        if (o["state"] != JStr("ready")) throw PhoneApiError.Malformed("state")
    }

    suspend fun pairState(pairingId: String, deviceId: DeviceId, nonce: ByteArray): JObj {
        require(nonce.size == 32) { "a nonce is 32 bytes" }
        return call(
            "pair/state",
            jobj(
                "pairing_id" to JStr(pairingId),
                "device_id" to JStr(deviceId.hex),
                "nonce" to JStr(B64u.encode(nonce)),
            ),
        )
    }

    // -- Sessions -----------------------------------------------------------------

    /** Session step one: the service names a fresh 32-byte nonce. */
    suspend fun sessionChallenge(deviceId: DeviceId): SessionChallenge {
        val o = call("session/challenge", jobj("device_id" to JStr(deviceId.hex)))
        return SessionChallenge(
            nonce = o.b64u("nonce", PhoneProtocol.NONCE_BYTES),
            expiresAt = o.time("expires_at"),
        )
    }

    /** Session step two: the signature over the nonce opens the session. */
    suspend fun sessionOpen(deviceId: DeviceId, nonce: ByteArray, signature: ByteArray): OpenedSession {
        val o = call("session/open", jobj(
            "device_id" to JStr(deviceId.hex),
            "nonce" to JStr(B64u.encode(nonce)),
            "signature" to JStr(B64u.encode(signature)),
        ))
        val you = o.obj("you")
        val device = o.obj("device")
        val fingerprint = device.text("fingerprint")
        // The fingerprint must be 16 lower-case hex pairs joined by colons, 47 characters in all.
        if (!FINGERPRINT.matches(fingerprint)) throw PhoneApiError.Malformed("fingerprint")
        return OpenedSession(
            o.text("session"),
            o.time("expires_at"),
            you.text("name"),
            device.text("name"),
            fingerprint,
            if (o.fields.containsKey("can")) o.strings("can").toSet() else emptySet(),
            // an unknown grade is treated like a missing one
            (device["grade"] as? JStr)?.value?.takeIf { it in GRADES },
            // null when the answer does not say
            o.flag("push").takeIf { o.fields.containsKey("push") },
        )
    }

    // -- Approvals ------------------------------------------------------------------

    /** Requests waiting on this device. */
    suspend fun list(session: String): List<WaitingRequest> {
        val o = call("approvals/list", jobj("session" to JStr(session)))
        return requests(o, false)
    }

    /**
     * Parses `requests`. A [peek] answer is bounded to [PEEK_MAX_ENTRIES] entries and
     * [PEEK_MAX_LINE] characters a summary line, and may leave out a summary.
     */
    private fun requests(o: JObj, peek: Boolean): List<WaitingRequest> {
        val arr = o["requests"] as? JArr ?: throw PhoneApiError.Malformed("requests")
        // Peek answers are counted before any entry is parsed.
        if (peek && arr.items.size > PEEK_MAX_ENTRIES) throw PhoneApiError.Malformed("too many requests")
        val ids = HashSet<String>()
        return arr.items.map { item ->
            val r = item as? JObj ?: throw PhoneApiError.Malformed("requests")
            val id = r.requestId("id")
            // A repeated id rejects the whole list rather than dropping the copy.
            if (!ids.add(id)) throw PhoneApiError.Malformed("a request listed twice")
            val expiresAt = r.time("expires_at")
            val expiry = Deadlines.parse(expiresAt)
            // an unparseable deadline makes the kind unknown
            val kind = if (expiry == null) {
                RequestKind.UNKNOWN
            } else {
                RequestKind.ofList(r.fields.containsKey("kind"), r["kind"])
            }
            // Only a peek may omit `summary`; in a list answer its absence is malformed.
            val summary = if (peek && !r.fields.containsKey("summary")) emptyList() else r.strings("summary")
            if (peek && summary.any { it.length > PEEK_MAX_LINE }) {
                throw PhoneApiError.Malformed("a line too long")
            }
            WaitingRequest(
                id,
                r.time("created_at"),
                expiresAt,
                summary,
                kind,
                r.answers(),
                r.flag("quick"),
                // the raw kind text, only on sent entries
                if (kind == RequestKind.SENT) (r["kind"] as JStr).value else null,
                r.answersNote(),
            )
        }
    }

    /**
     * Opens the approval dialogue and returns the challenge, its statement and the deadline.
     * [match] is a chosen number for a sign-in, [answer] a longer grant, [quick] a quick
     * statement; a sign-in takes neither of the other two.
     */
    suspend fun options(
        session: String,
        requestId: String,
        match: String? = null,
        answer: String? = null,
        quick: Boolean = false,
    ): ApprovalOptions {
        require(isRequestId(requestId)) { "a request id is lower-case hex" }
        require(match == null || StatementCheck.isMatch(match)) { "a number is two or three digits, no leading zero" }
        require(answer == null || answer in StatementCheck.LONGER) { "a longer answer is 1h, 24h or always" }
        // A sign-in sends `match` alone, with neither `answer` nor `quick`.
        require(match == null || (answer == null && !quick)) { "a sign-in takes no answer" }
        require(!quick || answer == null) { "a quick statement is `once`" }
        val request = mutableListOf<Pair<String, JValue>>(
            "session" to JStr(session),
            "request_id" to JStr(requestId),
        )
        if (match != null) request.add("match" to JStr(match))
        if (answer != null) request.add("answer" to JStr(answer))
        // A quick statement goes out as `answer: once` plus `quick: true`.
        if (quick) {
            request.add("answer" to JStr("once"))
            request.add("quick" to JBool(true))
        }
        val o = call(
            "approvals/options",
            jobj(*request.toTypedArray()),
            numberAsked = match != null,
            answerAsked = answer != null,
            waitingRead = !quick,
        )
        val expiresAt = o.time("expires_at")
        val challenge = o.text("challenge")
        val statement = o["challenge_statement"]
            ?: throw PhoneApiError.Malformed("challenge_statement")
        // The deadline must be parseable here, since callers get it in milliseconds.
        val expiresAtMillis = Deadlines.parse(expiresAt)
            ?: throw PhoneApiError.Malformed("expires_at")
        return ApprovalOptions(challenge, statement, expiresAt, expiresAtMillis)
    }

    /** Finishes an approval with the signature; answers the approval id. */
    suspend fun approve(
        session: String,
        requestId: String,
        signature: ByteArray,
        longer: Boolean = false,
    ): Approved {
        require(isRequestId(requestId)) { "a request id is lower-case hex" }
        val body = jobj(
            "session" to JStr(session),
            "request_id" to JStr(requestId),
            "signature" to JStr(B64u.encode(signature)),
        )
        val o = call("approvals/approve", body, answerBound = longer, approving = true)
        if (o["state"] != JStr("approved")) throw PhoneApiError.Malformed("state")
        val approvalId = o.text("approval_id")
        // text() already rejects an empty id, so this adds the 128-character limit and lower-case
        // hex.
        if (approvalId.length > 128 || !Hex.isLowerHex(approvalId)) throw PhoneApiError.Malformed("approval_id")
        return Approved(approvalId)
    }

    /** Submits a signed confirmation; only `"approved"` is accepted back. */
    suspend fun confirm(session: String, requestId: String, signature: ByteArray) {
        require(isRequestId(requestId)) { "a request id is lower-case hex" }
        val body = jobj(
            "session" to JStr(session),
            "request_id" to JStr(requestId),
            "signature" to JStr(B64u.encode(signature)),
        )
        // This uses the same route as approve, but without answerBound, so a refusal can only
        // carry NOT_CONFIRMED.
        val a = call("approvals/approve", body, approving = true)
        if (a["state"] != JStr("approved")) throw PhoneApiError.Malformed("state")
    }

    /** Confirms a sent entry; the answer must be exactly [CONFIRMED]. */
    suspend fun confirmSent(session: String, requestId: String, signature: ByteArray) {
        require(isRequestId(requestId)) { "a request id is lower-case hex" }
        val body = jobj(
            "session" to JStr(session),
            "request_id" to JStr(requestId),
            "signature" to JStr(B64u.encode(signature)),
        )
        val a = call("approvals/approve", body, approving = true)
        // The whole answer is compared with CONFIRMED, not just its `state`.
        if (a != CONFIRMED) throw PhoneApiError.Malformed("state")
    }

    /** Declines a request; [sent] marks the decline of a sent entry. */
    suspend fun decline(session: String, requestId: String, sent: Boolean = false) {
        require(isRequestId(requestId)) { "a request id is lower-case hex" }
        call("approvals/decline", jobj("session" to JStr(session), "request_id" to JStr(requestId)),
            sentDeclined = sent)
    }

    /** The server's accent colour, by a short GET of `look`; null on a timeout or any failure. */
    suspend fun look(timeoutMillis: Long = LOOK_MILLIS): String? = try {
        // withTimeoutOrNull turns its own timeout into null. A non-success status also yields
        // null.
        withTimeoutOrNull(timeoutMillis) {
            http.prepareGet(url("look")).execute { response ->
                accentFor(response)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    /** Enrols the peek key; the answer must be `{"ok":true}`. */
    suspend fun peekEnrol(
        session: String,
        nonce: ByteArray,
        peekPublic: P256PublicKey,
        peekSignature: ByteArray,
        approvalSignature: ByteArray,
    ) {
        val body = jobj(
            "session" to JStr(session),
            "nonce" to JStr(B64u.encode(nonce)),
            "peek_public" to JStr(peekPublic.b64u),
            "peek_signature" to JStr(B64u.encode(peekSignature)),
            "approval_signature" to JStr(B64u.encode(approvalSignature)),
        )
        val a = call("peek/enrol", body)
        if (a["ok"] != JBool(true)) throw PhoneApiError.Malformed("ok")
    }

    /** Removes the peek key by enrolling an empty one. */
    suspend fun peekRemove(session: String) {
        // An empty `peek_public` is what marks a removal. No nonce or signatures are sent.
        val body = jobj("session" to JStr(session), "peek_public" to JStr(""))
        val a = call("peek/enrol", body)
        if (a["ok"] != JBool(true)) throw PhoneApiError.Malformed("ok")
    }

    /** The waiting requests, read with the device's signature instead of a session. */
    suspend fun peek(deviceId: DeviceId, nonce: ByteArray, signature: ByteArray): List<WaitingRequest> {
        val o = call(
            "peek",
            jobj(
                "device_id" to JStr(deviceId.hex),
                "nonce" to JStr(B64u.encode(nonce)),
                "signature" to JStr(B64u.encode(signature)),
            ),
        )
        return requests(o, true)
    }

    /** Registers a push token with its provider. */
    suspend fun push(session: String, provider: String, token: String) {
        require(provider == "fcm" || provider == "apns") { "a provider is fcm or apns" }
        // The characters must lie between '!' and '~', so spaces and control characters are
        // refused. An empty token passes; 4096 characters pass, and 4097 do not.
        require(token.length <= 4096 && token.all { it >= '!' && it < '\u007f' }) {
            "a token is at most 4096 printable ASCII characters"
        }
        call("push", jobj(
            "session" to JStr(session),
            "provider" to JStr(provider),
            "token" to JStr(token),
        ))
    }

    // -- reading answers ----------------------------------------------------------

    /** A non-empty string of at most [MAX_TEXT] characters. */
    private fun JObj.text(key: String): String {
        val v = (this[key] as? JStr)?.value ?: throw PhoneApiError.Malformed(key)
        if (v.isEmpty() || v.length > MAX_TEXT) throw PhoneApiError.Malformed(key)
        return v
    }

    /** A timestamp: at most 64 printable ASCII characters. */
    private fun JObj.time(key: String): String {
        val v = text(key)
        // Unlike a token, a timestamp may contain spaces. Its 64-character cap is tighter than
        // MAX_TEXT.
        if (v.length <= 64 && v.all { it >= ' ' && it < '\u007f' }) return v
        throw PhoneApiError.Malformed(key)
    }

    private fun JObj.obj(key: String): JObj =
        this[key] as? JObj ?: throw PhoneApiError.Malformed(key)

    private fun JObj.b64u(key: String, size: Int): ByteArray = try {
        B64u.decode(text(key), size)
    } catch (e: EncodingError) {
        throw PhoneApiError.Malformed(key)
    }

    private fun JObj.requestId(key: String): String {
        val v = text(key)
        if (!isRequestId(v)) throw PhoneApiError.Malformed(key)
        return v
    }

    /** `once` and the known longer answers the entry names, in [StatementCheck.LONGER]'s order. */
    private fun JObj.answers(): List<String> {
        // With no `answers` key, only `once` is offered. Otherwise `once` always comes first,
        // whether or not listed, and names not in LONGER are dropped.
        if (!fields.containsKey("answers")) return listOf("once")
        val named = strings("answers").toSet()
        return listOf("once") + StatementCheck.LONGER.filter { it in named }
    }

    /** A known note, kept only when `once` is the sole answer. */
    private fun JObj.answersNote(): String? {
        val v = this["answers_note"]
        if (v == null || v == JNull) return null
        if (v !is JStr) throw PhoneApiError.Malformed("answers_note")
        // An unknown note is dropped rather than rejected. A known note is also dropped when any
        // longer answer is offered.
        return v.value.takeIf { it in NOTES && answers() == listOf("once") }
    }

    /** Absent is false; anything but a boolean is malformed. */
    private fun JObj.flag(key: String): Boolean = when (val v = this[key]) {
        // An absent key is false. An explicit JNull is present but not a boolean, so it is
        // malformed.
        null -> false
        is JBool -> v.value
        else -> throw PhoneApiError.Malformed(key)
    }

    private fun JObj.strings(key: String): List<String> {
        val arr = this[key] as? JArr ?: throw PhoneApiError.Malformed(key)
        // A single non-string item rejects the whole array.
        return arr.items.map { (it as? JStr)?.value ?: throw PhoneApiError.Malformed(key) }
    }

    companion object {
        const val CHOOSE_AGAIN =
            "what this answer allows changed since it was shown (Policy & Custody's rules moved meanwhile); choose again"
        const val LOOK_MAX = 4 * 1024
        const val LOOK_MILLIS = 5_000L

        /** The biggest answer the phone reads. */
        const val MAX_ANSWER = 262144

        /** The longest string read from an answer. */
        const val MAX_TEXT = 16 * 1024

        const val NOT_CONFIRMED = "this approval cannot be confirmed; open the request again"
        const val NOT_THE_NUMBER = "that is not the number the sign-in page shows"
        const val NOT_WAITING = "this call is not waiting for an approval any more"

        const val PEEK_MAX_ENTRIES = 64
        const val PEEK_MAX_LINE = 1024

        const val TOO_LATE = "this was confirmed already; it is too late to decline it here"

        val GRADES: Set<String> = setOf("calls", "passkey")

        private val FINGERPRINT = Regex("^[0-9a-f]{2}(:[0-9a-f]{2}){15}$")

        val CONFIRMED: JObj = JObj(mapOf("state" to JStr("confirmed")))

        val NOTES: List<String> = listOf(
            "not_yours", "no_token", "ask_first", "not_permitted", "organization", "held", "runs", "untied",
        )

        /** Lower-case hex of 1 to 128 characters. */
        fun isRequestId(s: String): Boolean = s.length in 1..128 && Hex.isLowerHex(s)
    }
}
