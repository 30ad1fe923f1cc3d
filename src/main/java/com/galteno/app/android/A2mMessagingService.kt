/*
 * Receives push messages and token updates, and screens raw intents before the base service
 * handles them. A message is acted on only when WakeMessage yields a wake kind, and its arrival
 * time is logged before Wakeups runs.
 */
package com.galteno.app.android

import android.content.Intent

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class A2mMessagingService : FirebaseMessagingService() {

    /** 只处理能解析出唤醒类型的消息：记下到达时间，再交给 Wakeups。 */
    override fun onMessageReceived(message: RemoteMessage) {
        // A null wake kind returns here, so nothing is logged or handled.
        val k = WakeMessage.wakeOf(message.data, hasNotification = message.notification != null) ?: return
        FileWakeLog.of(this).arrived(System.currentTimeMillis())
        Wakeups.handle(this, k)
    }

    override fun onNewToken(token: String) {
        PushTokens.arrived(AppFiles.pendingOfEveryServer(this), token)
    }

    /** 先把 extras 摊成 Map 交 WakeIntents 检查，通过才交给 FCM 默认处理。 */
    override fun handleIntent(intent: Intent) {
        val extras = intent.extras?.let { b ->
            b.keySet()?.associateWithTo(mutableMapOf()) { b.get(it) } ?: emptyMap<String, Any?>()
        } ?: emptyMap()
        if (WakeIntents.passes(intent.action, extras)) super.handleIntent(intent)
    }
}
