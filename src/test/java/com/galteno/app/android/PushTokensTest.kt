/*
 * Tests, without the UI harness, that the messaging service's onNewToken writes a token to the
 * pending file of each server saved through AppFiles. Two servers are stored directly before the
 * service is set up.
 */
package com.galteno.app.android

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** A new push token, as the messaging service hands it over, is kept for every server until registered. */
@RunWith(AndroidJUnit4::class)
class PushTokensTest {
    @Test fun aTokenIsKeptForEveryServerAndAMalformedOneRefused() {
        val app: Application = ApplicationProvider.getApplicationContext()
        val ids = listOf("0123456789abcdef", "fedcba9876543210")
        AppFiles.servers(app).save(listOf(pairedEntry(ids[0], "Alpha"), pairedEntry(ids[1], "Beta")))
        val service = Robolectric.setupService(A2mMessagingService::class.java)
        service.onNewToken("tok:1-A_b")
        assertEquals(listOf("tok:1-A_b", "tok:1-A_b"), ids.map { AppFiles.pending(app, it).load() })
        // A token with a space is refused: both pending values stay the earlier token.
        service.onNewToken("tok 2")
        assertEquals(listOf("tok:1-A_b", "tok:1-A_b"), ids.map { AppFiles.pending(app, it).load() })
    }
}
