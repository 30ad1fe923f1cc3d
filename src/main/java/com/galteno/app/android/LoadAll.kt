package com.galteno.app.android

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// Loads every paired server in parallel and returns once all loads are done.
internal suspend fun AppController.loadAll(now: List<PairedServer>) = coroutineScope {
    // coroutineScope waits for every launch; one failing load cancels the rest.
    for (s in now) launch { load(s) }
}
