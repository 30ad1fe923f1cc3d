/*
 * Holds five distinct compile-time string constants, each beginning with "update-".
 */
package com.galteno.app.android.update

object UpdateTags {
    const val CHECK = "update-check"
    const val DIALOG = "update-dialog"
    const val CANCEL = "update-cancel"
    const val AT_START = "update-at-start"
    const val INSTALL = "update-install"
}
