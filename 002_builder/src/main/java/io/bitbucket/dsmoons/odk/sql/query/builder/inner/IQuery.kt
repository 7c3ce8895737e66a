/*
 * A shared type for query parts, whose only declared member is toString.
 */
package io.bitbucket.dsmoons.odk.sql.query.builder.inner

interface IQuery { override fun toString(): String }
