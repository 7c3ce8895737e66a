/*
 * Builds a CASE expression through a chain of small wrapper classes that all share one Case, with
 * each step appending its text to query; the chain allows WHEN and THEN, then another WHEN, ELSE
 * or END.
 */
package io.bitbucket.dsmoons.odk.sql.query.builder.expressions

import io.bitbucket.dsmoons.odk.sql.query.builder.inner.AbstractExpression
import io.bitbucket.dsmoons.odk.sql.query.builder.inner.Methods.anyToString

class Case @JvmOverloads constructor(private var query: String = ""): AbstractExpression() {

	@Deprecated("Устарело. Используйте метод toString()", replaceWith = ReplaceWith("toString()"))
	fun build(): String = toString()

	class CaseWhen(private val case: Case) {
		fun `when`(c: Any?) = CaseThen(case.add("WHEN ${c.anyToString(true)}"))
	}

	class CaseThen constructor(private val case: Case) {
		fun then(c: Any?) = CaseWhenElseEnd(case.add("THEN ${c.anyToString(true)}"))
	}

	class CaseWhenElseEnd(private val case: Case) {
		fun `when`(c: Any?) = CaseWhen(case).`when`(c)
		fun elseExpression(e: Any?) = CaseEnd(case.add("ELSE ${e.anyToString(true)}"))
		@JvmOverloads
		fun end(alias: String = "") = CaseEnd(case).end(alias)
	}

	class CaseEnd(private val case: Case) {
		@JvmOverloads
		fun end(alias: String = "") = case.add("END").also {
			it.expression = "CASE ${it.query}"
			it.alias = alias
		}
	}

	private fun add(value: String): Case  {
		query += value.trim() + ' '
		return this
	}
}
