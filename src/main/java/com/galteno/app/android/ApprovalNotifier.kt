package com.galteno.app.android

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * Posts the notification shown while an approval or a sign-in is waiting. It carries only a title,
 * never the request's details.
 */
object ApprovalNotifier {
  /**
   * The channel id; changing it creates a new channel, and the user's settings for the old one do
   * not carry over.
   */
  const val CHANNEL = "approvals"
  const val EXTRA_OPEN_HOME = "com.galteno.app.OPEN_HOME"
  const val NOTIFICATION_ID = 1
  const val SIGNIN_NOTIFICATION_ID = 2

  /** Posts the wake notification and returns whether it did: false when the phone withheld it. */
  fun post(context: Context, kind: WakeKind = WakeKind.APPROVAL): Boolean {
    // POST_NOTIFICATIONS is a runtime permission only from Android 13; on older phones no check is
    // needed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      val permission = Manifest.permission.POST_NOTIFICATIONS
      if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false
    }
    // Posting requires the channel to exist; creating an existing channel again is harmless.
    ensureChannel(context)
    // NEW_TASK because the context need not be an activity; CLEAR_TOP with SINGLE_TOP reuses a
    // running MainActivity instead of stacking another.
    val open = Intent(context, MainActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra(EXTRA_OPEN_HOME, true)
    // Request code 0 with UPDATE_CURRENT makes both kinds share one PendingIntent, updated in
    // place.
    val pending = PendingIntent.getActivity(
      context,
      0,
      open,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    // Only a title: the notification never shows the request's details
    val notification: Notification = NotificationCompat.Builder(context, CHANNEL)
      .setSmallIcon(android.R.drawable.ic_lock_lock)
      .setContentTitle(context.getString(if (kind == WakeKind.SIGNIN) R.string.notification_signin else R.string.notification_waiting))
      // High priority: someone is waiting on the answer
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setAutoCancel(true)
      .setContentIntent(pending)
      .build()
    // Separate ids, so a waiting sign-in and a waiting approval can show at the same time.
    val id = if (kind == WakeKind.SIGNIN) SIGNIN_NOTIFICATION_ID else NOTIFICATION_ID
    (context.getSystemService(NotificationManager::class.java) ?: return true).notify(id, notification)
    return true
  }

  fun ensureChannel(context: Context) {
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    manager.createNotificationChannel(
      NotificationChannel(CHANNEL, context.getString(R.string.channel_approvals), NotificationManager.IMPORTANCE_HIGH)
        .apply { description = context.getString(R.string.channel_approvals_description) },
    )
  }
}
