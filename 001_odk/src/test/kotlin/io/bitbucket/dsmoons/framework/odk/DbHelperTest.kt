/*
 * Runs DbHelper against a real PostgreSQL database. If ODK_DB_URL is empty, the outer test is
 * skipped; otherwise it launches the nested Fixture and checks the Allure results. The fixture
 * tests build their own tables and SQL functions. They insert, query, update, call functions and
 * procedures, switch schema and close the shared connection. Two of them run invalid SQL: with
 * needFail = false the driver's exception escapes as is, and by default the failure is reported as
 * a failed check.
 */
package io.bitbucket.dsmoons.framework.odk

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.springframework.jdbc.datasource.DriverManagerDataSource

/**
 * The property names match the product columns. The defaults give a no-argument constructor, so
 * forList can map rows onto it.
 */
data class Product(var id: Int = 0, var name: String = "", var price: Double = 0.0)

data class Shelf(var title: String = "")

/** Runs against the PostgreSQL that ODK_DB_URL, ODK_DB_USER and ODK_DB_PASSWORD point at (see .ci/postgres). */
class DbHelperTest {

    companion object {
        /**
         * The system property wins over the environment variable, and an empty string stands for
         * "not set".
         */
        private fun setting(name: String) = System.getProperty(name) ?: System.getenv(name) ?: ""
        val url get() = setting("ODK_DB_URL")
        val user get() = setting("ODK_DB_USER")
        val password get() = setting("ODK_DB_PASSWORD")

        @JvmStatic
        @BeforeAll
        fun database() = assumeTrue(url.isNotEmpty(), "ODK_DB_URL не задан")
    }

    class Fixture : OdkFixture() {
        /**
         * Builds a new DbHelper on each call from the URL, user and password in the companion.
         */
        private fun db() = DbHelper(url, user, password)

        @Test
        fun queries() {
            val db = db()
            // The table is dropped and recreated so that a rerun does not clash with the fixed
            // primary keys 1 to 3.
            db.executeQuery.withoutResponse("DROP TABLE IF EXISTS product")
            db.executeQuery.withoutResponse("CREATE TABLE product (id int PRIMARY KEY, name text, price float8)")
            // Each insert returns its count of affected rows: 1 for one entity, 2 for the list.
            Assert.areEqual(1, db.insert.entity("product", Product(1, "чай", 2.5)), "вставка объекта")
            Assert.areEqual(2, db.insert.entities("product", listOf(Product(2, "кофе", 4.0), Product(3, "сок", 3.0))), "вставка объектов")
            // :price and :id are filled from the map by name. Only row 3 matches, so 1 row is
            // updated and its price goes from 3.0 to 5.5.
            Assert.areEqual(1, db.executeQuery.withoutResponse("UPDATE product SET price = :price WHERE id = :id", mapOf("price" to 5.5, "id" to 3)), "обновление")

            val products = db.executeQuery.forList("SELECT * FROM product ORDER BY id", Product::class.java)
            // ORDER BY id fixes the order of the list. Product 3 already carries the updated price
            // 5.5.
            Assert.areEqual(listOf(Product(1, "чай", 2.5), Product(2, "кофе", 4.0), Product(3, "сок", 5.5)), products, "бины")
            // price > 3.0 keeps 4.0 and 5.5, giving кофе and сок in id order.
            Assert.areEqual(listOf("кофе", "сок"), db.executeQuery.forList("SELECT name FROM product WHERE price > :min ORDER BY id",
                mapOf("min" to 3.0), String::class.java), "значения с именованным параметром")
            // Rows 2 and 3 match id >= 2; the first in id order is row 2.
            Assert.areEqual(Product(2, "кофе", 4.0), db.executeQuery.forListAndGetFirst("SELECT * FROM product WHERE id >= :id ORDER BY id",
                mapOf("id" to 2), Product::class.java), "первая запись")
            // No rows match, so null is returned. javaObjectType passes the boxed Integer class.
            Assert.isNull(db.executeQuery.forListAndGetFirst("SELECT id FROM product WHERE id < 0", Int::class.javaObjectType), "пустой ответ")
            @Suppress("DEPRECATION")
            Assert.areEqual("чай", db.executeQuery.forListOfRowMaps("SELECT name FROM product WHERE id = 1").first()["name"], "словари")
            // This DbHelper gets one URL with the credentials as query parameters. The computed
            // column dear is true for price 5.5.
            val entity = DbHelper(url.let { "$it?user=$user&password=$password" }).executeQuery
                .forListOfEntities("SELECT id, name, price, price > 3 AS dear FROM product WHERE id = :id", mapOf("id" to 3)).first()
            // The same Entity column can be read as Int or Long, and as Double or Float.
            Assert.isTrue(entity.getInt("id") == 3 && entity.getString("name") == "сок" && entity.getDouble("price") == 5.5 &&
                entity.getBoolean("dear") && entity.getLong("id") == 3L && entity.getFloat("price") == 5.5f, "Entity")
            Assert.contains("\"name\":\"сок\"", entity.toString(), "Entity как текст")
        }

        @Test
        fun callsSchemaAndConnections() {
            // DbHelper built from a ready DataSource instead of connection settings.
            val db = DbHelper(DriverManagerDataSource(url, user, password))
            db.executeQuery.withoutResponse("CREATE OR REPLACE FUNCTION add_tax(amount float8) RETURNS float8 AS 'SELECT amount * 1.2' LANGUAGE sql")
            // Recreating audit leaves exactly one note after the procedure call, so
            // forListAndGetFirst reads that note.
            db.executeQuery.withoutResponse("DROP TABLE IF EXISTS audit")
            db.executeQuery.withoutResponse("CREATE TABLE audit (note text)")
            db.executeQuery.withoutResponse("CREATE OR REPLACE FUNCTION remember_note(note text) RETURNS void AS 'INSERT INTO audit VALUES (note)' LANGUAGE sql")
            Assert.areEqual(12.0, db.call.function("add_tax", Double::class.javaObjectType, mapOf("amount" to 10.0)), "функция")
            // The return value is ignored; the procedure's effect is checked through the audit
            // row.
            db.call.procedure("remember_note", Any::class.java, mapOf("note" to "запись"))
            Assert.areEqual("запись", db.executeQuery.forListAndGetFirst("SELECT note FROM audit", String::class.java), "процедура")

            db.executeQuery.withoutResponse("CREATE SCHEMA IF NOT EXISTS shop")
            db.executeQuery.withoutResponse("CREATE TABLE IF NOT EXISTS shop.shelf (title text)")
            // setSchema("shop") makes the unqualified name shelf resolve to shop.shelf. The DELETE
            // first leaves only this run's row.
            val shop = DbHelper(url, user, password).setSchema("shop")
            shop.executeQuery.withoutResponse("DELETE FROM shelf")
            shop.insert.entity("shelf", Shelf("верхняя"))
            Assert.areEqual("верхняя", db.executeQuery.forListAndGetFirst("SELECT title FROM shop.shelf", String::class.java), "схема")

            val connection = db.connections.getConnection()
            // getConnection returns the same open instance on repeated calls until closeConnection
            // closes it.
            Assert.isTrue(connection === db.connections.getConnection() && !connection.isClosed, "одно соединение")
            db.connections.closeConnection()
            Assert.isTrue(connection.isClosed, "соединение закрыто")
        }

        @Test
        fun badSqlWithoutFail() {
            // With needFail = false the query error is thrown straight out, and runCatching keeps
            // it for the checks below.
            val error = runCatching { db().executeQuery.forList("SELECT FROM nowhere", String::class.java, needFail = false) }.exceptionOrNull()
            Assert.isNotNull(error, "исключение драйвера")
            // An AssertionError here would mean the helper had turned the error into a failed
            // check.
            Assert.isTrue(error !is AssertionError, "не ошибка проверки")
        }

        @Test
        fun badSqlFails() {
            // With the default needFail, the error becomes a failed test whose message contains
            // "Ошибка выполнения запроса в БД".
            db().executeQuery.forList("SELECT FROM nowhere", String::class.java)
        }
    }

    @Test
    fun testDbHelper() {
        val results = Fixtures.run(Fixture::class.java)
        // Fixtures.passed shows a test's statusDetails whenever it did not pass.
        listOf("queries", "callsSchemaAndConnections", "badSqlWithoutFail").forEach { Fixtures.passed(results, it) }
        val step = Fixtures.step(Fixtures.result(results, "queries"), "Запрос в БД")
        // The first "Запрос в БД" step of queries comes from db(), so its "База данных" parameter
        // equals the URL without credentials.
        assertEquals(url, Fixtures.parameter(step, "База данных"))

        val failed = Fixtures.result(results, "badSqlFails")
        assertEquals("failed", failed["status"].asText())
        assertTrue(failed["statusDetails"]["message"].asText().contains("Ошибка выполнения запроса в БД"))
    }
}
