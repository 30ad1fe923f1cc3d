/*
 * Reports whether the app's notifications are enabled and whether the system lets the app ask for
 * notification permission at runtime.
 */
package com.galteno.app.android

import android.content.Context
import android.os.Build

import androidx.core.app.NotificationManagerCompat

class AndroidNotificationAccess(private val context: Context) : NotificationAccess {
    override fun enabled(): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** API 33 起才能弹框请求通知权限。 */
    override val canAsk: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}
