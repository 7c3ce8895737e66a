/*
 * Holds a query string that subclasses can rewrite, and toString returns it without leading or
 * trailing whitespace.
 */
package io.bitbucket.dsmoons.odk.sql.query.builder.inner

abstract class AbstractPredicate(protected var query: String = "") : IQuery {

    override fun toString(): String = query.trim()
}
