/*
 * Tests the Assert checks by running the nested Fixture class through Fixtures.run and reading the
 * Allure result JSON that each fixture test wrote. The checks covered are the hard checks, the
 * soft checks that accumulate errors, fail, handled exceptions and skip. Fixture extends
 * OdkFixture, so each of its tests runs between a started BaseHelper and its stop(). The outer
 * tests then check status, step counts, the statusDetails message, the log attachment and step
 * parameters. Both outer tests launch Fixture on their own, and each sees only the result files
 * created during its own launch.
 */
package io.bitbucket.dsmoons.framework.odk

import java.math.BigDecimal
import java.util.concurrent.Callable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AssertTest {

    data class Point(val x: Int, val y: Int)
    data class Basket(val owner: String, val items: List<String>)

    /**
     * Several tests in this class fail, break or skip on purpose. The outer tests below read their
     * results; they do not treat these outcomes as faults.
     */
    class Fixture : OdkFixture() {
        @Test
        fun hardChecksPass() {
            Assert.isTrue(true, "e")
            Assert.isTrue(Callable { true }, "вызов", "e")
            Assert.isGreater(2, 1, "e")
            Assert.isGreaterOrEqual(1, 1, "e")
            Assert.areEqual("a", "a", "e")
            Assert.areEqualByCompare(BigDecimal("1.0"), BigDecimal("1.00"), "e")
            Assert.areEqualObjects(Point(1, 2), Point(1, 2), "e")
            Assert.areNotEqual(1, 2, "e")
            Assert.areNotEqualByCompare(1, 2, "e")
            Assert.areNotEqualObjects(Point(1, 2), Point(2, 1), "e")
            Assert.areEqualObjects(Basket("Анна", listOf("чай", "сахар")), Basket("Анна", listOf("чай", "сахар")), "e")
            Assert.areNotEqualObjects(Basket("Анна", listOf("чай", "сахар")), Basket("Анна", listOf("кофе", "сахар")), "e")
            Assert.contains("b", "abc", "e")
            Assert.notContains("x", "abc", "e")
            Assert.contains(1, listOf(1, 2), "e")
            Assert.notContains(3, listOf(1, 2), "e")
            Assert.contains(1, arrayOf(1, 2), "e")
            Assert.notContains(3, arrayOf(1, 2), "e")
            Assert.isNull(null, "e")
            Assert.isNotNull(1, "e")
            Assert.isNotNullAndNotEmpty(listOf(1), "e")
            Assert.isNotNullAndNotEmpty(mapOf(1 to 1), "e")
            Assert.isNotNullAndNotEmpty(arrayOf(1), "e")
            // A single space counts as not empty, so the string check tests length, not blank
            // content.
            Assert.isNotNullAndNotEmpty(" ", "e")
        }

        @Test
        fun softChecksFail() {
            Assert.isTrueAndAccumulate(false, "isTrue")
            // A Callable that throws is counted as one failed check instead of ending the test.
            Assert.isTrueAndAccumulate(Callable { throw IllegalStateException("сбой условия") }, "isTrueCallable")
            // The first argument must exceed the second. Equal values (1, 1) fail isGreater, and 1
            // against 2 fails isGreaterOrEqual.
            Assert.isGreaterAndAccumulate(1, 1, "isGreater")
            Assert.isGreaterOrEqualAndAccumulate(1, 2, "isGreaterOrEqual")
            Assert.areEqualAndAccumulate("a", "b", "areEqual")
            // Comparing with null records a failure rather than throwing out of the test.
            Assert.areEqualByCompareAndAccumulate(BigDecimal("1"), null, "areEqualByCompare")
            Assert.areEqualObjectsAndAccumulate(Point(1, 2), Point(2, 1), "areEqualObjects")
            Assert.areNotEqualAndAccumulate(1, 1, "areNotEqual")
            Assert.areNotEqualByCompareAndAccumulate(BigDecimal("1.0"), BigDecimal("1.00"), "areNotEqualByCompare")
            Assert.areNotEqualObjectsAndAccumulate(Point(1, 2), Point(1, 2), "areNotEqualObjects")
            Assert.containsAndAccumulate("x", "abc", "containsString")
            Assert.notContainsAndAccumulate("b", "abc", "notContainsString")
            Assert.containsAndAccumulate(3, listOf(1, 2), "containsCollection")
            Assert.notContainsAndAccumulate(1, listOf(1, 2), "notContainsCollection")
            Assert.containsAndAccumulate(3, arrayOf(1, 2), "containsArray")
            Assert.notContainsAndAccumulate(1, arrayOf(1, 2), "notContainsArray")
            Assert.isNullAndAccumulate(1, "isNull")
            Assert.isNotNullAndAccumulate(null, "isNotNull")
            Assert.isNotNullAndNotEmptyAndAccumulate(emptyList<Int>(), "emptyCollection")
            // The cast selects the Map overload for the null argument.
            Assert.isNotNullAndNotEmptyAndAccumulate(null as Map<Int, Int>?, "nullMap")
            Assert.isNotNullAndNotEmptyAndAccumulate(emptyArray<Int>(), "emptyArray")
            Assert.isNotNullAndNotEmptyAndAccumulate("", "emptyString")
            Logger.info("после мягких проверок")
        }

        @Test
        fun hardFailureAfterSoft() {
            Assert.failAndAccumulate("мягкая")
            Assert.areEqual(1, 2, "значения", "жёсткая")
            Logger.info("недостижимо")
        }

        @Test
        fun handledException() {
            Assert.failAndAccumulate("мягкая")
            Assert.handleExceptionAndAccumulate(IllegalStateException("сбой"), "поломка")
        }

        @Test
        fun failWithException() {
            Assert.fail(IllegalArgumentException("плохо"), "сообщение")
        }

        @Test
        fun skipped() {
            Assert.failAndAccumulate("до пропуска")
            Assert.skip("нет данных")
        }
    }

    @Test
    fun testCheckFamiliesReportStepsAndCountErrors() {
        // Returns only the result files that appeared during this launch, one per fixture test.
        val results = Fixtures.run(Fixture::class.java)

        val passed = Fixtures.result(results, "hardChecksPass")
        assertEquals("passed", passed["status"].asText())
        assertEquals(24, passed["steps"].size())
        assertTrue(passed["steps"].all { it["status"].asText() == "passed" })
        // Fixtures.step searches the steps depth first and takes the first whose name contains the
        // text.
        val equal = Fixtures.step(passed, "Проверка равенства объектов")
        assertEquals("Point(\"x\":1,\"y\":2)", Fixtures.parameter(equal, "Ожидаемый объект"))

        val soft = Fixtures.result(results, "softChecksFail")
        assertEquals("failed", soft["status"].asText())
        assertEquals(22, soft["steps"].count { it["status"].asText() == "failed" })
        // Uses startsWith because the listed error texts follow the count.
        assertTrue(soft["statusDetails"]["message"].asText().startsWith("Количество ошибок: 22."))
        assertTrue(Fixtures.attachment(soft, "Лог автотеста").contains("после мягких проверок"))
    }

    @Test
    fun testHardFailureHandledExceptionFailAndSkip() {
        // A second, independent launch of the same Fixture. Its fresh result files do not mix with
        // the first test's.
        val results = Fixtures.run(Fixture::class.java)

        // The hard failure throws at once with every error so far, and stop() does not throw again.
        val hard = Fixtures.result(results, "hardFailureAfterSoft")
        assertEquals("failed", hard["status"].asText())
        assertEquals("Количество ошибок: 2.${System.lineSeparator()}мягкая, ${System.lineSeparator()}жёсткая",
            hard["statusDetails"]["message"].asText())
        assertTrue(!Fixtures.attachment(hard, "Лог автотеста").contains("недостижимо"))

        // A handled exception makes the final error an Error: the test is broken, its step too.
        val broken = Fixtures.result(results, "handledException")
        assertEquals("broken", broken["status"].asText())
        assertEquals("broken", Fixtures.step(broken, "поломка")["status"].asText())

        val failed = Fixtures.result(results, "failWithException")
        assertEquals("failed", failed["status"].asText())
        assertEquals("Количество ошибок: 1. сообщение", failed["statusDetails"]["message"].asText())
        assertTrue(Fixtures.parameter(Fixtures.step(failed, "сообщение"), "Исключение").contains("плохо"))

        val skipped = Fixtures.result(results, "skipped")
        assertEquals("skipped", skipped["status"].asText())
        assertEquals("skipped", Fixtures.step(skipped, "Тест прерван")["status"].asText())
    }
}
