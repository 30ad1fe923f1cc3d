package com.galteno.app.android

/**
 * Done with the slow work, on the server it happened on: the same page,
 * overwritten in place — or left as it is when another page is showing
 * ([infoOf] null means the server is gone).
 */
internal suspend fun AppController.applyDetails(on: Boolean, server: PairedServer) {
    val note = if (on) enrolDetails(server) else removeDetails(server)
    // Checked after the slow call, since the page may have changed meanwhile.
    val now = screen as? Screen.ServerPage ?: return
    if (now.info.tag.id != server.id) return
    // Server gone: the page stays as it is.
    val info = infoOf(server.id) ?: return
    screen = Screen.ServerPage(info, detailsBusy = false, detailsNote = note)
}
