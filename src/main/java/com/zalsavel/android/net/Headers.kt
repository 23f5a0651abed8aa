package com.zalsavel.android.net

import java.util.Locale

/**
 * Represents a set of HTTP header values.
 */
@RequestDsl
class Headers : HashMap<String, MutableList<String>>() {

    /**
     * Adds a header to the set of headers for configuring HTTP requests and responses.
     *
     * @param block The DSL for adding a header.
     */
    inline fun header(block: Header.Builder.() -> Unit) {
        val header = with(Header.Builder()) { block(); build() }
        // contains goes through containsKey, which ignores case, so "Accept" and "accept" share
        // one list under the first-seen spelling.
        if (contains(header.name))
            get(header.name)?.add(header.value)
        else
            put(header.name, mutableListOf(header.value))
    }

/**
 * Updates this map with key/value pairs from the specified map [from].
 *
 * If the key is `null` key/value pair will ignored.
 * Otherwise, if some of the keys are already present in this map, the values for these keys will be overwritten.
 *
 * @param from The map from which the key/value pairs are inserted into this map.
 */
    override fun putAll(from: Map<out String, MutableList<String>>) =
            from.filterKeys { it != null }.let { super.putAll(it) }

    // Like get, remove matches the name in any case.
    private fun storedName(key: String) = keys.firstOrNull { it.equals(key, ignoreCase = true) } ?: key

    override fun remove(key: String): MutableList<String>? = super.remove(storedName(key))

    override fun remove(key: String, value: MutableList<String>): Boolean = super.remove(storedName(key), value)

    override fun containsKey(key: String): Boolean {
        val map = HashMap<String, MutableList<String>>(size)
        // Builds a lowercased copy on each call, so lookup cost grows with size. If two keys
        // differ only by case, which one wins depends on HashMap order.
        for ((name, value) in this) map[name.toLowerCase(Locale.ENGLISH)] = value
        return map.containsKey(key.toLowerCase(Locale.ENGLISH))
    }

    override fun containsValue(value: MutableList<String>): Boolean = super.containsValue(value)
    override fun get(key: String): MutableList<String>? {
        val map = HashMap<String, MutableList<String>>(size)
        for ((name, value) in this) map[name.toLowerCase(Locale.ENGLISH)] = value
        return map[key.toLowerCase(Locale.ENGLISH)]
    }

    /**
     * Unlike get, this matches the key's case exactly.
     */
    override fun getOrDefault(key: String, defaultValue: MutableList<String>): MutableList<String> =
            super.getOrDefault(key, defaultValue)

    override fun put(key: String, value: MutableList<String>): MutableList<String>? = super.put(key, value)

    override fun putIfAbsent(key: String, value: MutableList<String>): MutableList<String>? =
            super.putIfAbsent(key, value)
}
