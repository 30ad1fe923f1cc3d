/*
 * Runs approvalKey through calls.call under CheckCall.APPROVAL_PROBE with serverId and deadline,
 * returning the state wrapped in Blocked.
 */
package com.galteno.app.android

internal suspend fun approvalProbe(
    approvalKey: () -> ApprovalKeyState,
    calls: BlockingCalls,
    serverId: String,
    deadline: Long,
): Blocked<ApprovalKeyState> =
    calls.call(serverId, CheckCall.APPROVAL_PROBE, deadline) { approvalKeyValue(approvalKey) }
