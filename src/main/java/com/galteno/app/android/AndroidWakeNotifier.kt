package com.galteno.app.android

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.galteno.app.core.DetailNotice
import com.galteno.app.core.NoticeProjection
import com.galteno.app.core.RequestKind
import com.galteno.app.core.ServerEntry

/**
 * Shows a server's waiting requests as notifications, one per request under its own tag and the id
 * [Notices.ID], grouped per server under a summary; and takes them down again per request or per
 * server.
 *
 * A request's notification opens it in the app; its actions allow it in the quick window (when
 * quick approval is allowed for it), allow it always in the app (when offered), or decline it in the
 * quick window.
 */
class AndroidWakeNotifier(context: Context) : WakeNotifier, NoticeBoard {
    private val context = context.applicationContext

    private val manager: NotificationManager?
        get() = context.getSystemService(NotificationManager::class.java)

    override fun fixed(kind: WakeKind) {
        ApprovalNotifier.post(context, kind)
    }

    /**
     * Posts [notices] and their summary, telling [waiting] requests; this server's notifications of
     * requests not among them are taken down. No notices clears the server.
     */
    override fun show(server: ServerEntry, notices: List<DetailNotice>, waiting: Int, account: String?) {
        val manager = manager ?: return
        if (notices.isEmpty()) return clear(server.id)
        ApprovalNotifier.ensureChannel(context)
        cancelRequests(manager, server.id, notices.map { it.tag }.toSet())
        for (n in notices) manager.notify(n.tag, Notices.ID, notificationOf(n))
        val first = notices.first()
        val summary = builder(NoticeProjection.title(server, account), first.colourArgb)
            .setContentText(context.resources.getQuantityString(R.plurals.notice_group, waiting, waiting))
            .setGroup(first.group)
            .setGroupSummary(true)
            .setPublicVersion(publicOf(first, R.string.notice_public_group))
            .setContentIntent(activity(first.group.hashCode() * 4, openHome()))
            .build()
        manager.notify(first.group, Notices.ID, summary)
    }

    /** Takes down one request's notification, and the summary once none of the server's is left. */
    override fun remove(serverId: String, requestId: String) {
        val manager = manager ?: return
        manager.cancel(NoticeProjection.tag(serverId, requestId), Notices.ID)
        if (manager.activeNotifications.none { it.tag?.startsWith(NoticeProjection.requestPrefix(serverId)) == true }) {
            manager.cancel(NoticeProjection.group(serverId), Notices.ID)
        }
    }

    override fun clear(serverId: String) {
        val manager = manager ?: return
        cancelRequests(manager, serverId, emptySet())
        manager.cancel(NoticeProjection.group(serverId), Notices.ID)
    }

    /** Cancels the server's request notifications whose tag is not in [keep]. */
    private fun cancelRequests(manager: NotificationManager, serverId: String, keep: Set<String>) {
        val prefix = NoticeProjection.requestPrefix(serverId)
        for (shown in manager.activeNotifications) {
            val tag = shown.tag ?: continue
            if (shown.id == Notices.ID && tag.startsWith(prefix) && tag !in keep) manager.cancel(tag, Notices.ID)
        }
    }

    private fun notificationOf(n: DetailNotice): Notification {
        // Four request codes per request, one per pending intent, so no two share their extras.
        val code = n.tag.hashCode() * 4
        val b = builder(n.title, n.colourArgb)
            .setContentText(n.subtitle ?: context.getString(if (n.kind == RequestKind.SENT) R.string.notice_sent else R.string.notice_confirmation))
            .setGroup(n.group)
            .setPublicVersion(publicOf(n, publicText(n.kind)))
            .setContentIntent(activity(code, openRequest(n)))
        if (n.lines.isNotEmpty()) b.setStyle(NotificationCompat.BigTextStyle().bigText(n.lines.joinToString("\n")))
        n.secondsLeft?.let { b.setTimeoutAfter(it * 1000) }
        if (n.quickApprove) {
            // The raw lines, as written: the quick window compares them with the original.
            val allow = quick(n, NotificationIntents.ALLOW).putExtra(NotificationIntents.SHOWN, n.allLines.toTypedArray())
            b.addAction(0, context.getString(R.string.notice_allow), activity(code + 1, allow))
        }
        if (n.always) {
            val always = openRequest(n).putExtra(NotificationIntents.ANSWER, NoticeProjection.ALWAYS)
            b.addAction(0, context.getString(R.string.notice_allow_always), activity(code + 2, always))
        }
        b.addAction(0, context.getString(R.string.notice_decline), activity(code + 3, quick(n, NotificationIntents.DECLINE)))
        return b.build()
    }

    /** What a locked screen shows instead: the server's label and what kind of thing waits. */
    private fun publicOf(n: DetailNotice, text: Int): Notification =
        builder(n.publicTitle, n.colourArgb).setContentText(context.getString(text)).build()

    private fun publicText(kind: RequestKind): Int = when (kind) {
        RequestKind.ACTION -> R.string.notice_public_call
        RequestKind.SIGNIN, RequestKind.SIGNIN_SWITCH -> R.string.notice_public_signin
        RequestKind.SENT, RequestKind.UNKNOWN -> R.string.notice_public_confirmation
    }

    private fun builder(title: String, colour: Int): NotificationCompat.Builder =
        NotificationCompat.Builder(context, ApprovalNotifier.CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(title)
            .setColor(colour)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)

    private fun activity(code: Int, intent: Intent): PendingIntent =
        PendingIntent.getActivity(context, code, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    private fun openRequest(n: DetailNotice): Intent = main()
        .putExtra(NotificationIntents.SERVER, n.serverId)
        .putExtra(NotificationIntents.REQUEST, n.requestId)

    private fun openHome(): Intent = main().putExtra(ApprovalNotifier.EXTRA_OPEN_HOME, true)

    private fun main(): Intent = Intent(context, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

    private fun quick(n: DetailNotice, act: String): Intent = Intent(context, QuickActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra(NotificationIntents.SERVER, n.serverId)
        .putExtra(NotificationIntents.REQUEST, n.requestId)
        .putExtra(NotificationIntents.ACT, act)
}
