package com.galteno.app.core

/** The notification text one waiting request is shown with. */
object NoticeProjection {
    /** The answer that marks a request as approvable for always. */
    const val ALWAYS = "always"

    /** The most summary lines an action shows. */
    const val MAX_LINES = 6

    /** The longest a drawn line may be. */
    const val LINE_MAX = 160

    /** The notification tag for one request of one server. */
    fun tag(serverId: String, requestId: String) = "${requestPrefix(serverId)}$requestId"

    /** What all of a server's request tags start with. */
    fun requestPrefix(serverId: String) = "a2m.r:$serverId:"

    /**
     * Every notice of one server shares this group.
     */
    fun group(serverId: String) = "a2m.g:$serverId"

    /** One drawn line: escaped, and cut to LINE_MAX with an ellipsis when
     *  longer. */
    fun drawn(s: String): String {
        // The limit applies to the escaped text, because escaping can make a line longer.
        var e = Glyphs.escaped(s)
        if (e.length <= LINE_MAX) return e
        // Cutting to one less than LINE_MAX leaves room for the ellipsis, so the result is at most
        // 160 long.
        e = Glyphs.prefix(e, LINE_MAX - 1).trimEnd().toString()
        return "$e\u2026"
    }

    /** The server's label, drawn. */
    fun publicTitle(server: ServerEntry): String = drawn(server.label)

    /** Whether a line is drawn without being cut. */
    fun drawnWhole(line: String): Boolean = Glyphs.escaped(line).length <= LINE_MAX

    /** The server's label and, when given, the account, drawn. */
    fun title(server: ServerEntry, account: String?): String =
        drawn("${server.label}${account?.let { " \u00b7 $it" } ?: ""}")

    fun of(
        server: ServerEntry,
        r: WaitingRequest,
        now: Long,
        quickApprove: Boolean,
        account: String? = null,
    ): DetailNotice {
        // Sign-ins show only their first line, and sent or unknown requests show none.
        val shown = when (r.kind) {
            RequestKind.ACTION -> r.summary.take(MAX_LINES)
            RequestKind.SIGNIN, RequestKind.SIGNIN_SWITCH -> r.summary.take(1)
            RequestKind.SENT, RequestKind.UNKNOWN -> emptyList()
        }
        val drawnLines = shown.map(::drawn)
        // Quick approval needs every summary line shown and none cut, so only what was seen can be
        // approved. secondsLeft is null when the deadline does not parse or has passed.
        return DetailNotice(
            serverId = server.id,
            requestId = r.id,
            kind = r.kind,
            tag = tag(server.id, r.id),
            group = group(server.id),
            title = title(server, account),
            publicTitle = publicTitle(server),
            subtitle = drawnLines.firstOrNull(),
            lines = drawnLines,
            allLines = shown,
            colourArgb = (0xFF000000L or server.colour.substring(1).toLong(16)).toInt(),
            secondsLeft = Deadlines.parse(r.expiresAt)
                ?.let { it - now }?.takeIf { it > 0 }?.div(1000),
            quickApprove = r.kind == RequestKind.ACTION && r.quick && quickApprove &&
                shown.isNotEmpty() && r.summary.size == shown.size &&
                shown.all(NoticeProjection::drawnWhole),
            always = r.kind == RequestKind.ACTION && ALWAYS in r.answers,
        )
    }
}
