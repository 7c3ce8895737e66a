package io.bitbucket.dsmoons.odk.sql.query.builder.statement

import io.bitbucket.dsmoons.odk.sql.query.builder.clause.From
import io.bitbucket.dsmoons.odk.sql.query.builder.inner.Methods.anyToString

/**
 * A SELECT statement: SELECT and its columns, then the FROM, JOIN and WHERE clauses.
 */
class SelectQuery private constructor(columns: Array<out Any?>) : From<SelectQuery>() {
	init {
		add("SELECT ${columns.joinToString { it.anyToString() }}")
	}

	companion object {
		/**
		 * Each column is a name, a Field, an expression (Function, Case) or any other value,
		 * rendered through anyToString.
		 */
		@JvmStatic
		fun select(vararg columns: Any?) = SelectQuery(columns)
	}
}
