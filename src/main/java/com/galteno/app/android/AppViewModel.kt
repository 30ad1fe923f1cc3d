package com.galteno.app.android

import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galteno.app.core.PhoneApi
import com.galteno.app.core.phoneHttpClient
import io.ktor.client.engine.android.Android
import java.security.SecureRandom

/**
 * The phone's one [AppController], held in a view model so it outlives configuration changes.
 * The HTTP client is closed together with it.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
  /** The build's version name and code. */
  val version: String = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

  /** Read by the vault, which needs an activity to authenticate. */
  val host = BiometricHost()

  /** The build flavor's own push support. */
  val push: PushSupport = PushFlavor.create(app)

  /** The build flavor's own update support. */
  val updates: AppUpdates = UpdatesFlavor.create(app)

  /**
   * One client serves every PhoneApi the controller builds, so it is closed only in onCleared,
   * never per server.
   */
  private val http = phoneHttpClient(
    Android.create {
      // Short timeouts, so an unreachable host fails fast
      connectTimeout = 15_000; socketTimeout = 20_000
    },
  )
  /** The single controller; every screen reads this instance. */
  val controller: AppController = AppController(
    viewModelScope,
    AppFiles.servers(app),
    AndroidKeyVaults(host) { app.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE) },
    { base: String, org: String -> PhoneApi(http, base, org) },
    { System.currentTimeMillis() },
    { bytes -> ByteArray(bytes).also { SecureRandom().nextBytes(it) } },
    version,
    push,
    ResourceWords(app),
    Build.MODEL.orEmpty(),
    { id: String -> AppFiles.pending(app, id) },
    AndroidNotificationAccess(app),
    settings = AppFiles.settings(app),
    notices = AndroidWakeNotifier(app),
    approvalProbe = AndroidApprovalKeyProbe,
    // Without an attached activity the biometric state cannot be read, so it is reported as unknown
    phone = AndroidPhoneState(app, FileWakeLog.of(app)) {
      // Read once into a local, because another thread can change the volatile activity between
      // the null check and the call.
      val activity = host.activity
      (if (activity != null) AndroidKeystore.biometricState(activity) else null) ?: BiometricState.UNKNOWN
    },
    mailCrypto = MailCryptoJca,
  ).also { controller ->
    // A failed delete is ignored
    OldPairing.forget(app.noBackupFilesDir) { alias -> runCatching { AndroidKeystore.delete(alias) } }
    // Started only after old pairing keys are cleared, so the controller never runs while stale
    // aliases remain.
    controller.start()
  }

  override fun onCleared() {
    // Disposed before the HTTP client closes, so no controller work is left running on a closed
    // client.
    controller.dispose()
    http.close()
  }
}
