package com.galteno.app.android

/**
 * The check screen's state: ready, running, then the result.
 */
sealed interface DeviceCheckState {
    data object Ready : DeviceCheckState
    data object Running : DeviceCheckState
    /**
     * Key failures come inside the result, not as a separate state.
     */
    data class Done(val result: CheckResult) : DeviceCheckState
}
