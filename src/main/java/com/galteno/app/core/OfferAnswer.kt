package com.galteno.app.core

/** The answer to an offer: its state, what to prove, and an optional reason
 *  and hold time. */
class OfferAnswer(
    val state: String?,
    val prove: Prove?,
    val reason: String? = null,
    val holdUntil: String? = null,
)
