/*
 * Creates per-id key vaults that share one biometric host and one StrongBox check, and removes
 * stored keys whose ids are no longer kept.
 */
package com.galteno.app.android

class AndroidKeyVaults(
    private val host: BiometricHost,
    private val strongBox: () -> Boolean
) : KeyVaults {
    override fun of(id: String): KeyVault = AndroidKeyVault(host, strongBox, id)

    /** 删掉 id 不在 keep 中的 "a2m.p." 密钥；出错则整体跳过。 */
    override fun sweep(keep: Set<String>) {
        try {
            AndroidKeystore.aliases()
                .filter { it.startsWith("a2m.p.") }
                .forEach {
                    // E.g. "a2m.p.s1.approval" becomes "s1.approval", then id "s1".
                    val id = it.removePrefix("a2m.p.").substringBefore('.')
                    if (id !in keep) AndroidKeystore.delete(it)
                }
        } catch (e: Exception) {
        }
    }
}
