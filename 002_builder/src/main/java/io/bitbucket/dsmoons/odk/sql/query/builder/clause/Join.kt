/*
 * Builds the JOIN part of a SQL statement by appending text pieces through the inherited add
 * method. Join methods that need a condition append the join keyword and table, then return an
 * OnCondition wrapper. That wrapper's on or using appends the ON or USING text and returns the
 * builder as T. Cross and natural joins need no condition, so they return the builder at once. The
 * Class and KClass overloads turn a type into a table name and then call the String form.
 */
package io.bitbucket.dsmoons.odk.sql.query.builder.clause

import io.bitbucket.dsmoons.odk.sql.query.builder.inner.Methods
import io.bitbucket.dsmoons.odk.sql.query.builder.inner.Methods.snakeCase
import io.bitbucket.dsmoons.odk.sql.query.builder.predicate.Field
import io.bitbucket.dsmoons.odk.sql.query.builder.predicate.Predicate
import kotlin.reflect.KCallable
import kotlin.reflect.KClass

/**
 * T is the concrete builder type that callers get back; the methods reach it by an unchecked cast
 * of this or of add's result.
 */
open class Join<T> : Where<T>() {
    // Completes a join with its ON or USING part and hands back the owning builder
    class OnCondition<T>(private val join: Join<T>) {
        /**
         * Prefixes the raw condition text with ON, so on("a.id = b.a_id") appends "ON a.id =
         * b.a_id".
         */
        fun on(s: String): T = join.add("ON $s") as T

        /**
         * The predicate is turned into text through its string form and then handled like a raw
         * condition.
         */
        fun on(p: Predicate): T = on("$p")

        fun using(f0: String, vararg fn: String): T {
            // Putting f0 first means at least one column is always given; the varargs follow in
            // call order.
            val list = mutableListOf(f0)
            list.addAll(fn)

            // joinToString uses its default ", " separator, so using("id", "org") appends "USING
            // (id, org)".
            return join.add(StringBuilder().apply {
                append("USING (")
                append("${list.joinToString()})")
            }.toString()) as T
        }

        fun using(f0: Field, vararg fn: Field): T {
            // Only each Field's name is used, so any qualifier held elsewhere in the Field is not
            // part of the USING list.
            return using(f0.name, *fn.map { it.name }.toTypedArray())
        }

        fun using(f0: KCallable<*>, vararg fn: KCallable<*>): T {
            // Uses the callable's simple name, so a property reference such as User::id gives the
            // column id.
            return using(f0.name, *fn.map { it.name }.toTypedArray())
        }
    }

    @JvmOverloads
    fun join(t: String, tableAlias: String? = ""): OnCondition<T> {
        // The join keyword and table are added now; the returned OnCondition must be used to add
        // the matching ON or USING part.
        add("${Type.JOIN} $t${Methods.getAlias(tableAlias)}")

        return OnCondition(this)
    }

    @JvmOverloads
    fun <C> join(t: Class<C>, tableAlias: String? = "", snakeCase: Boolean = true): OnCondition<T> = join(
        if (snakeCase) t.simpleName?.snakeCase() ?: t.simpleName
        else t.simpleName, tableAlias
    )

    fun join(t: KClass<*>, tableAlias: String? = "", snakeCase: Boolean = true): OnCondition<T> =
        join(t.java, tableAlias, snakeCase)

    @JvmOverloads
    fun innerJoin(t: String, tableAlias: String? = ""): OnCondition<T> {
        add("${Type.INNER_JOIN} $t${Methods.getAlias(tableAlias)}")

        return OnCondition(this)
    }

    @JvmOverloads
    fun <C> innerJoin(t: Class<C>, tableAlias: String? = "", snakeCase: Boolean = true): OnCondition<T> = innerJoin(
        if (snakeCase) t.simpleName?.snakeCase() ?: t.simpleName
        else t.simpleName, tableAlias
    )

    fun innerJoin(t: KClass<*>, tableAlias: String? = "", snakeCase: Boolean = true): OnCondition<T> =
        innerJoin(t.java, tableAlias, snakeCase)

    @JvmOverloads
    fun leftJoin(t: String, tableAlias: String? = ""): OnCondition<T> {
        // leftJoin writes the LEFT OUTER JOIN keyword.
        add("${Type.LEFT_OUTER_JOIN} $t${Methods.getAlias(tableAlias)}")

        return OnCondition(this)
    }

    @JvmOverloads
    fun <C> leftJoin(t: Class<C>, tableAlias: String? = "", snakeCase: Boolean = true): OnCondition<T> = leftJoin(
        if (snakeCase) t.simpleName?.snakeCase() ?: t.simpleName
        else t.simpleName, tableAlias
    )

    fun leftJoin(t: KClass<*>, tableAlias: String? = "", snakeCase: Boolean = true): OnCondition<T> =
        leftJoin(t.java, tableAlias, snakeCase)

    @JvmOverloads
    fun rightJoin(t: String, tableAlias: String? = ""): OnCondition<T> {
        add("${Type.RIGHT_OUTER_JOIN} $t${Methods.getAlias(tableAlias)}")

        return OnCondition(this)
    }

    @JvmOverloads
    fun <C> rightJoin(t: Class<C>, tableAlias: String? = "", snakeCase: Boolean = true): OnCondition<T> = rightJoin(
        if (snakeCase) t.simpleName?.snakeCase() ?: t.simpleName
        else t.simpleName, tableAlias
    )

    fun rightJoin(t: KClass<*>, tableAlias: String? = "", snakeCase: Boolean = true): OnCondition<T> =
        rightJoin(t.java, tableAlias, snakeCase)

    @JvmOverloads
    fun fullOuterJoin(t: String, tableAlias: String? = ""): OnCondition<T> {
        add("${Type.FULL_OUTER_JOIN} $t${Methods.getAlias(tableAlias)}")

        return OnCondition(this)
    }

    @JvmOverloads
    fun <C> fullOuterJoin(t: Class<C>, tableAlias: String? = "", snakeCase: Boolean = true): OnCondition<T> =
        fullOuterJoin(
            if (snakeCase) t.simpleName?.snakeCase() ?: t.simpleName
            else t.simpleName
            , tableAlias
        )

    fun fullOuterJoin(t: KClass<*>, tableAlias: String? = "", snakeCase: Boolean = true): OnCondition<T> =
        fullOuterJoin(t.java, tableAlias, snakeCase)

    @JvmOverloads
    fun crossJoin(t: String, tableAlias: String? = ""): T {
        // A cross join has no condition, so the builder itself is returned and no OnCondition step
        // follows.
        add("${Type.CROSS_JOIN} $t${Methods.getAlias(tableAlias)}")

        return this as T
    }

    @JvmOverloads
    fun <C> crossJoin(t: Class<C>, tableAlias: String? = "", snakeCase: Boolean = true): T =
        crossJoin(
            if (snakeCase) t.simpleName?.snakeCase() ?: t.simpleName
            else t.simpleName
            , tableAlias
        )

    fun crossJoin(t: KClass<*>, tableAlias: String? = "", snakeCase: Boolean = true): T =
        crossJoin(t.java, tableAlias, snakeCase)

    @JvmOverloads
    fun naturalJoin(t: String, tableAlias: String? = ""): T {
        // A natural join matches on shared column names, so no ON or USING part is added.
        add("${Type.NATURAL_JOIN} $t${Methods.getAlias(tableAlias)}")

        return this as T
    }

    @JvmOverloads
    fun <C> naturalJoin(t: Class<C>, tableAlias: String? = "", snakeCase: Boolean = true): T =
        naturalJoin(
            if (snakeCase) t.simpleName?.snakeCase() ?: t.simpleName
            else t.simpleName, tableAlias
        )

    fun naturalJoin(t: KClass<*>, tableAlias: String? = "", snakeCase: Boolean = true): T =
        naturalJoin(t.java, tableAlias, snakeCase)

    /**
     * Each constant holds the SQL keyword text that the join methods insert.
     */
    private enum class Type(val str: String) {
        INNER_JOIN("INNER JOIN"),
        JOIN("JOIN"),
        LEFT_OUTER_JOIN("LEFT OUTER JOIN"),
        LEFT_JOIN("LEFT JOIN"),
        RIGHT_OUTER_JOIN("RIGHT OUTER JOIN"),
        RIGHT_JOIN("RIGHT JOIN"),
        FULL_OUTER_JOIN("FULL OUTER JOIN"),
        FULL_JOIN("FULL JOIN"),
        CROSS_JOIN("CROSS JOIN"),
        NATURAL_JOIN("NATURAL JOIN");

        // Returning str means string templates such as "${Type.JOIN}" insert the SQL keyword
        // rather than the constant's name.
        override fun toString(): String = str
    }
}
