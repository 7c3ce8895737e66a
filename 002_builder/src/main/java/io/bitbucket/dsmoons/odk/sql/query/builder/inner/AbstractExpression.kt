package io.bitbucket.dsmoons.odk.sql.query.builder.inner

/**
 * An expression with an optional alias, rendered as "expression alias" through toString.
 */
abstract class AbstractExpression : IQuery {
	internal var expression: String = ""
	internal var alias: String = ""

	override fun toString(): String = expression.trim() + Methods.getAlias(alias)
}
