// Stand-in for the Paper server's persistent data: values keyed by NamespacedKey and typed.
package org.bukkit.persistence

import org.bukkit.NamespacedKey

class PersistentDataType<T : Any> private constructor() {
    companion object {
        val BYTE = PersistentDataType<Byte>()
        val STRING = PersistentDataType<String>()
    }
}

class PersistentDataContainer {
    private val values = mutableMapOf<NamespacedKey, Pair<PersistentDataType<*>, Any>>()

    fun <T : Any> set(key: NamespacedKey, type: PersistentDataType<T>, value: T) {
        values[key] = type to value
    }

    /**
     * A value stored under another type gives null here; Paper throws instead.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(key: NamespacedKey, type: PersistentDataType<T>): T? = values[key]?.takeIf { it.first === type }?.second as T?

    fun has(key: NamespacedKey, type: PersistentDataType<*>) = values[key]?.first === type
}
