package com.galteno.app.android.update

/**
 * The result of a manual update check.
 */
sealed interface Checked {
    /** No newer version is offered. */
    data object UpToDate : Checked
    /**
     * A newer version is offered, described by offer.
     */
    data class Available(val offer: Offer) : Checked
    /**
     * The check itself failed, which says nothing about whether an update exists.
     */
    data object Failed : Checked
}
