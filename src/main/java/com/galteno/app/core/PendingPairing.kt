package com.galteno.app.core

import java.util.concurrent.CancellationException

/**
 * A pairing under way, kept from the accepted offer until it is finished.
 *
 * [request] is the accepted offer as signed, together with its MAC and both
 * signatures. [digest] is the offer's own SHA-256. An ack is kept only at
 * [Stage.READY]. [limit] is the moment after which the unfinished pairing runs out.
 */
class PendingPairing(
    val stage: Stage,
    val request: JObj,
    val digest: ByteArray,
    /** The address, printable ASCII of at most 320 characters; empty by default. */
    val to: String = "",
    /** The ack, kept only at [Stage.READY]. */
    ack: ByteArray? = null,
    /** The moment, in milliseconds, after which this unfinished pairing runs out. */
    val limit: Long,
) {
    /** The signed offer inside [request]. */
    private val offer: JObj = requireNotNull(request["offer"] as? JObj) { "the request carries its offer" }
    /**
     * These are read before init runs, so the checks below can use them; a missing or non-string
     * id throws IllegalArgumentException.
     */
    val pairingId: String = requireNotNull((offer["pairing_id"] as? JStr)?.value) { "the offer names its pairing" }
    val deviceId: String = requireNotNull((offer["device_id"] as? JStr)?.value) { "the offer names its device" }

    /** A copy of the ack given, so later changes to the caller's array do not reach it. */
    val ack: ByteArray? = ack?.copyOf()

    /** The pairing id as its 16 bytes. */
    val pairingIdBytes: ByteArray get() = Hex.decode(pairingId, 16)

    init {
        // Exactly these four keys, and all but the offer are strings; the offer's own type is
        // checked where it is read above.
        if (request.fields.keys != REQUEST_KEYS || !REQUEST_KEYS.all { it == "offer" || request[it] is JStr }) {
            throw IllegalArgumentException("the request is the offer, the MAC and both signatures")
        }
        // 32 lower-case hex characters, so each id has one text form and pairingIdBytes always
        // decodes it.
        if (!(pairingId.length == 32 && Hex.isLowerHex(pairingId))) {
            throw IllegalArgumentException("a pairing id is 16 bytes of lower-case hex")
        }
        if (!(deviceId.length == 32 && Hex.isLowerHex(deviceId))) {
            throw IllegalArgumentException("a device id is 16 bytes of lower-case hex")
        }
        // A stored digest that disagrees with the offer is refused, so `of` throws unless
        // PhoneProtocol.offerDigest gives this same SHA-256.
        if (!(digest.size == 32 && Canonical.sha256(offer) contentEquals digest)) {
            throw IllegalArgumentException("the digest is the offer's own")
        }
        // `at` drops the ack off READY, so this trips only on READY without an ack.
        if ((ack != null) != (stage == Stage.READY)) {
            throw IllegalArgumentException("an ack is kept from `ready` on")
        }
        if (!(to.length <= 320 && to.all { it.code in 0x20..0x7e })) {
            throw IllegalArgumentException("an address is printable ASCII")
        }
        if (limit < 0) throw IllegalArgumentException("a time is not negative")
    }

    /** This pairing moved to [stage]; the ack is kept only at [Stage.READY]. */
    fun at(stage: Stage, to: String = this.to, ack: ByteArray? = this.ack): PendingPairing =
        PendingPairing(stage, request, digest, to, if (stage == Stage.READY) ack else null, limit)

    /** How far the pairing has got; [proven] marks the stages from [PROVEN] on. */
    enum class Stage(val word: String, val proven: Boolean = false) {
        // The words are the file form; parse matches on them, so renaming one makes saved pairings
        // at that stage unreadable.
        OFFERING("offering"),
        WORD("word"),
        NO_MAIL("no-mail"),
        WITHOUT_MAIL("without-mail"),
        PROVEN("proven", proven = true),
        READY("ready", proven = true),
    }

    /** The file form: the whole signed request, the digest as hex, the ack as
     *  base64url (empty when there is none) and the limit. */
    fun toJson(): JObj = jobj(
        "stage" to JStr(stage.word), "request" to request, "digest" to JStr(Hex.encode(digest)),
        "to" to JStr(to), "ack" to JStr(ack?.let { B64u.encode(it) }.orEmpty()), "limit" to JInt(limit),
    )

    companion object {
        val REQUEST_KEYS = setOf("offer", "mac", "device_signature", "approval_signature")
        private val KEYS = setOf("stage", "request", "digest", "to", "ack", "limit")

        /** The pairing right after the offer: the signed request at [Stage.OFFERING],
         *  running out [LIMIT_MILLIS] after [now]. */
        fun of(
            offer: Offer,
            mac: ByteArray,
            deviceSignature: ByteArray,
            approvalSignature: ByteArray,
            now: Long,
        ): PendingPairing {
            val request = jobj(
                "offer" to offer.toJson(),
                "mac" to JStr(B64u.encode(mac)),
                "device_signature" to JStr(B64u.encode(deviceSignature)),
                "approval_signature" to JStr(B64u.encode(approvalSignature)),
            )
            // For example, now 1000000 gives limit 1960000, as LIMIT_MILLIS is 960000.
            return PendingPairing(
                Stage.OFFERING, request, PhoneProtocol.offerDigest(offer), limit = now + LIMIT_MILLIS,
            )
        }

        /** How long an unfinished pairing is kept: sixteen minutes. */
        const val LIMIT_MILLIS = 16 * 60 * 1000L

        /** Null on anything that is not this class's own file form. */
        internal fun parse(o: JObj): PendingPairing? = try {
            // A missing or extra key, an unknown stage word, a wrong type, a non-Long limit or a
            // READY without an ack each end in null.
            if (o.fields.keys != KEYS) null
            else PendingPairing(
                Stage.entries.first { JStr(it.word) == o["stage"] },
                o["request"] as JObj,
                Hex.decode((o["digest"] as JStr).value, 32),
                (o["to"] as JStr).value,
                (o["ack"] as JStr).value.let { if (it.isEmpty()) null else B64u.decode(it) },
                (o["limit"] as JInt).toLongOrNull()!!,
            )
        } catch (e: Exception) {
            // Cancellation passes through, so a cancelled coroutine is not taken for a bad file.
            if (e is CancellationException) throw e else null
        }
    }
}
