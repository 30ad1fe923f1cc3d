package com.galteno.app.core

/** An object. A map cannot hold two of a key, so a duplicate cannot be carried here. */
data class JObj(
    val fields: Map<String, JValue>,
) : JValue {
    /**
     * Null only when the key is absent. A field set to null gives JNull.
     */
    operator fun get(key: String): JValue? = fields[key]
}
