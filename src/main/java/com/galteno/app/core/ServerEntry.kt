package com.galteno.app.core

/** What the phone remembers about one server. */
class ServerEntry(
    /** 8 bytes of the phone's own randomness, lower-case hex. */
    val id: String,
    val record: PairingRecord,
    val name: String,
    val state: State,
    val until: Long,
    val label: String,
    val colour: String,
    val details: Boolean = false,
    val pcKey: P256PublicKey? = null,
    /** The pairing in progress, or null. */
    val pending: PendingPairing? = null,
    val account: String? = null,
) {
    /** Paired, and the P&C's key is known. */
    val provenByMail: Boolean
        get() = state == State.PAIRED && pcKey != null

    init {
        // Servers.isId wants 16 lower-case hex characters, the 8 bytes that Servers.newId draws.
        require(Servers.isId(id)) { "a server's id is 8 bytes, lower-case hex" }
        require(PhoneProtocol.isValidName(name)) { "a phone's name is 1-40 visible characters" }
        require(PhoneProtocol.isValidLabel(label)) { "a server's label is 1-24 visible characters" }
        require(ServerColours.isColour(colour)) { "a colour is # and six lower-case hex digits" }
        require(until >= 0) { "a time is not negative" }
        require(account == null || PhoneProtocol.isValidAccount(account)) {
            "an account's name is 1-64 visible characters"
        }
        // Only an offered server may have a pairing in progress. Once it is paired, the pending
        // pairing must be cleared in the same call to with.
        require(state == State.OFFERED || pending == null) { "a paired server has no pairing in progress" }
        // The pending pairing must belong to this record's device, matched by the device id's hex.
        require(pending == null || pending.deviceId == record.deviceId.hex) { "the pairing in progress is this record's device's" }
        // With a pairing in progress the key is kept exactly when its stage is proven; without one,
        // only a paired server may keep it.
        require(if (pending != null) (pcKey != null) == pending.stage.proven else state == State.PAIRED || pcKey == null) {
            "the P&C's key is kept only once it was proven with the word"
        }
    }

    /**
     * The id, record and name never change here. Each copy runs the init checks again, so a bad
     * combination throws.
     */
    fun with(
        state: State = this.state,
        until: Long = this.until,
        label: String = this.label,
        colour: String = this.colour,
        details: Boolean = this.details,
        pcKey: P256PublicKey? = this.pcKey,
        pending: PendingPairing? = this.pending,
        account: String? = this.account,
    ) = ServerEntry(id, record, name, state, until, label, colour, details, pcKey, pending, account)

    /** @param v the format version; 2 and 3 leave out the fields added later. */
    fun toJson(v: Int = Servers.VERSION) = jobj(
        "id" to JStr(id),
        "record" to record.toJson(),
        "name" to JStr(name),
        "state" to JStr(state.word),
        "until" to JInt(until),
        "label" to JStr(label),
        "colour" to JStr(colour),
        "details" to JBool(details),
        *(if (v >= 3) {
            // From v3, a missing key is written as an empty string and a missing pairing as JNull.
            // Parse turns both back into null.
            arrayOf("pc_key" to JStr(pcKey?.b64u ?: ""), "pending" to (pending?.toJson() ?: JNull))
        } else emptyArray()),
        *(if (v >= 4) arrayOf("account" to JStr(account ?: "")) else emptyArray()),
    )

    /**
     * The word is what gets stored, so renaming one stops saved lists from parsing.
     */
    enum class State(val word: String) {
        OFFERED("offered"),
        PAIRED("paired"),
    }

    companion object {
        /** Exactly these keys, per format version. */
        private val KEYS_V2 = setOf("id", "record", "name", "state", "until", "label", "colour", "details")
        private val KEYS_V3 = KEYS_V2 + setOf("pc_key", "pending")
        private val KEYS_V4 = KEYS_V3 + "account"

        /**
         * @param v the format version the container declares; 2 and 3 lack the fields added later.
         */
        internal fun parse(o: JObj, v: Int): ServerEntry? {
            val keys = if (v >= 4) KEYS_V4 else if (v >= 3) KEYS_V3 else KEYS_V2
            // A missing or extra field rejects the whole entry, not just that field.
            if (o.fields.keys != keys) return null
            // The record is read again from its canonical bytes, so a record that
            // PairingRecord.parse refuses drops the entry.
            val record = (o["record"] as? JObj)?.let { PairingRecord.parse(Canonical.bytes(it)) } ?: return null
            val state = State.entries.firstOrNull { JStr(it.word) == o["state"] } ?: return null
            val until = (o["until"] as? JInt)?.toLongOrNull() ?: return null
            val pcKey: P256PublicKey?
            val pending: PendingPairing?
            if (v >= 3) {
                val key = (o["pc_key"] as? JStr)?.value ?: return null
                pcKey = if (key.isEmpty()) null else P256PublicKey.parse(key)
                pending = when (val p = o["pending"]) {
                    JNull -> null
                    is JObj -> PendingPairing.parse(p) ?: return null
                    else -> return null
                }
            } else { pcKey = null; pending = null }
            // No account field before v4; an empty one means none.
            val account = if (v >= 4) {
                val a = (o["account"] as? JStr)?.value ?: return null
                // An account that is there but fails the name rule rejects the entry rather than
                // being dropped.
                if (a.isEmpty()) null else a.takeIf(PhoneProtocol::isValidAccount) ?: return null
            } else null
            // A field of the wrong type throws here, and so does a broken init rule. Servers.parse
            // turns either into null.
            return ServerEntry(
                (o["id"] as JStr).value, record, (o["name"] as JStr).value,
                state, until, (o["label"] as JStr).value, (o["colour"] as JStr).value,
                (o["details"] as JBool).value, pcKey, pending, account,
            )
        }
    }
}
