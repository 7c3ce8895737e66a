/*
 * Checks the SQL text produced by the select builder: joins with ON and USING, aliases, table
 * names derived from Kotlin classes, subqueries, literal quoting, CASE expressions and aggregate
 * functions. Each test chains select, from, join and where calls and compares toString with the
 * expected statement, so changing spacing or keyword spelling in any clause breaks these strings.
 */
package io.bitbucket.dsmoons.odk.sql.query.builder

import io.bitbucket.dsmoons.odk.sql.query.builder.expressions.AggregateFunctions.count
import io.bitbucket.dsmoons.odk.sql.query.builder.expressions.AggregateFunctions.groupConcat
import io.bitbucket.dsmoons.odk.sql.query.builder.expressions.AggregateFunctions.max
import io.bitbucket.dsmoons.odk.sql.query.builder.expressions.Case
import io.bitbucket.dsmoons.odk.sql.query.builder.expressions.Operators.distinct
import io.bitbucket.dsmoons.odk.sql.query.builder.predicate.Field
import io.bitbucket.dsmoons.odk.sql.query.builder.predicate.Predicate
import io.bitbucket.dsmoons.odk.sql.query.builder.statement.SelectQuery.Companion.select
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SelectQueryTest {

    /**
     * Used only as a name source: from and join turn UserAccount into user_account, and property
     * references give the USING columns id and orgId.
     */
    class UserAccount(val id: Int, val orgId: Int)

    @Test
    fun testSelectWithJoinsAndWhere() {
        /**
         * count with an alias renders as "COUNT(o.id) orders", and leftJoin renders LEFT OUTER
         * JOIN.
         */
        val sql = select("u.name", count("o.id", "orders"))
            .from("users", "u")
            .leftJoin("orders", "o").on(Predicate("o.user_id = u.id"))
            .innerJoin("orgs").using("org_id", "region")
            .where("u.active = true")
        assertEquals(
            "SELECT u.name, COUNT(o.id) orders FROM users u LEFT OUTER JOIN orders o ON o.user_id = u.id " +
                "INNER JOIN orgs USING (org_id, region) WHERE u.active = true",
            sql.toString()
        )
    }

    @Test
    fun testAliasesAndClassNames() {
        // A given alias follows the name after a space; an empty or null one adds nothing.
        assertEquals("SELECT * FROM users u JOIN orders ON a = b RIGHT OUTER JOIN items ON c = d",
            select("*").from("users", "u").join("orders", "").on("a = b").rightJoin("items", null).on("c = d").toString())
        // Class names become snake_case table names unless snakeCase is false.
        assertEquals("SELECT id FROM user_account ua FULL OUTER JOIN UserAccount USING (id, orgId)",
            select(Field("id")).from(UserAccount::class, "ua")
                .fullOuterJoin(UserAccount::class, snakeCase = false).using(UserAccount::id, UserAccount::orgId).toString())
        // A Java Class works like a KClass, and a single Field gives a one-column USING list.
        assertEquals("SELECT * FROM t JOIN user_account USING (id)",
            select("*").from("t").join(UserAccount::class.java).using(Field("id")).toString())
    }

    @Test
    fun testCrossNaturalJoinAndSubquery() {
        // Passed to from, the subquery is wrapped in parentheses and followed by its alias.
        val sub = select("id").from("users").where(Predicate("age > 18"))
        assertEquals("SELECT a.id FROM (SELECT id FROM users WHERE age > 18) a CROSS JOIN dates d NATURAL JOIN user_account",
            select("a.id").from(sub, "a").crossJoin("dates", "d").naturalJoin(UserAccount::class).toString())
    }

    @Test
    fun testLiteralsAreQuotedInWhereMapAndCase() {
        // A where map joins equalities with AND, quoting each value through Methods.quotes: the
        // apostrophe in O'Brien is doubled, 30 stays bare and null becomes NULL, giving deleted =
        // NULL rather than IS NULL.
        assertEquals("SELECT * FROM users WHERE name = 'O''Brien' AND age = 30 AND deleted = NULL",
            select("*").from("users").where(mapOf("name" to "O'Brien", "age" to 30, "deleted" to null)).toString())
        // WHEN takes a predicate as it is; THEN and ELSE take strings as quoted literals.
        val case = Case.CaseWhen(Case()).`when`(Predicate("age < 18")).then("minor")
            .`when`(Predicate("age < 65")).then(1).elseExpression(null).end("category")
        assertEquals("SELECT CASE WHEN age < 18 THEN 'minor' WHEN age < 65 THEN 1 ELSE NULL END category FROM users",
            select(case).from("users").toString())
    }

    @Test
    fun testAggregateFunctionsAndDistinct() {
        // groupConcat quotes its separator as a literal, while count("*") keeps the star bare.
        assertEquals("SELECT DISTINCT city, MAX(age) oldest, GROUP_CONCAT(name, ';'), COUNT(*) FROM users",
            select(distinct("city"), max("age", "oldest"), groupConcat("name", ";"), count("*")).from("users").toString())
    }
}
