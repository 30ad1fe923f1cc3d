/*
 * A no-argument callback that passes each call on to its updater's cancel.
 */
package com.galteno.app.android.update

private class UpdateDialogCancel(private val updater: Updater) : () -> Unit {
    override fun invoke() {
        updater.cancel()
    }
}
