package com.galteno.app.android

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Firebase Cloud Messaging push support: fetches the registration token, or null when
 * Firebase can't be set up or no non-empty token comes back.
 */
class FcmPush(private val context: Context) : PushSupport {
    override val provider: String = "fcm"

    override suspend fun token(): String? {
        // Any exception while setting up Firebase means no token, not an error for the caller.
        val messaging = try {
            FcmSetup.app(context)
            FirebaseMessaging.getInstance()
        } catch (e: Exception) {
            return null
        }

        return suspendCancellableCoroutine { cont ->
            messaging.token.addOnCompleteListener { task ->
                if (cont.isActive) {
                    // A failed task and an empty token both give null.
                    cont.resume(if (task.isSuccessful) task.result?.takeIf { it.isNotEmpty() } else null)
                }
            }
        }
    }
}
