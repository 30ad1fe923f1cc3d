package com.galteno.app.android

/** Where camera permission stands. */
enum class CameraAccess {
    /** The system dialog is up. */
    ASKING,

    /** Refused this time. */
    DENIED,

    /** Allowed. */
    GRANTED,

    /**
     * Kept separate from DENIED, which marks only a refusal this time.
     */
    FAILED,
}
