package com.galteno.app.core

/** The 16 bytes the phone names itself by in one pairing; on the wire, 32 lower-case hex. */
class DeviceId(bytes: ByteArray) {
    init {
        require(bytes.size == 16) { "a device id is 16 bytes" }
    }

    private val raw: ByteArray = bytes.copyOf()

    /** A copy of the 16 bytes. */
    val bytes: ByteArray get() = raw.copyOf()

    val hex: String get() = Hex.encode(raw)

    override fun equals(other: Any?) = other is DeviceId && other.raw.contentEquals(raw)

    override fun hashCode() = raw.contentHashCode()

    override fun toString() = "DeviceId($hex)"

    companion object {
        /** Exactly 32 lower-case hex characters; anything else is an [EncodingError]. */
        fun parse(hex: String): DeviceId = DeviceId(Hex.decode(hex, 16))

        fun random(random: Randomness): DeviceId = DeviceId(random.bytes(16))
    }
}
