package com.galteno.app.core

/** What one notification of a waiting request shows; made by [NoticeProjection.of]. */
data class DetailNotice(
    val serverId: String,
    val requestId: String,
    val kind: RequestKind,
    val tag: String,
    val group: String,
    val title: String,
    /** What a locked screen may show. */
    val publicTitle: String,
    val subtitle: String?,
    /** The lines as drawn. */
    val lines: List<String>,
    /** The same lines as the server wrote them. */
    val allLines: List<String>,
    /** The server's colour, opaque, as 0xAARRGGBB. */
    val colourArgb: Int,
    /** Whole seconds until the request expires; null when unknown or over. */
    val secondsLeft: Long?,
    val quickApprove: Boolean,
    val always: Boolean,
)
