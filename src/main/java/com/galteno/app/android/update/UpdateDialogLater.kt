/*
 * A no-argument callback that passes each call on to its updater's later.
 */
package com.galteno.app.android.update

private class UpdateDialogLater(private val updater: Updater) : () -> Unit {
    override fun invoke() {
        updater.later()
    }
}
