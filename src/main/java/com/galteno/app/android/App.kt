package com.galteno.app.android

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.compose.CameraXViewfinder
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.galteno.app.core.DeviceId
import java.security.SecureRandom
import java.util.concurrent.Executors
import kotlinx.coroutines.launch

/**
 * The app's entry; one platform instance per update source, handed to the shared screens.
 */
@Composable
fun AppUi(
    c: AppController,
    version: String,
    nowMillis: () -> Long,
    onClose: () -> Unit,
    /** The app-specific update check; by default there is none. */
    updates: AppUpdates = NoUpdates,
) {
    // A new platform is built only when a different updates instance is passed.
    val platform = remember(updates) { AndroidPlatform(updates) }
    AppScreens(c, platform, version, nowMillis, onClose)
}

/**
 * Carries out the notification step the controller asks for — the permission prompt or the
 * system's notification settings — and reports the prompt's answer back to it.
 */
@Composable
internal fun AndroidNotificationSteps(c: AppController) {
    val context = LocalContext.current
    val activity = context.findActivity()
    // Starts true and is re-read just before each prompt on 33 and above, so the answer compares
    // the rationale from before and after the same dialog.
    var rationaleBefore by remember { mutableStateOf(true) }
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            c.notificationsAnswered(granted, rationaleBefore, activity.rationale())
        }
    val step = c.notificationStep
    // Keyed on the step, so the effect reruns only when the step value changes.
    LaunchedEffect(step) {
        when (step) {
            null -> {}
            // Below 33 there is no runtime permission to ask for.
            NotificationStep.ASK ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    rationaleBefore = activity.rationale()
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            NotificationStep.SETTINGS -> try {
                context.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                )
            } catch (e: ActivityNotFoundException) {
                // No settings screen to open; the step is still spent.
            }
        }
        // Whatever the step did, the request is spent.
        if (step != null) {
            c.notificationStepDone()
        }
    }
}

/**
 * Whether the system would show the notification permission rationale; read both before and
 * after the prompt so the controller can tell a dialog answer from a permanent refusal.
 */
@Suppress("DEPRECATION")
private fun Activity?.rationale(): Boolean = this != null &&
    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)

/**
 * The live scan destination: asks for the camera once on entry when it isn't granted yet, and
 * shows the camera preview with QR analysis inside the scan screen.
 */
@Composable
internal fun LiveScan(
    notACode: Boolean,
    onText: (String) -> Unit,
    onManual: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    var access by remember {
        mutableStateOf(
            if (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                CameraAccess.GRANTED
            } else {
                CameraAccess.ASKING
            },
        )
    }
    // The same launcher serves the automatic ask and the screen's retry action, and either answer
    // sets the access state.
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        access = if (ok) CameraAccess.GRANTED else CameraAccess.DENIED
    }
    // Runs once on entry and only prompts when the permission was missing at first composition.
    LaunchedEffect(Unit) { if (access == CameraAccess.ASKING) askCamera.launch(Manifest.permission.CAMERA) }
    ScanScreen(
        access,
        notACode,
        { askCamera.launch(Manifest.permission.CAMERA) },
        onManual,
        onBack,
    ) {
        CameraPreview(onText, onFailed = { access = CameraAccess.FAILED })
    }
}

/**
 * Binds the back camera's preview and QR analysis to the composition's lifecycle owner; a decoded
 * text is delivered on the main thread, a failed bind reports [onFailed].
 */
@Composable
private fun CameraPreview(onText: (String) -> Unit, onFailed: () -> Unit) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Stays null until the preview hands over a surface, and nothing is drawn before then.
    var request by remember { mutableStateOf<SurfaceRequest?>(null) }
    DisposableEffect(owner) {
        val main = context.mainExecutor
        // One background thread for frame analysis.
        val analysisThread = Executors.newSingleThreadExecutor()
        // The preview publishes its surface request, which the viewfinder below draws.
        val preview = Preview.Builder().build().also { p -> p.setSurfaceProvider { request = it } }
        // Frames arriving while the analyzer is busy are dropped, so decoding never falls behind
        // the camera.
        val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
        // The analyzer runs on the background thread, so each decoded text is posted to the main
        // executor before reaching the callback.
        analysis.setAnalyzer(analysisThread, QrAnalyzer { text -> main.execute { onText(text) } })
        val providing = ProcessCameraProvider.getInstance(context)
        providing.addListener(
            {
                try {
                    val provider = providing.get()
                    // Clears anything the process-wide provider still has bound, so only this
                    // preview and analysis stay attached to the owner.
                    provider.unbindAll()
                    provider.bindToLifecycle(
                        owner,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        preview,
                        analysis,
                    )
                } catch (e: Exception) {
                    // Any failure to get the provider or to bind turns the screen into the failed
                    // state.
                    onFailed()
                }
            },
            main,
        )
        onDispose {
            // Unbinding may fail if the provider did; the analyzer is released either way.
            runCatching { if (providing.isDone) providing.get().unbind(preview, analysis) }
            // The analyzer is cleared before the thread stops, so no new frames are handed to a
            // closed executor.
            analysis.clearAnalyzer()
            analysisThread.shutdown()
        }
    }
    request?.let { CameraXViewfinder(surfaceRequest = it, modifier = Modifier.fillMaxSize()) }
}

/** The Settings screen's device check: runs [DeviceCheck] with a fresh random device id. */
@Composable
internal fun DeviceCheckRoute() {
    val context = LocalContext.current
    // Without an activity no key store can be made, so nothing is shown.
    val activity = context.findActivity() ?: return
    val store = remember(activity) { AndroidCheckKeyStore(activity) }
    var state by remember { mutableStateOf<DeviceCheckState>(DeviceCheckState.Ready) }
    val scope = rememberCoroutineScope()
    val onCheck = {
        if (state != DeviceCheckState.Running) {
            state = DeviceCheckState.Running
            scope.launch {
                // Each check uses a new 16-byte random id, never one from an earlier run.
                val device = ByteArray(16).also { SecureRandom().nextBytes(it) }
                state = DeviceCheck(store, DeviceId(device)).run().let(DeviceCheckState::Done)
            }
        }
    }
    DeviceCheckScreen(state, onCheck)
}
