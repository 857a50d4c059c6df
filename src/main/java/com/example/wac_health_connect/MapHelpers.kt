package com.example.wac_health_connect

/**
 * Readers for the argument maps that arrive over the "wac_health_connect" channel. Integers come
 * as Int or Long, decimals as Double (a whole decimal may come as an integer). A required value
 * that is missing, and any value of another type, throws IllegalArgumentException, which the
 * callers answer as INVALID_ARGUMENTS.
 */
private fun wrongType(key: String, value: Any): Nothing =
  throw IllegalArgumentException("\"$key\" has the wrong type: ${value::class.java.simpleName}")

private fun <T> Map<String, Any?>.required(key: String, read: Map<String, Any?>.(String) -> T?): T =
  read(key) ?: throw IllegalArgumentException("\"$key\" is missing")

fun Map<String, Any?>.getLongOrNull(key: String): Long? = when (val value = this[key]) {
  null -> null
  is Int -> value.toLong()
  is Long -> value
  else -> wrongType(key, value)
}

fun Map<String, Any?>.getIntOrNull(key: String): Int? = when (val value = this[key]) {
  null -> null
  is Int -> value
  else -> wrongType(key, value)
}

fun Map<String, Any?>.getDoubleOrNull(key: String): Double? = when (val value = this[key]) {
  null -> null
  is Double, is Int, is Long -> (value as Number).toDouble()
  else -> wrongType(key, value)
}

fun Map<String, Any?>.getStringOrNull(key: String): String? = when (val value = this[key]) {
  null -> null
  is String -> value
  else -> wrongType(key, value)
}

@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.getMapOrNull(key: String): Map<String, Any?>? = when (val value = this[key]) {
  null -> null
  is Map<*, *> -> value as Map<String, Any?>
  else -> wrongType(key, value)
}

@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.getMapListOrNull(key: String): List<Map<String, Any?>>? = when (val value = this[key]) {
  null -> null
  is List<*> -> value.map { it as? Map<String, Any?> ?: wrongType(key, it ?: "null") }
  else -> wrongType(key, value)
}

fun Map<String, Any?>.getLong(key: String): Long = required(key) { getLongOrNull(it) }

fun Map<String, Any?>.getInt(key: String): Int = required(key) { getIntOrNull(it) }

fun Map<String, Any?>.getDouble(key: String): Double = required(key) { getDoubleOrNull(it) }

fun Map<String, Any?>.getMap(key: String): Map<String, Any?> = required(key) { getMapOrNull(it) }

fun Map<String, Any?>.getMapList(key: String): List<Map<String, Any?>> = required(key) { getMapListOrNull(it) }
