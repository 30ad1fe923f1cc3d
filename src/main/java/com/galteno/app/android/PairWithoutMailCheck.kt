package com.galteno.app.android

// Continues the pairing without the mail check.
internal suspend fun AppController.pairWithoutMailCheck(adding: AppController.Adding) {
    val st = adding.flow.withoutMailCheck()
    // The flow is driven further only when showState returns true.
    if (showState(adding, st)) drive(adding)
}
