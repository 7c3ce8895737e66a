/*
 * Produces SQL operator text, such as DISTINCT placed before an expression.
 */
package io.bitbucket.dsmoons.odk.sql.query.builder.expressions

import io.bitbucket.dsmoons.odk.sql.query.builder.inner.Methods.anyToString

object Operators {

	@JvmStatic
	fun distinct(f: Any?) = "DISTINCT ${f.anyToString()}"

}
