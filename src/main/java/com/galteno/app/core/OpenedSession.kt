package com.galteno.app.core

/** What opening a session answered. */
class OpenedSession(
    val session: String,
    val expiresAt: String,
    val yourName: String,
    val deviceName: String,
    val deviceFingerprint: String,
    val can: Set<String> = emptySet(),
    val grade: String? = null,
    val push: Boolean? = null,
)
