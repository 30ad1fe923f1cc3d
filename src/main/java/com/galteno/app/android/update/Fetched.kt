package com.galteno.app.android.update

/** What fetching an update came to. */
sealed interface Fetched {
    data object Done : Fetched

    /**
     * The download was refused for its size, kept apart from other failures.
     */
    data object TooLarge : Fetched

    /**
     * Any other failure to fetch.
     */
    data object Failed : Fetched
}
