package com.galteno.app.android

/**
 * One answer line.
 */
data class CheckLine(
    val kind: CheckKind,
    val mark: Mark,
    val fix: CheckFix? = null,
    val at: Long? = null,
    val text: String? = null,
)
