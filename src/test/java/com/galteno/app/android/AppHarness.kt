package com.galteno.app.android

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galteno.app.android.update.Updater
import com.galteno.stubs.host.HostBiometricPrompt
import com.galteno.stubs.host.HostKeyStore
import com.galteno.stubs.host.installProviders
import com.galteno.stubs.server.LocalTls
import com.galteno.stubs.server.PairingServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.util.ReflectionHelpers

/**
 * The real app under Robolectric: [MainActivity] as the app builds it (AppViewModel, its controller, the ktor
 * Android client), on a fresh device (empty "AndroidKeyStore", a strong biometric enrolled, no app files, the
 * at-start update check off so nothing but loopback is asked) against one [PairingServer] per test class.
 * Job tests extend it and drive the screens through [compose].
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [HostBiometricPrompt::class])
// Robolectric's Conscrypt, put first, breaks the JDK's TLS (binary curves); the JDK's own providers serve instead.
@ConscryptMode(ConscryptMode.Mode.OFF)
abstract class AppHarness {
    companion object {
        /** The server stand-in of this test class, trusted by this JVM's TLS clients. */
        lateinit var server: PairingServer

        @JvmStatic @BeforeClass fun startServer() {
            LocalTls.shared.trust()
            server = PairingServer()
        }

        @JvmStatic @AfterClass fun stopServer() = server.close()
    }

    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** A fresh device, set up before the activity starts. */
    private val device = object : ExternalResource() {
        override fun before() {
            LocalTls.shared.trust()
            installProviders(app)
            HostKeyStore.install()
            HostBiometricPrompt.ready()
            // The view-model factory keeps the first test's Application for the whole JVM; this test's is the device.
            ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
            app.noBackupFilesDir.listFiles()?.forEach { it.deleteRecursively() }
            File(app.noBackupFilesDir, Updater.SETTING_OFF).writeBytes(ByteArray(0))
            beforeStart()
        }
    }

    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(device).around(compose)

    /** Runs before MainActivity starts, after the device is fresh: grant permissions, seed files. */
    open fun beforeStart() {}

    /** The controller the running activity's AppViewModel holds. */
    val controller: AppController
        get() = ViewModelProvider(compose.activity)[AppViewModel::class.java].controller

    /** Lets the main looper run for [millis] of its clock (delayed posts, e.g. the controller's polls). */
    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        compose.waitForIdle()
    }

    /** Waits until [done], moving the main looper's clock 100 ms a step while real threads (ktor) run. */
    fun waitUntil(timeoutMillis: Long = 20_000, what: String = "condition", done: () -> Boolean) {
        val end = System.nanoTime() + timeoutMillis * 1_000_000
        while (true) {
            compose.waitForIdle()
            if (done()) return
            if (System.nanoTime() > end) throw AssertionError("timed out waiting for $what; screen: ${controller.screen}")
            Thread.sleep(20)
            idle(100)
        }
    }

    /** Whether a node with [tag] is shown. */
    fun shows(tag: String): Boolean = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    /** Whether a node showing [text] (or containing it, with [substring]) is shown. */
    fun showsText(text: String, substring: Boolean = false): Boolean =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    /** Waits for the node tagged [tag]. */
    fun waitFor(tag: String, timeoutMillis: Long = 20_000): SemanticsNodeInteraction {
        waitUntil(timeoutMillis, "tag $tag") { shows(tag) }
        return compose.onNodeWithTag(tag)
    }

    /** Waits for a node showing [text]. */
    fun waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 20_000): SemanticsNodeInteraction {
        waitUntil(timeoutMillis, "text \"$text\"") { showsText(text, substring) }
        return compose.onNodeWithText(text, substring)
    }

    /** Waits for the node tagged [tag], scrolls to it and clicks it. */
    fun tap(tag: String) {
        waitFor(tag).also { n -> runCatching { n.performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** Replaces the text of the field tagged [tag]. */
    fun type(tag: String, text: String) {
        waitFor(tag).performTextReplacement(text)
        compose.waitForIdle()
    }

    /** A string of the app's own resources. */
    fun words(res: StringResource, vararg args: Any): String = runBlocking { getString(res, *args) }

    /** Waits for the biometric prompt and touches it. */
    fun touchPrompt() {
        waitUntil(what = "biometric prompt") { HostBiometricPrompt.showing != null }
        HostBiometricPrompt.touch()
        compose.waitForIdle()
    }

    /** Start → type the link → confirm the host: ends on ConfirmHost. */
    fun typeLink(link: String) {
        tap("start-manual")
        type("manual-field", link)
        tap("manual-use")
        waitFor("confirm-pair")
    }

    /** Pair on ConfirmHost: the keys are made and the offer signed after a touch. */
    fun offer() {
        tap("confirm-pair")
        touchPrompt()
    }

    /** The website confirms [link]'s pairing once the phone waits with its fingerprint; ends on Paired. */
    fun confirmOnWebsite(link: PairingServer.Link) {
        waitFor(Tags.FINGERPRINT)
        server.confirm(link.pairingId)
        waitFor("paired-continue")
    }

    /** Pairs a new link without the mail check through the real screens; ends on Paired. */
    fun pairWithoutMail(): PairingServer.Link {
        val link = server.mintLink()
        typeLink(link.text)
        offer()
        tap(Tags.WITHOUT_MAIL)
        confirmOnWebsite(link)
        return link
    }

    /** From Paired, on to Home. */
    fun continueHome() {
        tap("paired-continue")
        waitForText(words(Res.string.home_title))
    }

    /** Grants [permissions] to the app, as the person would in the system's dialog (notifications then go on). */
    fun grant(vararg permissions: String) {
        shadowOf(app).grantPermissions(*permissions)
        if (Manifest.permission.POST_NOTIFICATIONS in permissions) {
            shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
        }
    }

    /** Answers the system permission dialog the app opened last, granting or refusing it. */
    fun answerPermission(granted: Boolean) {
        val asked = checkNotNull(shadowOf(compose.activity).lastRequestedPermission) { "no permission was asked" }
        if (granted) grant(*asked.requestedPermissions)
        val results = IntArray(asked.requestedPermissions.size) {
            if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        compose.runOnUiThread { compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results) }
        compose.waitForIdle()
    }
}
