/*
 * Presents a string-keyed map as a read-only Map, delegating every lookup to it and adding getters
 * that convert a value by parsing its string form.
 */
package io.bitbucket.dsmoons.framework.odk.db

import io.bitbucket.dsmoons.framework.odk.ContentHelper.objectToString

/**
 * Неизменяемая обёртка над картой значений с типизированными геттерами.
 */
class Entity(map: Map<String, Any?>) : Map<String, Any?> {
    private val map: Map<String, Any?> = map


    override fun isEmpty() = map.isEmpty()

    override fun containsValue(value: Any?) = map.containsValue(value)

    override fun get(key: String): Any? = map[key]

    override fun getOrDefault(key: String, defaultValue: Any?): Any? = get(key) ?: defaultValue

    fun getString(key: String) = get(key).toString()

    /**
     * Only text equal to "true", ignoring case, yields true; a missing key or a null value gives
     * false.
     */
    fun getBoolean(key: String) = get(key).toString().toBoolean()

    /**
     * A missing key or a null value becomes the text "null", so this getter and the other numeric
     * getters throw NumberFormatException.
     */
    fun getInt(key: String) = get(key).toString().toInt()

    fun getLong(key: String) = get(key).toString().toLong()

    fun getFloat(key: String) = get(key).toString().toFloat()

    fun getDouble(key: String) = get(key).toString().toDouble()

    override fun containsKey(key: String) = map.containsKey(key)

    override val entries: Set<Map.Entry<String, Any?>>
        get() = map.entries
    override val keys: Set<String>
        get() = map.keys
    override val size: Int
        get() = map.size
    override val values: Collection<Any?>
        get() = map.values

    override fun toString() = objectToString()
}
