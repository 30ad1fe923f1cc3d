/*
 * A no-argument callback that passes each call on to its updater's closeDialog.
 */
package com.galteno.app.android.update

private class UpdateDialogClose(private val updater: Updater) : () -> Unit {
    override fun invoke() {
        updater.closeDialog()
    }
}
