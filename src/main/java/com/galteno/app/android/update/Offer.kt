/*
 * Carries one latest-version offer that LatestAnswer.parse has already validated field by field.
 */
package com.galteno.app.android.update

data class Offer(
    val versionCode: Long,
    val versionName: String,
    val url: String,
    val sha256: String,
)
