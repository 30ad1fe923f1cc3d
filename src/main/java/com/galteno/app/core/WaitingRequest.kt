package com.galteno.app.core

/**
 * One request waiting on this device, as the list shows it.
 *
 * [answers] are the answers offered for the request. A request of kind [RequestKind.SENT],
 * and only such a request, names its [sentKind].
 */
class WaitingRequest(
    val id: String,
    val createdAt: String,
    val expiresAt: String,
    val summary: List<String>,
    val kind: RequestKind = RequestKind.ACTION,
    val answers: List<String> = listOf("once"),
    val quick: Boolean = false,
    /** The sent kind of a [RequestKind.SENT] request; null for every other kind. */
    val sentKind: String? = null,
    val answersNote: String? = null,
) {
    init {
        // Both sides must agree: SENT needs a valid sent kind, and any other kind with a sent kind
        // set throws.
        require((kind == RequestKind.SENT) == (sentKind != null && RequestKind.isSentKind(sentKind))) {
            "a sent change, and only one, names its sent kind"
        }
    }

    /** The summary lines, each escaped for display. */
    val shownSummary: List<String>
        get() = summary.map { Glyphs.escaped(it) }
}
