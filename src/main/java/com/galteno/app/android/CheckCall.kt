package com.galteno.app.android

/**
 * The kind of platform call a check made. Part of the key that says when a
 * second call is still safe to start.
 */
enum class CheckCall { APPROVAL_PROBE, PEEK_READ, PEEK_SIGN, DEVICE_SIGN, PHONE_FACTS, PUSH_ADDRESS, SESSION_CHALLENGE }
