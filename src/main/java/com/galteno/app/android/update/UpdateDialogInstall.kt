/*
 * A no-argument callback that passes each call on to its updater's install.
 */
package com.galteno.app.android.update

private class UpdateDialogInstall(private val updater: Updater) : () -> Unit {
    override fun invoke() {
        updater.install()
    }
}
