/*
 * Runs GreetingTest through ODkTestLauncher, then builds and prints a SELECT with a left join and
 * a where map; the city value is printed as a quoted literal.
 */
package io.bitbucket.dsmoons.example

import io.bitbucket.dsmoons.framework.odk.ODkTestLauncher
import io.bitbucket.dsmoons.odk.sql.query.builder.expressions.AggregateFunctions.count
import io.bitbucket.dsmoons.odk.sql.query.builder.statement.SelectQuery.Companion.select

fun main() {
    ODkTestLauncher.run(arrayOf("class=${GreetingTest::class.java.name}"))

    val query = select("u.name", count("v.id", "visits"))
        .from("users", "u")
        .leftJoin("visits", "v").on("v.user_id = u.id")
        .where(mapOf("u.city" to "Тверь"))
    println(query)
}
