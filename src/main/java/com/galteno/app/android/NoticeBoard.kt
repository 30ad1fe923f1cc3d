package com.galteno.app.android

/**
 * How shown request notifications are taken down again.
 */
interface NoticeBoard {
    /** Remove request from everywhere shown. */
    fun remove(serverId: String, requestId: String)

    /** Remove everything this server has shown. */
    fun clear(serverId: String)

    /** Does nothing. */
    object None : NoticeBoard {
        // Both calls are no-ops, so any ids, valid or not, are accepted and ignored.
        override fun remove(serverId: String, requestId: String) {}

        override fun clear(serverId: String) {}
    }
}
