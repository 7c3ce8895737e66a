/*
 * Builds SQL aggregate calls: each method wraps the argument's anyToString text in the function
 * name and returns a Function that carries the optional alias.
 */
package io.bitbucket.dsmoons.odk.sql.query.builder.expressions

import io.bitbucket.dsmoons.odk.sql.query.builder.inner.Methods.anyToString

object AggregateFunctions {

	@JvmOverloads @JvmStatic
	fun min(f: Any, alias: String = "") = Function("MIN(${f.anyToString()})", alias)

	@JvmOverloads @JvmStatic
	fun max(f: Any?, alias: String = "") = Function("MAX(${f.anyToString()})", alias)

	@JvmOverloads @JvmStatic
	fun count(f: Any?, alias: String = "") = Function("COUNT(${f.anyToString()})", alias)

	@JvmOverloads @JvmStatic
	fun sum(f: Any?, alias: String = "") = Function("SUM(${f.anyToString()})", alias)

	@JvmOverloads @JvmStatic
	fun avg(f: Any?, alias: String = "") = Function("AVG(${f.anyToString()})", alias)

	@JvmOverloads @JvmStatic
	fun groupConcat(f: Any?, s: String = ",", alias: String = "") = Function("GROUP_CONCAT(${f.anyToString()}, '$s')", alias)
}
