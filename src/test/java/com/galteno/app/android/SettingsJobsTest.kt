/*
 * Tests settings, the server page, checks and back navigation after one pairing through the real
 * screens. After each change the test looks at the screen and also at the state AppFiles reads
 * back, so both the UI and the stored servers or settings must agree. settings() and serverPage()
 * chain pairing, Home, Settings and the server row, and return the link so server-side enrolment
 * can be queried. systemBack sends back through the activity's OnBackPressedDispatcher on the UI
 * thread, so the app's own back callbacks decide each step.
 */
package com.galteno.app.android

import android.Manifest
import android.app.NotificationManager
import android.provider.Settings
import android.security.keystore.KeyProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.galteno.app.core.ServerColours
import com.galteno.stubs.host.HostKeyStore
import com.galteno.stubs.server.PairingServer
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Settings, server page, checks and back, through the real screens after one pairing. */
class SettingsJobsTest : AppHarness() {
    /**
     * The unchecked cast throws ClassCastException if the stored list did not load as Read.
     */
    private fun stored() = (AppFiles.servers(app).load() as StoredList.Read).servers

    /**
     * Like tap, but the node is found by its text; runCatching lets nodes outside a scrollable
     * container still be clicked.
     */
    private fun click(text: String) {
        waitForText(text).also { n -> runCatching { n.performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    private fun systemBack() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /** Pairs, then Home → Settings. */
    private fun settings(): PairingServer.Link {
        val link = pairWithoutMail()
        continueHome()
        click(words(Res.string.home_settings))
        waitFor(Tags.SETTINGS_APPEARANCE)
        return link
    }

    /**
     * Waits up to 30 s; state?.running == false stays false while the screen is not a Check or its
     * state is null.
     */
    private fun checkDone() = waitUntil(30_000, "check done") { (controller.screen as? Screen.Check)?.state?.running == false }

    /**
     * Returns the pairing link after opening the server page.
     */
    private fun serverPage(): PairingServer.Link = settings().also {
        tap(Tags.SERVER_ROW)
        waitFor(Tags.FORGET_PAIRING)
    }

    @Test fun renameRecolourForget() {
        serverPage()
        click(words(Res.string.server_rename))
        type(Tags.RENAME_FIELD, "Lab")
        click(words(Res.string.save))
        waitForText("Lab")
        assertEquals("Lab", stored().single().label)

        click(words(Res.string.server_colour))
        // Picks the first colour in SET that differs from the stored one, so the change can be
        // seen.
        val colour = ServerColours.SET.first { it != stored().single().colour }
        tap(Tags.COLOUR + colour)
        // The picker closes after a choice, so the chosen colour's tag is gone.
        assertFalse(shows(Tags.COLOUR + colour))
        assertEquals(colour, stored().single().colour)

        tap(Tags.FORGET_PAIRING)
        // Forgetting needs a confirmation; afterwards the start screen returns and the stored list
        // is empty.
        click(words(Res.string.settings_forget_confirm))
        waitFor("start-manual")
        assertTrue(stored().isEmpty())
    }

    @Test fun detailsSwitch() {
        val link = serverPage()
        tap(Tags.DETAILS_SWITCH)
        touchPrompt()
        // Waits for both the stored flag and the page's busy flag to settle; the plain cast throws
        // if the screen is no longer a ServerPage.
        waitUntil(what = "details on") { stored().single().details && !(controller.screen as Screen.ServerPage).detailsBusy }
        // The server recorded the key enrolled for details on this pairing.
        assertTrue(server.peekEnrolled(link.pairingId))
        compose.onNodeWithTag(Tags.DETAILS_SWITCH).assertIsOn()
        // The check signs a peek with the new key and the server takes it.
        systemBack()
        tap(Tags.SETTINGS_CHECK)
        checkDone()
        // The screen is put in the message so a failed check shows what the controller held.
        assertTrue("${controller.screen}", shows("check-line-PEEK_OK"))
        systemBack()
        tap(Tags.SERVER_ROW)

        // Turning details off needs no biometric touch, unlike turning them on.
        tap(Tags.DETAILS_SWITCH)
        waitUntil(what = "details off") { !stored().single().details && !(controller.screen as Screen.ServerPage).detailsBusy }
        assertFalse(server.peekEnrolled(link.pairingId))
        compose.onNodeWithTag(Tags.DETAILS_SWITCH).assertIsOff()
    }

    @Test fun quickApproveSwitch() {
        settings()
        // Quick approve starts on, and each tap flips both the switch and the stored setting.
        compose.onNodeWithTag(Tags.QUICK_SWITCH).assertIsOn()
        tap(Tags.QUICK_SWITCH)
        compose.onNodeWithTag(Tags.QUICK_SWITCH).assertIsOff()
        assertFalse(AppFiles.settings(app).quickApprove)
        tap(Tags.QUICK_SWITCH)
        assertTrue(AppFiles.settings(app).quickApprove)
    }

    @Test fun appearance() {
        settings()
        tap(Tags.SETTINGS_APPEARANCE)
        // SYSTEM comes last, so it is the value the settings row shows after going back.
        for (look in listOf(Appearance.DARK, Appearance.LIGHT, Appearance.SYSTEM)) {
            tap(Tags.APPEARANCE + look.name)
            compose.onNodeWithTag(Tags.APPEARANCE + look.name).assertIsSelected()
            assertEquals(look, AppFiles.settings(app).appearance)
        }
        tap("back")
        waitFor(Tags.SETTINGS_APPEARANCE)
        assertTrue(showsText(words(CheckTexts.of(Appearance.SYSTEM))))
    }

    @Test fun serverAndPhoneCheck() {
        settings()
        val id = stored().single().id
        tap(Tags.SETTINGS_CHECK)
        checkDone()
        // The server line's tag ends with the paired server's stored id.
        for (tag in listOf(Tags.CHECK_SERVER + id, "check-line-APPROVAL_KEY_OK", "check-line-NOT_PROVEN_BY_MAIL", "check-line-BIOMETRIC_READY")) {
            assertTrue("$tag ${controller.screen}", shows(tag))
        }
        // Details are off: no line about their key.
        assertFalse(shows("check-line-PEEK_NO_KEY"))
        // Once a check has run, its button reads check_again.
        compose.onNodeWithTag(Tags.CHECK_AGAIN).assert(hasText(words(Res.string.check_again)))
        tap(Tags.CHECK_AGAIN)
        checkDone()
        assertTrue(shows("check-line-APPROVAL_KEY_OK"))
    }

    @Test fun checkFixes() {
        // Notifications start off so the check offers the ALLOW_NOTIFICATIONS fix.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        settings()
        tap(Tags.SETTINGS_CHECK)
        checkDone()
        tap("check-fix-BATTERY_SETTINGS")
        // The battery fix opens the app's details page in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity?.action)
        tap("check-fix-ALLOW_NOTIFICATIONS")
        // Lets the permission request post before lastRequestedPermission is read.
        idle()
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)
    }

    @Test fun deviceCheck() {
        settings()
        // HostKeyStore reports keys held in a trusted environment for this check.
        HostKeyStore.securityLevel = KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The aliases before the check are kept to show afterwards that it left no keys behind.
        val before = keys.aliases().toList()
        tap(Tags.SETTINGS_DEVICE_CHECK)
        click("Check this phone")
        touchPrompt()
        waitForText("This phone is ready for the GalteNo app.")
        // Exactly two nodes report a verified test signature.
        assertEquals(2, compose.onAllNodes(hasText("Test signature verified with the public key: yes")).fetchSemanticsNodes().size)
        assertEquals(before, keys.aliases().toList())
        systemBack()
        waitFor(Tags.SETTINGS_DEVICE_CHECK)
    }

    @Test fun backThroughTheScreens() {
        serverPage()
        click(words(Res.string.server_rename))
        waitFor(Tags.RENAME_FIELD)
        // Each back goes one screen up: rename dialog to server page, then settings, then Home.
        systemBack()
        assertFalse(shows(Tags.RENAME_FIELD))
        assertTrue(shows(Tags.FORGET_PAIRING))
        systemBack()
        waitFor(Tags.SETTINGS_APPEARANCE)
        systemBack()
        waitForText(words(Res.string.home_title))
    }
}
