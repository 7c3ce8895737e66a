/*
 * Calls ContentHelper's extension functions directly and compares their output with exact strings.
 * The areas covered are JSON and XML round trips, object and pretty printing, SQL formatting, file
 * reading, Base64, random values and string cleanup. The class extends OdkFixture, so each test
 * runs between a started and a stopped BaseHelper.
 */
package io.bitbucket.dsmoons.framework.odk

import io.bitbucket.dsmoons.framework.odk.ContentHelper.clearNonNumberChars
import io.bitbucket.dsmoons.framework.odk.ContentHelper.deserializeFromJson
import io.bitbucket.dsmoons.framework.odk.ContentHelper.deserializeFromXml
import io.bitbucket.dsmoons.framework.odk.ContentHelper.fileToString
import io.bitbucket.dsmoons.framework.odk.ContentHelper.getRandomElement
import io.bitbucket.dsmoons.framework.odk.ContentHelper.objectToString
import io.bitbucket.dsmoons.framework.odk.ContentHelper.prettyPrintJsonString
import io.bitbucket.dsmoons.framework.odk.ContentHelper.prettyPrintXmlString
import io.bitbucket.dsmoons.framework.odk.ContentHelper.serializeToJsonString
import io.bitbucket.dsmoons.framework.odk.ContentHelper.serializeToXmlString
import io.bitbucket.dsmoons.framework.odk.ContentHelper.snakeCase
import io.bitbucket.dsmoons.framework.odk.ContentHelper.toBase64String
import io.bitbucket.dsmoons.framework.odk.Extensions.prettyPrintSqlString
import java.io.File
import java.time.LocalDate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ContentHelperTest : OdkFixture() {

    /**
     * Every property has a default, so Kotlin also gives Item and Order a no-argument constructor.
     */
    data class Item(var name: String = "", var count: Int = 0)

    data class Order(val id: Int = 0, val date: LocalDate? = null, val items: List<String> = emptyList())

    @Test
    fun testSerialisationRoundTripsAndPrinting() {
        val order = Order(7, LocalDate.of(2026, 1, 2), listOf("a", "b"))
        val json = order.serializeToJsonString()
        /**
         * The LocalDate is written as the ISO text "2026-01-02", and the keys follow the
         * constructor order.
         */
        assertEquals("{\"id\":7,\"date\":\"2026-01-02\",\"items\":[\"a\",\"b\"]}", json)
        assertEquals(order, json.deserializeFromJson(Order::class.java))
        /**
         * With the trailing true, the unknown "extra" field does not stop the result from
         * equalling order.
         */
        assertEquals(order, "{\"id\":7,\"date\":\"2026-01-02\",\"items\":[\"a\",\"b\"],\"extra\":1}"
            .deserializeFromJson(Order::class.java, true))
        val item = Item("чай", 2)
        assertEquals("<Item><name>чай</name><count>2</count></Item>", item.serializeToXmlString())
        assertEquals(item, item.serializeToXmlString().deserializeFromXml(Item::class.java))
        /**
         * objectToString puts the simple class name first and wraps the JSON fields in
         * parentheses. A String shows as its class name and its quoted value.
         */
        assertEquals("Order(\"id\":7,\"date\":\"2026-01-02\",\"items\":[\"a\",\"b\"])", order.objectToString())
        assertEquals("String \"abc\"", "abc".objectToString())
        /**
         * Pretty printing adds a space after the colon of an object, while the array [1,2] stays
         * as it was.
         */
        assertEquals("{\"a\": 1}", "{\"a\":1}".prettyPrintJsonString())
        assertEquals("[1,2]", "[1,2]".prettyPrintJsonString())
        assertTrue("<a><b>1</b></a>".prettyPrintXmlString().contains("<a>\n    <b>1</b>\n</a>"))
        /**
         * The SQL printer uppercases FROM and WHERE, starts each on an indented new line and
         * leaves select as written. Stripping \r lets the check hold with either line separator.
         */
        @Suppress("DEPRECATION")
        assertEquals("select a \n    FROM t \n    WHERE b = 1", "select a from t where b = 1".prettyPrintSqlString().replace("\r", ""))
    }

    @Test
    fun testFilesBase64RandomAndDigits() {
        val file = File("target/content-test.txt").apply { writeText("строка 1\nстрока 2\n") }
        // The trailing newline of the file is kept.
        assertEquals("строка 1\nстрока 2\n", file.fileToString())
        assertEquals("строка 1\nстрока 2\n", ContentHelper.fileToString(file.path))
        assertEquals("строка 1\nстрока 2\n", ContentHelper.base64ToString(file.toBase64String()))
        val random = ContentHelper.randomString(12)
        // Twelve characters, each a lowercase letter or a digit.
        assertTrue(random.matches(Regex("[a-z0-9]{12}")), random)
        assertTrue(listOf(1, 2, 3).getRandomElement() in 1..3)
        // An empty list gives null instead of throwing.
        assertEquals(null, emptyList<Int>().getRandomElement())
        // Every non-digit is dropped, including the plus sign, spaces, brackets and dashes.
        assertEquals("79161234567", "+7 (916) 123-45-67".clearNonNumberChars())
        assertEquals("user_account_id", "userAccountId".snakeCase())
        // A null receiver gives an empty string.
        assertEquals("", null.clearNonNumberChars())
    }
}
