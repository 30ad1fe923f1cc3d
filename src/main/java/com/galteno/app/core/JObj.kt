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

/** An object of [entries]; a key given twice is refused, since a JObj cannot hold it twice. */
fun jobj(vararg entries: Pair<String, JValue>): JObj {
    val fields = LinkedHashMap<String, JValue>()
    for ((key, value) in entries) require(fields.put(key, value) == null) { "a key is given once: $key" }
    return JObj(fields)
}
