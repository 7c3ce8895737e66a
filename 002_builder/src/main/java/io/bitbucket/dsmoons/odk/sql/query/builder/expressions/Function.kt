/*
 * Wraps ready SQL expression text and an optional alias into an AbstractExpression when it is
 * constructed.
 */
package io.bitbucket.dsmoons.odk.sql.query.builder.expressions

import io.bitbucket.dsmoons.odk.sql.query.builder.inner.AbstractExpression

class Function @JvmOverloads constructor(expression: String, alias: String = ""): AbstractExpression() {
	init {
		this.expression = expression
		this.alias = alias
	}
}
