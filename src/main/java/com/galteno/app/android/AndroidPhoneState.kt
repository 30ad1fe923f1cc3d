/*
 * Gathers device conditions for a status check: notification channel state, screen lock,
 * biometrics, background restriction and the last wake time. The two checks that may fail return
 * null instead of throwing.
 */
package com.galteno.app.android

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context

class AndroidPhoneState(
    private val context: Context,
    private val wakeLog: WakeLog,
    private val biometric: () -> BiometricState
) : PhoneState {
    /** 渠道被关（IMPORTANCE_NONE）为 true；渠道不存在为 false；拿不到管理器或出错为 null。 */
    override fun channelBlocked(): Boolean? = try {
        val mgr = context.getSystemService(NotificationManager::class.java)
        val ch = mgr?.getNotificationChannel("approvals")
        // A missing manager gives null, not false.
        mgr?.let { ch != null && ch.importance == NotificationManager.IMPORTANCE_NONE }
    } catch (e: Exception) { null }

    override fun screenLockSet(): Boolean =
        context.getSystemService(KeyguardManager::class.java)?.isDeviceSecure ?: false

    override fun biometric(): BiometricState = biometric.invoke()

    override fun batteryRestricted(): Boolean? = try {
        context.getSystemService(ActivityManager::class.java)?.isBackgroundRestricted
    } catch (e: Exception) { null }

    override fun lastWake(): Long? = wakeLog.last()
}
