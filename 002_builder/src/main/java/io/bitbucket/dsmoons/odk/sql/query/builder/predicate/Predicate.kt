package io.bitbucket.dsmoons.odk.sql.query.builder.predicate

import io.bitbucket.dsmoons.odk.sql.query.builder.inner.AbstractPredicate

/**
 * A condition for WHERE or JOIN ... ON, rendered as its text.
 */
class Predicate(condition: String) : AbstractPredicate(condition)
