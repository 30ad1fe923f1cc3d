package com.galteno.app.core

/** The challenge to sign, the statement that comes with it, and when it expires. */
class ApprovalOptions(
    val challenge: String,
    val challengeStatement: JValue,
    val expiresAt: String,
    val endsAt: Long,
)
