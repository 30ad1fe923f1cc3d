package com.galteno.app.android

// Suspending so that approvalProbe can hand it to blocking().
internal suspend fun approvalKeyValue(approvalKey: () -> ApprovalKeyState) = approvalKey()
