package com.galteno.app.android

/** Ordinary settings of the app. */
interface AppSettings {
    /** Whether Quick Approve is on. */
    var quickApprove: Boolean

    /** The look the user chose. */
    var appearance: Appearance
}
