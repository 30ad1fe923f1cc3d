// The start command: the pairing server stand-in, then the app's MainActivity under Robolectric, and a PNG of its screen.
package com.galteno.stubs.host

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galteno.app.android.MainActivity
import com.galteno.app.android.update.Updater
import com.galteno.stubs.server.PairingServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Run with `mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false` (its name keeps it out of the
 * normal suite). It starts [PairingServer] on 127.0.0.1 and prints a pairing link, sets up the host as a phone
 * would have it (the manifest's content providers, the key store, an enrolled biometric; the at-start update
 * check switched off, as its site is not local), launches [MainActivity] as the app builds it, and draws the
 * window it shows into `target/start.png` (or the file named by `-Dstart.png=`).
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [HostBiometricPrompt::class], qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        PairingServer().use { server ->
            println("pairing link: ${server.mintLink()}")
            val app = ApplicationProvider.getApplicationContext<Application>()
            installProviders(app)
            HostKeyStore.install()
            HostBiometricPrompt.ready()
            File(app.noBackupFilesDir, Updater.SETTING_OFF).writeBytes(ByteArray(0))
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    val out = File(System.getProperty("start.png", "target/start.png")).absoluteFile
                    out.parentFile.mkdirs()
                    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("screen: $out (${view.width}x${view.height})")
                }
            }
        }
    }
}

/** The manifest's content providers, created as the system does at process start (Robolectric does not). */
fun installProviders(app: Application) {
    val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
    info.providers.orEmpty().forEach { p ->
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildContentProvider(Class.forName(p.name) as Class<ContentProvider>).create(p)
    }
}
