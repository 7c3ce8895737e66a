/*
 * Runs the nested Fixture through Fixtures.run and checks the report it produces: test status,
 * named steps, the per-test log attachment and the environment.properties file in the results
 * directory. Each outer test runs the whole Fixture and then picks one method's result by name.
 * The cases are a passing test, soft failures that are gathered and thrown together, logging and
 * failing from a second thread, and an Assert call made when the current thread has no objects set
 * up.
 */
package io.bitbucket.dsmoons.framework.odk

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LifecycleTest {

    class Fixture : OdkFixture() {
        /**
         * Points the helper at environment.properties, which the outer test expects to find in
         * Fixtures.resultsDir with odk.environment=test, and turns console logging off.
         */
        override fun configure(builder: BaseHelper.Builder) =
            builder.setEnvironmentPropertiesFile("environment.properties").setLoggerLogToConsole(false)

        @Test
        fun passes() {
            Logger.info("Действие пользователя")
            Assert.isTrue(true, "условие", "ошибка")
        }

        @Test
        fun softFailure() {
            Assert.failAndAccumulate("первая мягкая ошибка")
            Assert.failAndAccumulate("вторая мягкая ошибка")
            Logger.info("тест продолжается")
        }

        @Test
        fun secondThread() {
            // before keeps the Error from the first log call so the main thread can assert on it
            // after join, because an exception thrown inside the thread would not reach the test.
            var before: Throwable? = null
            val thread = Thread {
                before = runCatching { Logger.info("без объектов") }.exceptionOrNull()
                // From here on Logger and Assert work in this thread, and the outer test expects
                // this thread's log line and soft failure to be counted in the same test.
                base.threadUtil.createObjects()
                Logger.info("запись из второго потока")
                Assert.failAndAccumulate("ошибка из второго потока")
            }
            thread.start()
            // join makes the thread's write to before visible and ensures its soft failure is
            // recorded before the test ends.
            thread.join()
            // The message must name createObjects, so a user who forgot the setup call is told
            // which call is missing.
            Assert.isTrue(before is Error && before!!.message!!.contains("createObjects"), "ошибка до createObjects")
            // A clone does not stop the test: only the original helper's stop() tears down.
            base.clone().stop()
            // This line must still reach the test's log, which shows that stopping the clone left
            // the test running.
            Logger.info("после остановки клона")
        }
    }

    @Test
    fun testLifecycleWritesStepsLogAndEnvironment() {
        val results = Fixtures.run(Fixture::class.java)

        val passed = Fixtures.result(results, "passes")
        assertEquals("passed", passed["status"].asText())
        // Assert.isTrue is expected to become a passed step whose name carries the description in
        // parentheses.
        assertEquals("passed", Fixtures.step(passed, "Проверка истинности условия (условие)")["status"].asText())
        val log = Fixtures.attachment(passed, "Лог автотеста")
        assertTrue(log.contains("== Начало теста \"passes\" =="), log)
        assertTrue(log.contains("Действие пользователя"), log)
        assertTrue(log.contains("Количество ошибок: 0"), log)
        assertTrue(log.contains("== Конец теста =="), log)
        assertTrue(File(Fixtures.resultsDir, "environment.properties").readText().contains("odk.environment=test"))

        // Soft failures do not stop the test; stop() throws them all at once.
        val soft = Fixtures.result(results, "softFailure")
        assertEquals("failed", soft["status"].asText())
        val message = soft["statusDetails"]["message"].asText()
        // The count comes first in the message: two failAndAccumulate calls give "Количество
        // ошибок: 2.".
        assertTrue(message.startsWith("Количество ошибок: 2."), message)
        assertTrue(message.contains("вторая мягкая ошибка"), message)
        // The line logged after both soft failures proves the method ran on to its end.
        assertTrue(Fixtures.attachment(soft, "Лог автотеста").contains("тест продолжается"))
    }

    @Test
    fun testSecondThreadSharesLogAndErrors() {
        val result = Fixtures.result(Fixtures.run(Fixture::class.java), "secondThread")
        // The whole message is compared, so the count must be exactly 1: the second thread's
        // failure is added to the test's errors, and nothing else fails.
        assertEquals("Количество ошибок: 1. ошибка из второго потока", result["statusDetails"]["message"].asText())
        val log = Fixtures.attachment(result, "Лог автотеста")
        assertTrue(log.contains("запись из второго потока") && log.contains("после остановки клона"), log)
    }

    @Test
    fun testCheckOutsideTestNamesTheMissingSetup() {
        // No fixture is running here, so this thread has no objects and Assert throws an Error
        // instead of recording a check.
        val error = assertThrows<Error> { Assert.isTrue(true, "ошибка") }
        assertTrue(error.message!!.contains("BaseHelper.ThreadUtil.createObjects"))
    }
}
