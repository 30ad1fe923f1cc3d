package com.galteno.app.android

/**
 * A finished check.
 */
data class CheckResult(
    val androidVersion: String,
    val strongBoxPresent: Boolean,
    val biometric: BiometricState,
    val device: KeyOutcome,
    val approval: KeyOutcome,
    val fingerprint: String?,
) {
    /**
     * True when both keys were made and their signatures verified, both
     * have a good security level, and the approval key requires user
     * authentication on every use, is not known to accept weaker than
     * strong biometrics, and is invalidated by biometric enrollment.
     */
    val ready: Boolean
        get() {
            // A key that was not made leaves the result not ready, whatever the other key holds.
            val d = device as? KeyOutcome.Made ?: return false
            val a = approval as? KeyOutcome.Made ?: return false
            // A null strongBiometricOnly passes; only an explicit false fails. The
            // user-authentication rules bind the approval key alone, while the device key needs
            // only a verified signature and a good level.
            return d.signatureVerified &&
                a.signatureVerified &&
                d.report.securityLevel.good &&
                a.report.securityLevel.good &&
                a.report.userAuthenticationRequired &&
                a.report.everyUse &&
                a.report.strongBiometricOnly != false &&
                a.report.invalidatedByBiometricEnrollment
        }
}
