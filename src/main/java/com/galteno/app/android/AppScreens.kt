package com.galteno.app.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import kotlinx.coroutines.delay

/**
 * Draws the page for the controller's current screen and wires each page's actions to the
 * controller. Also hosts the notification steps, the back handler and the update offer.
 */
@Composable
internal fun AppScreens(c: AppController, platform: Platform, version: String, nowMillis: () -> Long, onClose: () -> Unit) {
    // A clock that ticks once a second, for countdowns and expiry times.
    val now by produceState(nowMillis()) {
        // The loop ends only when this page leaves composition, because Compose then cancels the
        // producer coroutine.
        while (true) {
            // Reading the time before the delay means the clock is fresh as soon as the page
            // starts, not a second later.
            value = nowMillis()
            delay(1_000)
        }
    }
    platform.NotificationSteps(c)
    // Back walks the pages; once there is nowhere left to go, the host is closed.
    PlatformBackHandler(c.handlesBack) { if (!c.back()) onClose() }
    // Home and settings actions are passed only once a server is paired. Otherwise those pages get
    // null for them.
    when (val s = c.screen) {
        is Screen.Start -> StartScreen(s.failure, c::openScan, c::openManual, if (c.isPaired()) c::openSettings else null, s.heldUntil, c::openPairing)
        is Screen.Scan -> platform.Scanner(s.notACode, { c.scanned(it) }, c::openManual, c::backToStart)
        is Screen.Manual -> ManualScreen(s.text, s.notACode, c::manualText, { c.scanned(s.text, true) }, c::backToStart)
        is Screen.ConfirmHost -> ConfirmHostScreen(s, c::editName, c::pair, c::backToStart)
        is Screen.Waiting -> WaitingScreen(s, now, c::cancelPairing, if (c.isPaired()) c::showHome else null, c::askServerAgain)
        is Screen.Word -> WordScreen(s, now, c::editWord, c::checkWord, c::cancelPairing, if (c.isPaired()) c::showHome else null)
        is Screen.NoMailCheck -> NoMailCheckScreen(s, c::pairWithoutMailCheck, c::cancelPairing, if (c.isPaired()) c::showHome else null)
        is Screen.Paired -> PairedScreen(s, c.notificationsOff, c::allowNotifications, c::showHome, c::answerDetailsOffer)
        is Screen.Home -> {
            // Let the controller know while the home page is in view.
            WhileResumed({ c.homeVisible() }, { c.homeHidden() })
            HomeScreen(s, now, c::refresh, c::open, c::openSettings, notificationsOff = c.notificationsOff, c::allowNotifications)
        }
        is Screen.Request -> RequestScreen(s, now, c::approve, c::askDecline, c::decline, c::cancelDecline, c::openAgain, c::showHome, c::typeDigits, c::sendNumber, c::chooseAnswer)
        is Screen.Settings -> SettingsScreen(s, version, c::openServer, c::addServer, c::openDeviceCheck, onBack = { c.back() }, onPairServer = c::openPairing, onToggleQuickApprove = c::setQuickApprove, updateRows = { platform.updates.SettingsRows() }, onOpenAppearance = c::openAppearance, onOpenCheck = c::openCheck, onAllowNotifications = c::allowNotifications)
        is Screen.AppearancePage -> AppearanceScreen(s, c::chooseAppearance, onBack = { c.back() })
        is Screen.Check -> {
            val openFix = platform.fixOpener()
            // Allowing notifications goes through the controller so it can track the result. Every
            // other fix is opened by the platform.
            CheckScreen(s, c::checkAgain, { fix -> if (fix == CheckFix.ALLOW_NOTIFICATIONS) c.allowNotifications() else openFix(fix) }, c::openDeviceCheck, onBack = { c.back() }, formatTime = { platform.formatTime(it) })
        }
        is Screen.ServerPage -> ServerScreen(s, c::askRename, c::editRename, c::saveRename, c::cancelRename, c::askColour, c::chooseColour, c::cancelColour, c::askForget, c::forget, c::cancelForget, c::openSettings, c::setDetails)
        // The device check carries no state, so the single screen object is matched directly.
        Screen.DeviceCheck -> platform.DeviceCheckPage()
    }
    // The update offer shows only while the controller allows it and the app is resumed.
    val resumed = resumedLifecycle()
    // The offer is hidden while the app is in the background, even if the controller still allows
    // it.
    platform.updates.Offer(c.updateOfferMayShow && resumed())
}
