package com.galteno.app.android

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.lifecycle.ViewModelProvider
import com.galteno.app.core.NoticeProjection

/**
 * The Quick Access single-server window.
 *
 * The screen is [QuickWindow]; the protocol beside it ([QuickModel]) owns the conversation. The
 * activity only draws it and hands over the outcome once it is taken.
 */
class QuickActivity : ComponentActivity() {

    private lateinit var model: QuickModel

    /** Activity-level window focus. */
    @Volatile
    private var focused = false

    /** Between onResume and onPause. */
    @Volatile
    private var resumed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Block screenshots and the recents thumbnail of this window.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        // With no action in the launching extras there is nothing to run. The window closes before
        // the model is set, which is why later callbacks check that it is initialized.
        val begun = NotificationIntents.actOf(extrasOf(intent))
        if (begun == null) {
            finish()
            return
        }

        // The provider hands a recreated activity the same QuickModel, so the conversation
        // survives and only the activity binding is renewed.
        model = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory.getInstance(application),
        )[QuickModel::class.java]
        model.host.activity = this
        // The model gets callbacks instead of the activity, so it can ask for front state and
        // trigger delivery on whichever instance is live.
        model.attach(this, { inFront() }, { deliver() })
        model.start(begun)

        val appearance = AppFiles.settings(application).appearance

        if (QuickModel.draw) {
            setContent {
                AppTheme(appearance.dark(isSystemInDarkTheme()), false) {
                    QuickWindow(model.label, model.step)
                }
            }
        }
    }

    /**
     * Resumed, focused, alive, and the device not locked.
     */
    private fun inFront(): Boolean = resumed && focused && !isFinishing && !isDestroyed &&
        !QuickFront.locked(getSystemService(KeyguardManager::class.java))

    private fun refreshFront() {
        if (::model.isInitialized) model.front(this, inFront())
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus and resume change independently, and inFront needs both, so each change recomputes
        // front state.
        focused = hasFocus
        refreshFront()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        refreshFront()
        // Rebind the host to this, the live instance.
        if (::model.isInitialized) {
            model.host.activity = this
            // Outcomes that were held back until resume can be taken now.
            deliver()
        }
    }

    override fun onPause() {
        // The flag clears before super.onPause and is set only after super.onResume, so it never
        // claims a resume the activity has left.
        resumed = false
        refreshFront()
        super.onPause()
    }

    override fun onDestroy() {
        if (::model.isInitialized) model.detach(this)
        super.onDestroy()
    }

    private fun deliver() {
        // A closing activity takes nothing, so any outcome stays in the model.
        if (isFinishing || isDestroyed) return
        // Null means nothing is ready or the predicate refused it. The activity stays open.
        val outcome = model.take {
            // Done and Ignored are taken at once; everything else waits until this activity is resumed.
            when (it) {
                is QuickOutcome.Done -> true
                QuickOutcome.Ignored -> true
                else -> resumed
            }
        } ?: return
        when (outcome) {
            is QuickOutcome.Open ->
                startActivity(
                    Intent(this, MainActivity::class.java)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                or Intent.FLAG_ACTIVITY_NEW_TASK,
                        )
                        .putExtra("com.galteno.app.SERVER", outcome.serverId)
                        .putExtra("com.galteno.app.REQUEST", outcome.requestId)
                        .putExtra("com.galteno.app.NOTE", outcome.note.name),
                )
            is QuickOutcome.Gone ->
                // The server can no longer be found: open the home with a notice saying so.
                startActivity(
                    Intent(this, MainActivity::class.java)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                or Intent.FLAG_ACTIVITY_NEW_TASK,
                        )
                        .putExtra("com.galteno.app.OPEN_HOME", true)
                        .putExtra("com.galteno.app.HOME_NOTICE", "SERVER_GONE"),
                )
            // Nothing to show; the window just closes.
            QuickOutcome.Ignored -> {}
            is QuickOutcome.Done -> {
                // A resolved request retires its alert.
                val manager =
                    getSystemService(NotificationManager::class.java)
                // A notification is cancelled only when both its tag and its id match those it was
                // posted with.
                manager?.cancel(
                    NoticeProjection.tag(outcome.serverId, outcome.requestId),
                    Notices.ID,
                )
            }
        }
        // Every taken outcome ends this window.
        finish()
    }
}
