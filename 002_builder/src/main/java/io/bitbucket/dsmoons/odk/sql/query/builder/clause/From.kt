/*
 * Appends a FROM clause naming a table, a class or a subquery, plus any alias text from
 * Methods.getAlias, and returns the builder cast to T so chaining keeps the caller's type.
 */
package io.bitbucket.dsmoons.odk.sql.query.builder.clause

import io.bitbucket.dsmoons.odk.sql.query.builder.inner.Methods
import io.bitbucket.dsmoons.odk.sql.query.builder.inner.Methods.snakeCase
import io.bitbucket.dsmoons.odk.sql.query.builder.statement.SelectQuery
import kotlin.reflect.KClass

open class From<T> internal constructor() : Join<T>() {

	@JvmOverloads
	fun from(t: String, tableAlias: String? = ""): T = add("FROM $t${Methods.getAlias(tableAlias)}") as T

	@JvmOverloads
	fun <C> from(t: Class<C>, tableAlias: String? = "", snakeCase: Boolean = true) = from(
		if (snakeCase) t.simpleName?.snakeCase() ?: t.simpleName
		else t.simpleName
	, tableAlias)

	fun from(t: KClass<*>, tableAlias: String? = "", snakeCase: Boolean = true) = from(t.java, tableAlias, snakeCase)

	@JvmOverloads
	fun from(subQuery: SelectQuery, tableAlias: String? = ""): T = add("FROM ($subQuery)${Methods.getAlias(tableAlias)}") as T

}
