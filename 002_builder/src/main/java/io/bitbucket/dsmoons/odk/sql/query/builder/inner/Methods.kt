package io.bitbucket.dsmoons.odk.sql.query.builder.inner

object Methods {

	/**
	 * The text put straight after a table name or an expression: a space and the alias, or
	 * nothing for a null or blank alias.
	 */
	fun getAlias(alias: String?): String = if (alias.isNullOrBlank()) "" else " ${alias.trim()}"

	/**
	 * "UserAccount" becomes "user_account".
	 */
	fun String.snakeCase(): String = replace("([A-Z])".toRegex(), "_$1").removePrefix("_").lowercase()

	/**
	 * An SQL literal: numbers and booleans as they are, null as NULL, anything else in single
	 * quotes with inner quotes doubled.
	 */
	fun quotes(value: Any?): String = when (value) {
		null -> "NULL"
		is Number, is Boolean -> value.toString()
		else -> "'${value.toString().replace("'", "''")}'"
	}

	/**
	 * A column, expression, predicate, field or literal as SQL text. Strings are quoted only when
	 * quotes is true.
	 */
	fun Any?.anyToString(quotes: Boolean = false): String =
		if (quotes && this is String) quotes(this) else this?.toString() ?: "NULL"
}
