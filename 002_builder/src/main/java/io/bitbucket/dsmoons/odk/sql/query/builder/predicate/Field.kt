package io.bitbucket.dsmoons.odk.sql.query.builder.predicate

/**
 * A column named in a statement, e.g. in JOIN ... USING.
 */
class Field(val name: String) {
	override fun toString(): String = name
}
