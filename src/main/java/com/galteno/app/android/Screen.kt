package com.galteno.app.android

import com.galteno.app.core.ApprovalFailure
import com.galteno.app.core.Deadlines
import com.galteno.app.core.PairingFailure
import com.galteno.app.core.RequestKind

/** Every screen the app can show, plus the state each one holds. */
sealed interface Screen {
    /**
     * Holds no state, so a single shared instance serves every visit.
     */
    data object DeviceCheck : Screen

    /**
     * Both fields default to null, so a first attempt shows no failure. [heldUntil] is kept as
     * text, not parsed into a time.
     */
    data class Start(
        /** What the last attempt reported. */
        val failure: PairingFailure? = null,
        val heldUntil: String? = null,
    ) : Screen

    /**
     * [notACode] starts false, so a new scan opens with no error shown.
     */
    data class Scan(val notACode: Boolean = false) : Screen

    /**
     * [text] is kept beside [notACode], so flagging the input does not clear what was typed.
     */
    data class Manual(val text: String = "", val notACode: Boolean = false) : Screen

    /**
     * [nameRefused] and [busy] start false and are separate flags. A refused name can be shown
     * while the rest of the screen stays as it was.
     */
    data class ConfirmHost(
        val host: String,
        val org: String,
        val name: String,
        val nameRefused: Boolean = false,
        val busy: Boolean = false,
    ) : Screen

    /**
     * [wrong] and [unreached] are separate outcomes, so a failed connection is not reported as a
     * wrong word. [checking] starts false, so a fresh screen shows no check in flight.
     */
    data class Word(
        val host: String,
        val to: String,
        val until: Long,
        val entered: String = "",
        val wrong: Boolean = false,
        val checking: Boolean = false,
        /** The server could not be reached. Not the same as a wrong word. */
        val unreached: Boolean = false,
        val notKept: Boolean = false,
    ) : Screen {
        /**
         * Leaves out [entered], [to] and [until], so the typed word never shows up where this
         * screen is turned into text.
         */
        override fun toString(): String =
            "Word($host, wrong=$wrong, checking=$checking, unreached=$unreached, notKept=$notKept)"
    }

    /** Waiting for the other side to confirm the pairing. */
    data class Waiting(
        val host: String,
        val name: String,
        /** The code for comparing. */
        val fingerprint: String,
        val until: Long,
        val unreached: Boolean = false,
        /** This screen was still up when [until] passed. */
        val overdue: Boolean = false,
    ) : Screen

    /** Every fact about one server. */
    data class ServerPage(
        val info: ServerInfo,
        val confirmForget: Boolean = false,
        /** The name being typed while renaming. */
        val rename: String? = null,
        val renameRefused: Boolean = false,
        val choosingColour: Boolean = false,
        /** A fetch of the details is in flight. */
        val detailsBusy: Boolean = false,
        /** Why [info]'s details are not known. */
        val detailsNote: DetailsNote? = null,
    ) : Screen

    /** One waiting request from one server. */
    data class Request(
        val server: ServerTag,
        val requestId: String,
        val state: RequestState,
        val busy: Boolean = false,
        val confirmDecline: Boolean = false,
        val kind: RequestKind = RequestKind.ACTION,
        /** The fields to show. */
        val summary: List<String> = emptyList(),
        /** When the approval runs out. [Long.MAX_VALUE] means this row
         *  carried no timer at all. */
        val deadline: Long = Long.MAX_VALUE,
        val digits: String = "",
        /** This server's own choices for this question. */
        val answers: List<String> = listOf("once"),
        /** The one picked. */
        val answer: String = "once",
        val answersNote: String? = null,
        val notice: QuickNote? = null,
        val sentKind: String = "",
    ) : Screen {
        /** Whether an action request has run out at [now], three seconds early. */
        fun ended(now: Long): Boolean = kind == RequestKind.ACTION && now >= deadline - 3000L

        /**
         * Only the server id, request id, kind and state go into the text form; [digits],
         * [summary] and the answers stay out.
         */
        override fun toString(): String =
            "Request(${server.id}, $requestId, $kind, $state, busy=$busy)"

        /** Whether this screen shows [request] from the server [serverId]. */
        fun isOf(serverId: String, request: String): Boolean =
            server.id == serverId && requestId == request
    }

    /** The waiting requests of every server. */
    data class Home(
        val servers: List<HomeServer>,
        /** A refresh is running. */
        val refreshing: Boolean = false,
        val notice: HomeNotice? = null,
        /** Pairings found to have ended. */
        val pairingEnded: List<PairingEndedNotice> = emptyList(),
    ) : Screen {
        /** Every request to act on, from every row, newest first. */
        val entries: List<HomeEntry>
            get() = servers.flatMap { s ->
                (s.list as? HomeList.Loaded)?.requests.orEmpty()
                    .map { HomeEntry(s.server, it) }
            }.sortedByDescending { Deadlines.parse(it.request.createdAt) ?: Long.MIN_VALUE }

        /** With [list] applied to [tag]'s row, adding the row if it is new. */
        fun with(tag: ServerTag, list: HomeList): Home =
            if (servers.none { it.server.id == tag.id }) copy(servers = servers + HomeServer(tag, list))
            else copy(servers = servers.map { if (it.server.id == tag.id) HomeServer(tag, list) else it })
    }

    /** Every paired server and every app-wide setting. */
    data class Settings(
        val servers: List<ServerRow>,
        val full: Boolean = false,
        val pairing: String? = null,
        /** `null` while it is being read. */
        val quickApprove: Boolean? = null,
        val appearance: Appearance = Appearance.SYSTEM,
        /** Whether this phone will show notifications. `null` = not read yet. */
        val notificationsAllowed: Boolean? = null,
    ) : Screen

    /** The theme choice. */
    data class AppearancePage(val chosen: Appearance) : Screen

    data class Check(val state: CheckState) : Screen

    data class NoMailCheck(
        val host: String,
    ) : Screen

    /** Shown once the phone is paired. */
    data class Paired(
        val person: String?,
        val phoneName: String,
        val fingerprint: String,
        val serverId: String = "",
        val offer: DetailsOffer = DetailsOffer.NONE,
        val note: DetailsNote? = null,
        val session: ApprovalFailure? = null,
    ) : Screen
}
