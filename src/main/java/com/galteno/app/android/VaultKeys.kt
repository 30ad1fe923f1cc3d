package com.galteno.app.android

import com.galteno.app.core.PhoneKeys

/**
 * What the vault holds on the phone, as a value instead of an exception.
 */
sealed interface VaultKeys {
    /** Not every alias is in the vault. */
    data object Absent : VaultKeys

    /** The lookup or the read threw. */
    data object Failed : VaultKeys

    /** The keys, read from the vault. */
    class Found(override val keys: PhoneKeys) : VaultKeys

    /** The keys when found, null otherwise. */
    val keys: PhoneKeys? get() = null

    companion object {
        /** Looks at the vault once: [Found] when every alias is present, [Absent] otherwise, and
         * [Failed] when the lookup or the read throws.
         */
        fun lookUp(aliases: List<String>, contains: (String) -> Boolean, read: () -> PhoneKeys): VaultKeys {
            return try {
                // all() stops at the first missing alias, so read() runs only when every alias is
                // present. An empty alias list counts as all present and reads.
                if (aliases.all(contains)) Found(read()) else Absent
            } catch (e: Exception) {
                // Catches only Exception, from either contains or read, and the exception itself
                // is not kept.
                Failed
            }
        }
    }
}
