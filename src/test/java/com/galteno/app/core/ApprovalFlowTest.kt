/*
 * Checks how ApprovalFlow turns each exception from the phone API or the key store into an
 * ApprovalFailure for a given request kind, by calling the private failureOf through reflection.
 * The flow is built with keys that throw if asked to sign and a loopback base URL, because mapping
 * makes no call.
 */
package com.galteno.app.core

import io.ktor.client.engine.android.Android
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Test

class ApprovalFlowTest {
    @Test
    fun failuresMapToTheirReasons() {
        val key = P256PublicKey(ByteArray(65).also { it[0] = 4 })
        val keys = PhoneKeys(
            object : DeviceKey {
                override val publicKey = key
                override suspend fun sign(message: ByteArray) = error("not signing")
            },
            object : ApprovalKey {
                override val publicKey = key
                override suspend fun sign(message: ByteArray, prompt: Prompt) = error("not signing")
            },
        )
        val record = PairingRecord("https://127.0.0.1", "org", "Acme", DeviceId(ByteArray(16)), "android")
        // A fixed clock keeps the flow independent of wall time.
        val flow = ApprovalFlow(PhoneApi(phoneHttpClient(Android.create()), record.baseUrl, record.org), record, keys, Clock { 0 })
        // failureOf is private; each row is what a call or the keystore may throw.
        val failureOf = ApprovalFlow::class.java.getDeclaredMethod("failureOf", Exception::class.java, RequestKind::class.java)
            .apply { isAccessible = true }
        val action = RequestKind.ACTION
        val signIn = RequestKind.SIGNIN
        // The same exception can map differently by kind. NotWaiting is NOT_WAITING for a sign-in
        // but REFUSED for an action. Refused(409) on a sent change is NOT_WAITING, while
        // Refused(403) is REFUSED.
        listOf(
            Triple(PhoneApiError.ChooseAgain(409), signIn, ApprovalFailure.CHOOSE_AGAIN),
            Triple(SigningDeclined(), action, ApprovalFailure.NOT_CONFIRMED),
            Triple(PhoneApiError.NotConfirmed(), signIn, ApprovalFailure.NOT_CONFIRMED),
            Triple(PhoneApiError.NotWaiting(), signIn, ApprovalFailure.NOT_WAITING),
            Triple(PhoneApiError.NotWaiting(), action, ApprovalFailure.REFUSED),
            Triple(PhoneApiError.Refused(409), RequestKind.SENT, ApprovalFailure.NOT_WAITING),
            Triple(PhoneApiError.Refused(403), signIn, ApprovalFailure.REFUSED),
            Triple(PhoneApiError.TooLate(), RequestKind.SENT, ApprovalFailure.TOO_LATE),
            Triple(PhoneApiError.Unauthorized(), action, ApprovalFailure.SESSION),
            Triple(PhoneApiError.Malformed("state"), action, ApprovalFailure.BAD_ANSWER),
            Triple(PhoneApiError.Unreachable(IOException()), action, ApprovalFailure.UNREACHABLE),
            Triple(WrongDevice(), action, ApprovalFailure.WRONG_DEVICE),
            Triple(KeyInvalidated(), action, ApprovalFailure.KEY_INVALIDATED),
            Triple(BiometricMissing(), action, ApprovalFailure.NO_BIOMETRIC),
            Triple(KeyFailure(), action, ApprovalFailure.KEYS),
        ).forEach { (e, kind, why) -> assertEquals(e.toString(), why, failureOf.invoke(flow, e, kind)) }
    }
}
