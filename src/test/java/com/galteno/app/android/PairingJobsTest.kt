/*
 * Tests the start screen and pairing through the real screens. Every test begins on the fresh
 * device from AppHarness and uses links minted by the class's PairingServer. A link is entered by
 * typing it or by feeding a QR frame straight to QrAnalyzer, because no camera exists here. Tests
 * then pass the offer's biometric touch and finish when the server confirms the pairing. The frame
 * and proxy helpers build a CameraX ImageProxy from java.lang.reflect.Proxy, answering only the
 * getters the frame needs, so a QR code made by ZXing reaches the analyzer as a camera's luminance
 * plane.
 */
package com.galteno.app.android

import android.Manifest
import android.app.NotificationManager
import android.graphics.Rect
import androidx.camera.core.ImageProxy
import androidx.compose.ui.test.performClick
import com.galteno.app.core.MailProof
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Start and pairing jobs, through the real screens against the pairing server stand-in. */
class PairingJobsTest : AppHarness() {
    @Test fun startScreen() {
        waitForText(words(Res.string.start_title))
        waitFor("start-scan")
        waitFor("start-manual")
        // With no paired server the start screen offers no settings entry.
        assertFalse("no settings before a server is paired", shows("start-settings"))
    }

    @Test fun pairByTypedLinkWithoutMailCheck() {
        pairWithoutMail()
        continueHome()
        // The first list came from the server: nothing waits.
        waitForText(words(Res.string.home_empty))
    }

    @Test fun pairWithMailedWordAfterAWrongOne() {
        // A link with a mail address makes the pairing ask for the mailed word after the offer, so
        // WORD_FIELD appears instead of the WITHOUT_MAIL choice.
        val link = server.mintLink(mailTo = "owner@example.org")
        typeLink(link.text)
        offer()
        waitFor(Tags.WORD_FIELD)
        // Reads the word the server holds for this pairing; checkNotNull fails if the server has
        // none.
        val word = checkNotNull(server.word(link.pairingId))
        val a = MailProof.ALPHABET
        // Builds a wrong word by moving its first letter one place on in MailProof.ALPHABET,
        // wrapping at the end. For an alphabet "ABC" and a word starting with 'C': index 2 + 1 =
        // 3, and 3 % 3 = 0 gives 'A'. A letter outside the alphabet has index -1 and becomes a[0],
        // which still differs.
        type(Tags.WORD_FIELD, a[(a.indexOf(word[0]) + 1) % a.length] + word.substring(1))
        tap(Tags.CHECK_WORD)
        waitForText(words(Res.string.word_wrong))
        type(Tags.WORD_FIELD, word)
        tap(Tags.CHECK_WORD)
        confirmOnWebsite(link)
        continueHome()
    }

    @Test fun pairByScannedQrFrame() {
        val link = server.mintLink()
        tap("start-scan")
        waitForText(words(Res.string.scan_title))
        // No camera here: the frame goes to the analyzer the scan screen binds, and its text on as the screen hands it.
        val c = controller
        // The decoded text is posted to the main executor before reaching the controller, as the
        // scan screen hands it on.
        QrAnalyzer { text -> app.mainExecutor.execute { c.scanned(text) } }.analyze(frame(link.text))
        waitFor("confirm-pair")
        offer()
        tap(Tags.WITHOUT_MAIL)
        confirmOnWebsite(link)
    }

    @Test fun cancelPairing() {
        val link = server.mintLink()
        typeLink(link.text)
        offer()
        tap(Tags.WITHOUT_MAIL)
        waitFor(Tags.FINGERPRINT)
        tap(Tags.CANCEL_PAIRING)
        waitFor("start-scan")
        assertFalse(shows("start-settings"))
    }

    @Test fun resumePairingAfterRestart() {
        val link = server.mintLink()
        typeLink(link.text)
        offer()
        tap(Tags.WITHOUT_MAIL)
        waitFor(Tags.FINGERPRINT)
        // A process restart: the view model goes, and a new one starts from the stored list and keys.
        val before = controller
        // Clearing the store first matters: recreate alone keeps the ViewModelStore, so the same
        // AppViewModel and controller would survive.
        compose.runOnUiThread { compose.activity.viewModelStore.clear() }
        compose.activityRule.scenario.recreate()
        // Identity, not equality: the wait ends only once a different controller object runs.
        waitUntil(what = "a new controller") { controller !== before }
        confirmOnWebsite(link)
    }

    /**
     * A second pairing is begun from settings, left through "to-home" while it waits, and reached
     * again through BACK_TO_PAIRING.
     */
    @Test fun reopenPairingFromSettings() {
        pairWithoutMail()
        continueHome()
        waitForText(words(Res.string.home_settings)).performClick()
        tap(Tags.ADD_SERVER)
        val link = server.mintLink()
        typeLink(link.text)
        offer()
        tap(Tags.WITHOUT_MAIL)
        waitFor(Tags.FINGERPRINT)
        tap("to-home")
        waitForText(words(Res.string.home_settings)).performClick()
        tap(Tags.BACK_TO_PAIRING)
        confirmOnWebsite(link)
    }

    @Test fun allowNotificationsAndTakeDetails() {
        // Notifications start off, so the Paired screen offers ALLOW_NOTIFICATIONS.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        pairWithoutMail()
        tap(Tags.ALLOW_NOTIFICATIONS)
        // Lets the permission request post first; otherwise answerPermission finds no
        // lastRequestedPermission and checkNotNull throws.
        idle()
        answerPermission(granted = true)
        waitUntil(what = "notifications on") { !shows(Tags.NOTIFICATIONS_OFF) }
        tap(Tags.OFFER_YES)
        touchPrompt()
        waitForText(words(Res.string.details_on))
        continueHome()
    }

    @Test fun refuseDetails() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        pairWithoutMail()
        tap(Tags.OFFER_NO)
        // Declining removes the offer, and the details-on words must not appear.
        waitUntil(what = "offer gone") { !shows(Tags.OFFER_YES) }
        assertFalse(showsText(words(Res.string.details_on)))
        continueHome()
    }

    /** A camera frame's luminance plane (rows padded, as cameras do) showing [text] as a QR code. */
    private fun frame(text: String, size: Int = 480, stride: Int = 512): ImageProxy {
        // A size-by-size BitMatrix; with the defaults, 480 by 480 modules' pixels.
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        // Byte i is column i % stride and row i / stride; columns at or past size are row padding.
        // With stride 512 and size 480, byte 600 is column 88 of row 1. Dark modules become 0 and
        // the rest -1, which is 0xFF, full brightness.
        val bytes = ByteArray(stride * size) { i -> if (i % stride < size && bits[i % stride, i / stride]) 0 else -1 }
        // The plane answers only buffer, row stride and pixel stride, with one byte per pixel.
        val plane = proxy<ImageProxy.PlaneProxy> { name ->
            when (name) { "getBuffer" -> ByteBuffer.wrap(bytes); "getRowStride" -> stride; "getPixelStride" -> 1; else -> null }
        }
        // The frame answers its planes, its equal width and height, and a crop rectangle covering
        // the whole frame.
        return proxy { name ->
            when (name) {
                "getPlanes" -> arrayOf(plane); "getWidth", "getHeight" -> size; "getCropRect" -> Rect(0, 0, size, size)
                else -> null
            }
        }
    }

    /**
     * The handler answers by method name alone and ignores arguments; reified T supplies the
     * interface the proxy implements.
     */
    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T
}
