// A stand-in for the server a phone pairs with: the phone API over HTTPS on 127.0.0.1, with an operator side for runs and tests.
package com.galteno.stubs.server

import com.galteno.app.android.MailCryptoJca
import com.galteno.app.core.B64u
import com.galteno.app.core.Canonical
import com.galteno.app.core.DeviceId
import com.galteno.app.core.Hex
import com.galteno.app.core.JArr
import com.galteno.app.core.JBool
import com.galteno.app.core.JInt
import com.galteno.app.core.JObj
import com.galteno.app.core.JStr
import com.galteno.app.core.JValue
import com.galteno.app.core.MailProof
import com.galteno.app.core.P256PublicKey
import com.galteno.app.core.PhoneApi
import com.galteno.app.core.PendingPairing
import com.galteno.app.core.PhoneProtocol
import com.galteno.app.core.RequestKind
import com.galteno.app.core.StatementCheck
import com.galteno.app.core.WebauthnChallenge
import com.galteno.app.core.concat
import com.galteno.app.core.constantTimeEquals
import com.galteno.app.core.jobj
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One organisation of one tenant, served at `https://127.0.0.1:<port>/phone/v1/<org>/…`. It checks what the
 * phone sends as protocol.md describes (offer MAC and signatures, the mailed word, the ready ack, session,
 * confirm and peek signatures over single-use nonces) and answers in canonical JSON; its `pair/state`
 * answers carry the P&C key's signature. The operator side mints links, confirms pairings as the website
 * would, raises requests and reads what became of them.
 */
class PairingServer(
    val tenant: String = "Example Org",
    /** The person a session names as the phone's owner. */
    val owner: String = "Operator",
    /** The colour `look` answers, or null for none. */
    val accent: String? = "#4aa3ff",
    port: Int = 0,
    tls: LocalTls = LocalTls.shared,
    private val now: () -> Long = System::currentTimeMillis,
    private val log: (String) -> Unit = { println("[server] $it") },
) : AutoCloseable {
    /** The organisation's id, the path segment of every route. */
    val org: String = UUID.randomUUID().toString()

    private val pc = JcaP256.newKeyPair()

    /** The Policy & Custody key that proves itself with the mailed word and signs `pair/state`. */
    val pcKey: P256PublicKey = JcaP256.point(pc.public)

    private val random = SecureRandom()

    // -- state ----------------------------------------------------------------------

    private class Pairing(val id: String, val secret: ByteArray, val mailTo: String?) {
        val idBytes: ByteArray get() = Hex.decode(id, 16)
        /** open (minted), offered, proven, ready (ack checked), paired or closed. */
        var stage = "open"
        var reason: String? = null
        var holdUntil: String? = null
        var request: JObj? = null
        var digest = ByteArray(0)
        var device: Device? = null
        var word: String? = null
        var wordUntil = 0L
        var wrong = 0
        var proof: ByteArray? = null
        var proven: JObj? = null
    }

    private class Device(
        val id: DeviceId,
        val name: String,
        val devicePublic: P256PublicKey,
        val approvalPublic: P256PublicKey,
        val fingerprint: String,
    ) {
        var confirmed = false
        var peek: P256PublicKey? = null
        var push: Pair<String, String>? = null
    }

    private class Nonce(val device: Device, val until: Long)
    private class Session(val device: Device, val until: Long)

    private class Request(
        val id: String,
        val kind: String,
        val lines: List<String>,
        val answers: List<String>,
        val quick: Boolean,
        val number: String?,
        val created: Long,
        val expires: Long,
    ) {
        var outcome: Outcome = Outcome.Waiting
        var issued: Issued? = null
    }

    /** The statement last handed out for a request: only its signature approves it, once. */
    private class Issued(val device: Device, val challenge: ByteArray, val statement: JObj, val answer: String?, val until: Long)

    /** What became of a raised request. */
    sealed interface Outcome {
        data object Waiting : Outcome

        /** Approved with [answer] (once, 1h, 24h, always; a sign-in's number; null for a switch). */
        data class Approved(val answer: String?, val approvalId: String? = null) : Outcome

        /** A sent change, confirmed. */
        data object Confirmed : Outcome

        data object Declined : Outcome
    }

    /** A minted pairing link; its text is what the QR code shows. */
    data class Link(val text: String, val pairingId: String) {
        override fun toString() = text
    }

    private val pairings = HashMap<String, Pairing>()
    private val devices = HashMap<String, Device>()
    private val nonces = HashMap<String, Nonce>()
    private val sessions = HashMap<String, Session>()
    private val requests = LinkedHashMap<String, Request>()
    private var lastPush: Pair<String, String>? = null

    private val pool: ExecutorService = Executors.newCachedThreadPool()
    private val http = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls.context)
        createContext("/phone/v1/") { handle(it) }
        executor = pool
        start()
    }

    val port: Int = http.address.port
    val baseUrl: String = "https://127.0.0.1:${http.address.port}"

    override fun close() {
        http.stop(0)
        pool.shutdown()
    }

    // -- operator side ----------------------------------------------------------------

    /** A new pairing link; with [mailTo], the pairing is proven with a word "mailed" there (printed). */
    @Synchronized
    fun mintLink(mailTo: String? = null): Link {
        val p = Pairing(Hex.encode(bytes(16)), bytes(32), mailTo)
        pairings[p.id] = p
        val values = listOf("1", org, tenant, p.id, B64u.encode(p.secret))
        val fragment = LINK_KEYS.zip(values).joinToString(LINK_SEPARATOR) { (k, v) -> "$k=${percentEncode(v)}" }
        return Link("$baseUrl/phone/pair#$fragment", p.id).also { log("pairing link: ${it.text}") }
    }

    /** The fingerprint the website shows for the phone that offered on [pairingId], or null before an offer. */
    @Synchronized
    fun fingerprint(pairingId: String): String? = pairings[pairingId]?.device?.fingerprint

    /** Whether the phone paired on [pairingId] has a peek key enrolled (details in notifications). */
    @Synchronized
    fun peekEnrolled(pairingId: String): Boolean = pairings[pairingId]?.device?.peek != null

    /** The word mailed for [pairingId], or null before the offer or without a mail check. */
    @Synchronized
    fun word(pairingId: String): String? = pairings[pairingId]?.word

    /** Confirms the pairing as the website does with the passkey; a mail pairing must be ready first. */
    @Synchronized
    fun confirm(pairingId: String) {
        val p = pairings.getValue(pairingId)
        val d = checkNotNull(p.device) { "no phone has offered on this pairing" }
        check(p.stage == if (p.mailTo == null) "offered" else "ready") { "the pairing is ${p.stage}" }
        p.stage = "paired"
        d.confirmed = true
        log("pairing $pairingId confirmed: ${d.name} ${d.fingerprint}")
    }

    /** Ends a pairing with [reason] (held, cancelled, refused, superseded, expired). */
    @Synchronized
    fun closePairing(pairingId: String, reason: String, holdUntil: String? = null) {
        val p = pairings.getValue(pairingId)
        p.stage = "closed"
        p.reason = reason
        p.holdUntil = holdUntil
    }

    /** Raises a call to approve; [answers] are the longer answers offered (1h, 24h, always). */
    fun raiseAction(lines: List<String>, answers: List<String> = emptyList(), quick: Boolean = false, minutes: Long = 10): String {
        require(answers.all { it in StatementCheck.LONGER })
        return raise("action", lines, answers, quick, null, minutes)
    }

    /** Raises a sign-in whose page shows [number]. */
    fun raiseSignIn(lines: List<String>, number: String, minutes: Long = 5): String {
        require(StatementCheck.isMatch(number))
        return raise("signin", lines, emptyList(), false, number, minutes)
    }

    /** Raises an organisation switch. */
    fun raiseSwitch(lines: List<String>, minutes: Long = 5): String = raise("signin-switch", lines, emptyList(), false, null, minutes)

    /** Raises a sent change of [kind] to confirm. */
    fun raiseSent(kind: String, lines: List<String>, minutes: Long = 10): String {
        require(RequestKind.isSentKind(kind))
        return raise(kind, lines, emptyList(), false, null, minutes)
    }

    @Synchronized
    private fun raise(kind: String, lines: List<String>, answers: List<String>, quick: Boolean, number: String?, minutes: Long): String {
        require(lines.isNotEmpty())
        val at = now()
        val r = Request(Hex.encode(bytes(16)), kind, lines, answers, quick, number, at, at + minutes * 60_000)
        requests[r.id] = r
        log("raised $kind ${r.id}: ${lines.first()}")
        return r.id
    }

    @Synchronized
    fun outcome(requestId: String): Outcome = requests.getValue(requestId).outcome

    private var refuseOptions = false

    /** Makes the next `approvals/options` call fail once, as a busy server would (503). */
    @Synchronized
    fun refuseNextOptions() { refuseOptions = true }

    /** The last push registration as (provider, token), or null. */
    @Synchronized
    fun pushToken(): Pair<String, String>? = lastPush

    // -- HTTP ----------------------------------------------------------------------

    /** A refusal: the status and the body the phone reads. */
    private class Refusal(val status: Int, val body: JObj) : Exception() {
        constructor(status: Int, sentence: String) : this(status, jobj("error" to JStr(sentence)))
    }

    private fun handle(x: HttpExchange) {
        val route = x.requestURI.rawPath.removePrefix("/phone/v1/").split('/', limit = 2)
        val (status, body) = try {
            if (route.size != 2 || route[0] != org) throw Refusal(404, "no such organisation")
            if (route[1] == "look") {
                if (x.requestMethod != "GET") throw Refusal(405, "look is read with GET")
                200 to jobj("accent" to JStr(accent ?: throw Refusal(404, "no accent")))
            } else {
                if (x.requestMethod != "POST") throw Refusal(405, "calls are POSTed")
                val raw = x.requestBody.readNBytes(MAX_BODY + 1)
                if (raw.size > MAX_BODY) throw Refusal(413, "too long")
                val request = Canonical.parse(raw) as? JObj ?: throw Refusal(400, "a call is one JSON object")
                200 to synchronized(this) { route(route[1], request) }
            }
        } catch (r: Refusal) {
            r.status to r.body
        } catch (e: Exception) {
            400 to jobj("error" to JStr("not a call this server takes: ${e.message}"))
        }
        log("${x.requestMethod} ${route.getOrNull(1)} -> $status")
        val bytes = Canonical.bytes(body)
        x.responseHeaders.add("Content-Type", "application/json")
        x.sendResponseHeaders(status, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private fun route(route: String, b: JObj): JObj = when (route) {
        "pair/offer" -> offer(b)
        "pair/prove" -> prove(b)
        "pair/ready" -> ready(b)
        "pair/state" -> pairState(b)
        "session/challenge" -> challenge(b)
        "session/open" -> openSession(b)
        "approvals/list" -> { keys(b, "session"); sessionOf(b); jobj("requests" to JArr(waiting().map(::entry))) }
        "approvals/options" -> options(b)
        "approvals/approve" -> approve(b)
        "approvals/decline" -> decline(b)
        "peek/enrol" -> peekEnrol(b)
        "peek" -> peek(b)
        "push" -> push(b)
        else -> throw Refusal(404, "no such route")
    }

    // -- pairing ---------------------------------------------------------------------

    private fun offer(b: JObj): JObj {
        keys(b, *PendingPairing.REQUEST_KEYS.toTypedArray())
        val offer = b["offer"] as? JObj ?: throw Refusal(400, "no offer")
        keys(offer, "v", "pairing_id", "device_id", "name", "platform", "device_public", "approval_public", "app")
        if (offer["v"] != JInt(1)) throw Refusal(400, "offer version 1 expected")
        val p = pairings[offer.str("pairing_id")] ?: throw Refusal(404, "no such pairing")
        if (p.stage == "closed") return closed(p)
        val digest = Canonical.sha256(offer)
        // The same offer again (the phone's resend) gets the same answer; another one is refused.
        if (p.request != null) {
            if (p.request == b) return offered(p)
            throw Refusal(409, "another phone has offered on this pairing")
        }
        val id = DeviceId.parse(offer.str("device_id"))
        val name = offer.str("name")
        val platform = offer.str("platform")
        if (id.hex in devices) throw Refusal(409, "this device id is taken")
        if (!PhoneProtocol.isValidName(name) || platform !in PhoneProtocol.PLATFORMS || !PhoneProtocol.isValidApp(offer.str("app"))) {
            throw Refusal(400, "a name, platform or app this server does not take")
        }
        val device = P256PublicKey.parse(offer.str("device_public"))
        val approval = P256PublicKey.parse(offer.str("approval_public"))
        if (device == approval || !MailCryptoJca.isPoint(device) || !MailCryptoJca.isPoint(approval)) throw Refusal(403, "two distinct P-256 keys expected")
        if (!constantTimeEquals(PhoneProtocol.offerMac(p.secret, digest), B64u.decode(b.str("mac"), 32))) {
            throw Refusal(403, "the offer's MAC does not hold")
        }
        val message = PhoneProtocol.offerMessage(digest)
        if (!MailCryptoJca.verify(device, message, B64u.decode(b.str("device_signature")))) throw Refusal(403, "the device signature does not hold")
        if (!MailCryptoJca.verify(approval, message, B64u.decode(b.str("approval_signature")))) throw Refusal(403, "the approval signature does not hold")
        val d = Device(id, name, device, approval, PhoneProtocol.fingerprint(tenant, id, device, approval, platform))
        devices[id.hex] = d
        p.request = b
        p.digest = digest
        p.device = d
        p.stage = "offered"
        log("offer from \"$name\" on ${p.id}; the website shows ${d.fingerprint}")
        if (p.mailTo != null) {
            p.word = (1..MailProof.SYMBOLS).map { MailProof.ALPHABET[random.nextInt(MailProof.ALPHABET.length)] }.joinToString("")
            p.wordUntil = now() + WORD_MILLIS
            // No mail is sent here, unlike a real server, which mails the word to the address. The
            // word only goes to this log line and to word(pairingId), which a run or test reads.
            // Grouping it in fours with dashes is for display only.
            log("mail to ${p.mailTo}: your pairing word is ${p.word!!.chunked(4).joinToString("-")}")
        }
        return offered(p)
    }

    private fun offered(p: Pairing): JObj {
        val mail = p.mailTo ?: return jobj("state" to JStr("offered"))
        val prove = jobj("by" to JStr(MailProof.BY_MAIL), "to" to JStr(mail), "expires_at" to JStr(iso(p.wordUntil)))
        return jobj("state" to JStr("offered"), "prove" to prove)
    }

    private fun closed(p: Pairing): JObj = JObj(
        listOfNotNull(
            "state" to JStr("closed"),
            p.reason?.let { "reason" to JStr(it) },
            p.holdUntil?.let { "mail_hold_until" to JStr(it) },
        ).toMap(),
    )

    /** The pairing and device named by `pairing_id` and `device_id`; 404 when they are not an offered pair. */
    private fun pairingOf(b: JObj): Pair<Pairing, Device> {
        val p = pairings[b.str("pairing_id")]
        val d = p?.device
        if (d == null || d.id.hex != b.str("device_id")) throw Refusal(404, "no such pairing")
        return p to d
    }

    private fun prove(b: JObj): JObj {
        keys(b, "pairing_id", "device_id", "proof")
        val (p, _) = pairingOf(b)
        val word = p.word ?: throw Refusal(409, "this pairing has no mail check")
        val proof = B64u.decode(b.str("proof"), 32)
        // A resent proof gets the answer it got before.
        p.proven?.let { if (constantTimeEquals(p.proof!!, proof)) return it else throw Refusal(409, "proven already") }
        if (p.stage == "closed") throw Refusal(403, "this pairing is closed")
        if (now() > p.wordUntil) {
            closePairing(p.id, "expired")
            throw Refusal(403, "the word ran out")
        }
        val k = MailCryptoJca.pbkdf2(word.toCharArray(), MailProof.salt(p.idBytes, tenant), MailProof.KDF_ITERATIONS, MailProof.KEY_BYTES)
        if (!constantTimeEquals(MailProof.phoneProof(k, p.digest), proof)) {
            p.wrong += 1
            log("a wrong word on ${p.id} (${p.wrong} of $WORD_TRIES)")
            if (p.wrong >= WORD_TRIES) closePairing(p.id, "refused")
            throw Refusal(403, "the word is wrong")
        }
        val pcProof = MailProof.pcProof(k, p.digest, pcKey)
        p.proof = proof
        p.proven = jobj("pc" to jobj("key" to JStr(pcKey.b64u), "proof" to JStr(B64u.encode(pcProof))))
        p.stage = "proven"
        log("pairing ${p.id} proven by the word")
        return p.proven!!
    }

    private fun ready(b: JObj): JObj {
        keys(b, "pairing_id", "device_id", "ack")
        val (p, d) = pairingOf(b)
        if (p.stage !in listOf("proven", "ready", "paired")) throw Refusal(409, "not proven")
        val message = MailProof.readyMessage(p.idBytes, p.digest, pcKey)
        if (!MailCryptoJca.verify(d.devicePublic, message, B64u.decode(b.str("ack")))) throw Refusal(403, "the ack does not hold")
        if (p.stage == "proven") p.stage = "ready"
        return jobj("state" to JStr("ready"))
    }

    private fun pairState(b: JObj): JObj {
        keys(b, "pairing_id", "device_id", "nonce")
        val (p, d) = pairingOf(b)
        val nonce = B64u.decode(b.str("nonce"), 32)
        val answer = if (p.stage == "closed") closed(p) else jobj("state" to JStr(p.stage))
        val sig = JcaP256.sign(pc.private, MailProof.stateMessage(p.idBytes, d.id, nonce, answer))
        return JObj(answer.fields + ("sig" to JStr(B64u.encode(sig))))
    }

    // -- sessions ----------------------------------------------------------------------

    /** A confirmed device's single-use nonce; 401 for a device not (yet) paired. */
    private fun challenge(b: JObj): JObj {
        keys(b, "device_id")
        val d = devices[b.str("device_id")]
        if (d == null || !d.confirmed) throw Refusal(401, "this phone is not paired (yet)")
        val nonce = bytes(32)
        val until = now() + NONCE_MILLIS
        nonces[B64u.encode(nonce)] = Nonce(d, until)
        return jobj("nonce" to JStr(B64u.encode(nonce)), "expires_at" to JStr(iso(until)))
    }

    /** Takes [text] as [d]'s nonce: it is gone after this, whether it holds or not. */
    private fun takeNonce(d: Device, text: String, status: Int): ByteArray {
        val n = nonces.remove(text)
        if (n == null || n.device !== d || now() > n.until) throw Refusal(status, "not a nonce of this phone")
        return B64u.decode(text, 32)
    }

    private fun openSession(b: JObj): JObj {
        keys(b, "device_id", "nonce", "signature")
        val d = devices[b.str("device_id")]?.takeIf { it.confirmed } ?: throw Refusal(401, "this phone is not paired")
        val nonce = takeNonce(d, b.str("nonce"), 401)
        val message = PhoneProtocol.sessionMessage(tenant, d.id, nonce)
        if (!MailCryptoJca.verify(d.devicePublic, message, B64u.decode(b.str("signature")))) throw Refusal(401, "the signature does not hold")
        val token = B64u.encode(bytes(32))
        val until = now() + SESSION_MILLIS
        sessions[token] = Session(d, until)
        val device = jobj("name" to JStr(d.name), "fingerprint" to JStr(d.fingerprint), "grade" to JStr("passkey"))
        return jobj(
            "session" to JStr(token),
            "expires_at" to JStr(iso(until)),
            "you" to jobj("name" to JStr(owner)),
            "device" to device,
            "can" to JArr(listOf(JStr("answers"), JStr("peek"))),
            "push" to JBool(d.push != null),
        )
    }

    private fun sessionOf(b: JObj): Device {
        val s = sessions[b.str("session")]
        if (s == null || now() > s.until) throw Refusal(401, "no such session")
        return s.device
    }

    // -- requests ----------------------------------------------------------------------

    private fun waiting(): List<Request> = requests.values.filter { it.outcome == Outcome.Waiting && now() < it.expires }

    private fun entry(r: Request): JObj = JObj(
        listOfNotNull(
            "id" to JStr(r.id),
            "created_at" to JStr(iso(r.created)),
            "expires_at" to JStr(iso(r.expires)),
            "summary" to JArr(r.lines.map(::JStr)),
            ("kind" to JStr(r.kind)).takeIf { r.kind != "action" },
            ("answers" to JArr(r.answers.map(::JStr))).takeIf { r.answers.isNotEmpty() },
            ("quick" to JBool(true)).takeIf { r.quick },
        ).toMap(),
    )

    /** The waiting request named by `request_id`; a decline of a confirmed sent change is [PhoneApi.TOO_LATE]. */
    private fun requestOf(b: JObj, declining: Boolean = false): Request {
        val r = requests[b.str("request_id")] ?: throw Refusal(404, "no such request")
        if (r.outcome != Outcome.Waiting || now() >= r.expires) {
            throw Refusal(409, if (declining && r.outcome == Outcome.Confirmed) PhoneApi.TOO_LATE else PhoneApi.NOT_WAITING)
        }
        return r
    }

    /** The statement for the asked answer and its `confirm` challenge. */
    private fun options(b: JObj): JObj {
        if (refuseOptions) { refuseOptions = false; throw Refusal(503, "busy, try again") }
        val d = sessionOf(b)
        val match = (b["match"] as? JStr)?.value
        val word = (b["answer"] as? JStr)?.value
        val quick = b["quick"] == JBool(true)
        keys(b, "session", "request_id", *listOfNotNull("match".takeIf { match != null }, "answer".takeIf { word != null }, "quick".takeIf { quick }).toTypedArray())
        val r = requestOf(b)
        val answer: JValue? = when (r.kind) {
            "action" -> when {
                match != null -> throw Refusal(400, "a call takes no number")
                quick -> if (word == StatementCheck.ANSWER && r.quick) StatementCheck.QUICK_ANSWER else throw Refusal(409, "this call is not quick")
                word == null -> JStr(StatementCheck.ANSWER)
                word in r.answers -> JStr(word)
                else -> throw Refusal(403, jobj("error" to JStr("this answer is not offered for this call"), "note" to JStr("not_permitted")))
            }
            "signin" -> {
                if (match == null || word != null || quick) throw Refusal(400, "a sign-in takes its number")
                if (match != r.number) throw Refusal(409, PhoneApi.NOT_THE_NUMBER)
                jobj(StatementCheck.MATCH to JStr(match))
            }
            else -> if (match != null || word != null || quick) throw Refusal(400, "this confirmation takes no answer") else null
        }
        val statement = WebauthnChallenge.statement(tenant, r.kind, r.id, r.lines, answer)
        val challenge = WebauthnChallenge.make("confirm", stmt = statement, head = bytes(WebauthnChallenge.HEAD_BYTES))
        val until = minOf(now() + OPTIONS_MILLIS, r.expires)
        r.issued = Issued(d, challenge, statement, if (r.kind == "signin") match else if (r.kind == "action") word ?: StatementCheck.ANSWER else null, until)
        return jobj("challenge" to JStr(B64u.encode(challenge)), "challenge_statement" to statement, "expires_at" to JStr(iso(until)))
    }

    /** Checks the approval key's signature over the confirm message of the statement handed out. */
    private fun approve(b: JObj): JObj {
        keys(b, "session", "request_id", "signature")
        val d = sessionOf(b)
        val r = requestOf(b)
        val i = r.issued
        if (i == null || i.device !== d || now() > i.until) throw Refusal(409, PhoneApi.NOT_CONFIRMED)
        val message = concat(PhoneProtocol.CONFIRM_DOMAIN, d.id.bytes, i.challenge, Canonical.sha256(i.statement))
        if (!MailCryptoJca.verify(d.approvalPublic, message, B64u.decode(b.str("signature")))) throw Refusal(409, PhoneApi.NOT_CONFIRMED)
        r.issued = null
        log("${r.kind} ${r.id} approved by ${d.name}${i.answer?.let { " ($it)" } ?: ""}")
        return when (r.kind) {
            "action" -> {
                val approvalId = Hex.encode(bytes(16))
                r.outcome = Outcome.Approved(i.answer, approvalId)
                jobj("state" to JStr("approved"), "approval_id" to JStr(approvalId))
            }
            "signin", "signin-switch" -> {
                r.outcome = Outcome.Approved(i.answer)
                jobj("state" to JStr("approved"))
            }
            else -> {
                r.outcome = Outcome.Confirmed
                PhoneApi.CONFIRMED
            }
        }
    }

    private fun decline(b: JObj): JObj {
        keys(b, "session", "request_id")
        val d = sessionOf(b)
        val r = requestOf(b, declining = true)
        r.outcome = Outcome.Declined
        r.issued = null
        log("${r.kind} ${r.id} declined by ${d.name}")
        return OK
    }

    // -- details and push ----------------------------------------------------------------

    private fun peekEnrol(b: JObj): JObj {
        val d = sessionOf(b)
        if (b["peek_public"] == JStr("")) {
            keys(b, "session", "peek_public")
            d.peek = null
            return OK
        }
        keys(b, "session", "nonce", "peek_public", "peek_signature", "approval_signature")
        val nonce = takeNonce(d, b.str("nonce"), 403)
        val peek = P256PublicKey.parse(b.str("peek_public"))
        val message = PhoneProtocol.peekEnrolMessage(tenant, d.id, nonce, peek)
        if (!MailCryptoJca.verify(peek, message, B64u.decode(b.str("peek_signature"))) ||
            !MailCryptoJca.verify(d.approvalPublic, message, B64u.decode(b.str("approval_signature")))
        ) {
            throw Refusal(403, "the enrolment signatures do not hold")
        }
        d.peek = peek
        log("${d.name} enrolled a peek key")
        return OK
    }

    private fun peek(b: JObj): JObj {
        keys(b, "device_id", "nonce", "signature")
        val d = devices[b.str("device_id")]?.takeIf { it.confirmed } ?: throw Refusal(401, "this phone is not paired")
        val key = d.peek ?: throw Refusal(403, "no peek key enrolled")
        val nonce = takeNonce(d, b.str("nonce"), 401)
        if (!MailCryptoJca.verify(key, PhoneProtocol.peekMessage(tenant, d.id, nonce), B64u.decode(b.str("signature")))) {
            throw Refusal(401, "the peek signature does not hold")
        }
        return jobj("requests" to JArr(waiting().take(PhoneApi.PEEK_MAX_ENTRIES).map(::entry)))
    }

    private fun push(b: JObj): JObj {
        keys(b, "session", "provider", "token")
        val d = sessionOf(b)
        val provider = b.str("provider")
        val token = b.str("token")
        if (provider !in listOf("fcm", "apns") || token.length > 4096 || !token.all { it in '!'..'~' }) throw Refusal(400, "not a push token")
        d.push = provider to token
        lastPush = d.push
        log("${d.name} registered its $provider token")
        return OK
    }

    // -- helpers -------------------------------------------------------------------------

    private fun bytes(n: Int) = ByteArray(n).also(random::nextBytes)

    private fun JObj.str(key: String): String = (this[key] as? JStr)?.value ?: throw Refusal(400, "$key expected")

    /** The call carries exactly these keys. */
    private fun keys(b: JObj, vararg names: String) {
        if (b.fields.keys != names.toSet()) throw Refusal(400, "exactly ${names.joinToString()} expected")
    }

    companion object {
        /** The link's fragment key names and separator, as [com.galteno.app.core.PairingLink] reads them. */
        val LINK_KEYS = listOf("v", "org", "tenant", "pairing_id", "secret")
        const val LINK_SEPARATOR = "&"

        private val OK = jobj("ok" to JBool(true))

        const val MAX_BODY = 65_536
        const val WORD_MILLIS = 15 * 60_000L
        const val WORD_TRIES = 5
        const val NONCE_MILLIS = 2 * 60_000L
        const val SESSION_MILLIS = 15 * 60_000L
        const val OPTIONS_MILLIS = 4 * 60_000L

        /** An ISO-8601 UTC timestamp to the second, e.g. 2025-01-01T12:00:00Z. */
        fun iso(millis: Long): String = Instant.ofEpochMilli(millis - millis.mod(1000L)).toString()

        private const val UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~"

        /** A value's one spelling in a link: unreserved characters as they are, every other UTF-8 byte as upper-case %XX. */
        fun percentEncode(value: String): String = value.encodeToByteArray().joinToString("") {
            val c = (it.toInt() and 0xff).toChar()
            if (c in UNRESERVED) c.toString() else "%%%02X".format(it.toInt() and 0xff)
        }
    }
}
