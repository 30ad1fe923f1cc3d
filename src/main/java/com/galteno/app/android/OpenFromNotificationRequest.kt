package com.galteno.app.android

import com.galteno.app.core.Deadlines
import com.galteno.app.core.RequestKind
import com.galteno.app.core.WaitingList

internal suspend fun AppController.openFromNotification(
    server: PairedServer,
    requestId: String,
    note: QuickNote?,
    allowance: String?,
) {
    // The list loads before the screen check, so a user who navigated away meanwhile gets no
    // screen change.
    val list = server.list()
    // Only act if this request is still the one on screen.
    if ((screen as? Screen.Request)?.isOf(server.id, requestId) != true) return
    when (list) {
        is WaitingList.Failed -> {
            // A fresh request screen replaces the current one, so earlier fields on it are
            // dropped.
            screen = Screen.Request(
                server = tagOf(server),
                requestId = requestId,
                state = RequestState.Failed(list.why),
                notice = note,
            )
        }

        is WaitingList.Loaded -> {
            val entry = list.requests.firstOrNull { it.id == requestId }
            when {
                // The request is no longer waiting on the host.
                entry == null -> {
                    screen = Screen.Home(homeLoading(), notice = HomeNotice.NOT_WAITING)
                }

                // An unknown kind can't be opened here.
                entry.kind == RequestKind.UNKNOWN -> {
                    screen = Screen.Home(homeLoading(), notice = HomeNotice.CANNOT_OPEN)
                }

                // Actions open directly, with the deadline computed from the entry's expiry.
                entry.kind == RequestKind.ACTION -> {
                    // Without an allowance from the notification, the request opens with "once".
                    openRequest(
                        server.id,
                        requestId,
                        entry.answers,
                        allowance ?: "once",
                        note,
                        Deadlines.of(entry.kind, entry.expiresAt, clock.nowMillis()),
                        answersNote = entry.answersNote,
                    )
                }

                else -> open(
                    HomeEntry(
                        server = tagOf(server),
                        request = entry,
                    ),
                )
            }
        }
    }
}
