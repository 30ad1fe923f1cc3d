package com.galteno.app.android.update

object UpdateSite {

    const val ORIGIN = "https://get.toolbridge.example"
    const val LATEST_PATH = "/app/android/latest.json"
    const val LATEST = ORIGIN + LATEST_PATH

    const val USER_AGENT = "toolbridge-app"

    /** Largest accepted latest.json answer, in bytes. */
    const val MAX_ANSWER = 4096

    /**
     * 150 MiB, which is 157,286,400 bytes.
     */
    const val MAX_APK = 150L * 1024 * 1024

    const val CHECK_MILLIS = 10_000L

    /** Downloads must be "<APK_PREFIX><name>.apk". */
    const val APK_PREFIX = "$ORIGIN/app/android/toolbridge-"
}
