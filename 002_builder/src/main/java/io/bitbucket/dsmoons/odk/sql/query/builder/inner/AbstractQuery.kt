package io.bitbucket.dsmoons.odk.sql.query.builder.inner

/**
 * Holds the statement text. Each clause is appended through add, and the text is read through
 * toString.
 */
abstract class AbstractQuery(private var query: String = "") : IQuery {

	/**
	 * Each fragment is trimmed and followed by one space, the same way Case joins its parts.
	 */
	internal fun add(value: String): AbstractQuery {
		query += value.trim() + ' '
		return this
	}

	override fun toString(): String = query.trim()
}
