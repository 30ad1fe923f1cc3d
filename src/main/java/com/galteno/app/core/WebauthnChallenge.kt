package com.galteno.app.core

object WebauthnChallenge {
    const val STATEMENT_VERSION = 1
    const val HEAD_BYTES = 16
    const val TAIL_BYTES = 16
    const val CHALLENGE_BYTES = 32
    /**
     * The domain bytes come first in every tail's hash input.
     */
    val DOMAIN: ByteArray = domain("a2m.webauthn-challenge/1")
    val CEREMONIES: List<String> = listOf("authenticate", "confirm", "register")
    val LOGIN_AUDIENCES: List<String> = listOf("console", "enroll")

    /**
     * Build the statement for a request the owner is about to approve or deny.
     * [answer]: the answer the statement is for as the wire word, or null for none.
     */
    fun statement(
        tenant: String,
        kind: String,
        id: String,
        lines: List<String>,
        answer: String? = null,
    ): JObj {
        // A null answer stays null, so the statement has no answer field at all.
        val a = answer?.let { JStr(it) }
        return statement(tenant, kind, id, lines, a)
    }

    /**
     * The statement with [answer] as any JSON value in its `answer` field, left out when null.
     */
    fun statement(
        tenant: String,
        kind: String,
        id: String,
        lines: List<String>,
        answer: JValue?,
    ): JObj {
        // The version is always set, so statementDigest accepts every statement built here.
        val entries = mutableListOf<Pair<String, JValue>>(
            "v" to JInt(STATEMENT_VERSION),
            "tenant" to JStr(tenant),
            "kind" to JStr(kind),
            "id" to JStr(id),
            "lines" to jarr(lines),
        )
        if (answer != null) {
            entries += "answer" to answer
        }
        return jobj(*entries.toTypedArray())
    }

    /**
     * The SHA-256 of the canonical bytes of [stmt], or empty for a challenge bound to no
     * statement. Raises when the statement is not a version-1 object or has no canonical form.
     */
    fun statementDigest(stmt: JValue?): ByteArray {
        if (stmt == null) {
            // The digest is empty for logins and registrations, so their hash input ends right
            // after the head.
            return ByteArray(0)
        }
        if (stmt !is JObj || stmt["v"] != JInt(STATEMENT_VERSION)) {
            throw ChallengeError("a challenge statement is an object of version $STATEMENT_VERSION")
        }
        return try {
            Canonical.sha256(stmt)
        } catch (e: CanonicalError) {
            throw ChallengeError("the statement has no canonical form: ${e.message}")
        }
    }

    /**
     * Enforce the ceremony-to-shape rule: a login names one of [LOGIN_AUDIENCES] or none and
     * carries no statement; any other ceremony names no audience, a confirmation carries a
     * statement and a registration none.
     */
    private fun shape(ceremony: String, audience: String, stmt: JValue?) {
        if (ceremony !in CEREMONIES) {
            throw ChallengeError("unknown ceremony")
        }
        // The tail input ends the audience with a NUL byte, so an audience containing NUL could
        // hash the same as a different ceremony and audience pair.
        if (audience.contains('\u0000')) {
            throw ChallengeError("an audience is a string without NUL")
        }
        if (ceremony == "authenticate") {
            if (audience.isNotEmpty() && audience !in LOGIN_AUDIENCES) {
                throw ChallengeError("a login names one of $LOGIN_AUDIENCES, or none")
            }
            if (stmt != null) {
                throw ChallengeError("a login's challenge carries no statement")
            }
        } else {
            if (audience.isNotEmpty()) {
                throw ChallengeError("a $ceremony names no audience")
            }
            if (ceremony == "confirm" && stmt == null) {
                throw ChallengeError("a confirmation's challenge is bound to its statement")
            }
            if (ceremony == "register" && stmt != null) {
                throw ChallengeError("a registration's challenge carries no statement")
            }
        }
    }

    /** The 16-byte tail a challenge must record for these inputs. */
    fun tail(ceremony: String, audience: String, head: ByteArray, stmt: JValue?): ByteArray {
        shape(ceremony, audience, stmt)
        // The head must be exactly 16 bytes, because the challenge splits at byte 16.
        if (head.size != HEAD_BYTES) {
            throw ChallengeError("a head is $HEAD_BYTES bytes")
        }
        val material = concat(
            DOMAIN, ceremony.encodeToByteArray(), byteArrayOf(0), audience.encodeToByteArray(), byteArrayOf(0),
            head, statementDigest(stmt),
        )
        // Only the first 16 of the 32 digest bytes are kept, so 16-byte head plus 16-byte tail
        // gives the 32-byte challenge.
        return Sha256.digest(material).copyOf(TAIL_BYTES)
    }

    /**
     * Build a 32-byte challenge: the 16-byte [head] followed by the tail derived from it.
     */
    fun make(
        ceremony: String,
        audience: String = "",
        stmt: JValue? = null,
        head: ByteArray,
    ): ByteArray {
        // A wrong-size head or a bad shape throws ChallengeError from tail.
        return concat(head, tail(ceremony, audience, head, stmt))
    }

    /**
     * Whether [challenge] is 32 bytes whose last 16 are the tail built from its first 16 and
     * these inputs, compared in constant time.
     */
    fun isFor(challenge: ByteArray, ceremony: String, audience: String = "", stmt: JValue? = null): Boolean {
        if (challenge.size != CHALLENGE_BYTES) {
            // A wrong length is refused before any hashing.
            return false
        }
        return try {
            val want = tail(ceremony, audience, challenge.copyOfRange(0, HEAD_BYTES), stmt)
            // The compare takes the same time wherever the bytes first differ, so timing does not
            // reveal how much of the tail matched.
            constantTimeEquals(want, challenge.copyOfRange(HEAD_BYTES, CHALLENGE_BYTES))
        } catch (e: ChallengeError) {
            // A bad ceremony, audience or statement means the challenge is not for these inputs;
            // callers never see the error.
            false
        }
    }
}
