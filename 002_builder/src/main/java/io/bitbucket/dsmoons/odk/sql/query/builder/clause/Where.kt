/*
 * Appends a WHERE clause built from raw text, a Predicate's toString, or a map of column
 * equalities, and returns the builder as T.
 */
package io.bitbucket.dsmoons.odk.sql.query.builder.clause

import io.bitbucket.dsmoons.odk.sql.query.builder.inner.AbstractQuery
import io.bitbucket.dsmoons.odk.sql.query.builder.inner.Methods
import io.bitbucket.dsmoons.odk.sql.query.builder.predicate.Predicate

@Suppress("UNUSED")
open class Where<T> internal constructor() : AbstractQuery() {

	@Suppress("UNCHECKED_CAST")
	fun where(c: String): T = add("WHERE $c") as T

	@Suppress("UNCHECKED_CAST")
	fun where(p: Predicate): T = where(p.toString())

	@Suppress("UNCHECKED_CAST")
	fun where(map: Map<String, Any?>): T =
		where(
			map.entries.joinToString(" AND ") {
				(k, v) -> "$k = ${Methods.quotes(v)}"
			}
		)
}
