/*
 * Pairs each key-storage security level with a readable description and a good flag; only
 * StrongBox, TEE and secure hardware count as good.
 */
package com.galteno.app.android

enum class SecurityLevel(val words: String, val good: Boolean) {
    STRONGBOX("StrongBox (a separate security chip)", good = true),
    TEE("the phone's trusted environment (TEE)", good = true),
    SECURE_HARDWARE("secure hardware (Android before 12 does not say which)", good = true),
    SOFTWARE("software only - NOT secure hardware", good = false),
    UNKNOWN("unknown", good = false),
}
