package com.galteno.app.android

import com.galteno.app.core.DetailNotice
import com.galteno.app.core.ServerEntry

/**
 * Shows the notifications for a server's notices.
 */
interface WakeNotifier {
    /**
     * waiting defaults to the number of notices given, and account defaults to null.
     */
    fun show(server: ServerEntry, notices: List<DetailNotice>, waiting: Int = notices.size, account: String? = null)

    /** Shows the fixed notification for a wake of [kind]. */
    fun fixed(kind: WakeKind)
}
