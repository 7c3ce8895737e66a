/*
 * Checks the Wait builder: a limit by attempt count or by duration, then an optional description,
 * after-check action, stop condition, fail message or fail-on-exception, and finally waitFor with
 * a Callable and an optional predicate. The fixture covers a met condition, timeouts with and
 * without failing, an early stop and a throwing callable. The outer test reads the steps and
 * parameters each wait leaves in the report.
 */
package io.bitbucket.dsmoons.framework.odk

import java.time.Duration
import java.util.concurrent.Callable
import kotlin.time.Duration.Companion.milliseconds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WaitTest {

    class Fixture : OdkFixture() {
        @Test
        fun conditionMet() {
            var calls = 0
            var actions = 0
            // calls goes 1, 2, 3 and the predicate first holds at 3, so value is 3; the
            // after-check action runs only after the two failed checks, so actions is 2.
            val value = Wait.byAttemptsCount(5, 10.milliseconds)
                .description("счётчик", "чтение счётчика")
                .afterCheckAction { actions++ }
                .waitFor(Callable { ++calls }) { it >= 3 }
            Assert.areEqual(3, value, "результат ожидания")
            Assert.areEqual(2, actions, "действия после проверки")
            Wait.sleep(Duration.ofMillis(20))
        }

        @Test
        fun timeoutWithoutFail() {
            // Without needFailWithMessage a timeout only returns false: the test passes and logs
            // the result.
            val met = Wait.byDuration(Duration.ofMillis(300), Duration.ofMillis(50)).waitFor(Callable { false })
            Logger.info("условие выполнено: $met")
        }

        @Test
        fun timeoutWithFail() {
            // needFailWithMessage turns the timeout into one accumulated error carrying this
            // message.
            Wait.byAttemptsCount(2, Duration.ofMillis(10)).needFailWithMessage("кнопка не появилась").waitFor(Callable { false })
        }

        @Test
        fun stopIfEndsEarly() {
            var calls = 0
            // calls is 2 after the second attempt, so stopIf ends the wait there instead of using
            // all 10 attempts.
            Wait.byAttemptsCount(10, Duration.ofMillis(10))
                .stopIf { calls == 2 }
                .waitFor(Callable { calls++; false })
            Assert.areEqual(2, calls, "число вызовов")
        }

        @Test
        fun exceptionFails() {
            // failOnException ends the wait at the first exception: the outer test counts one call
            // step, not three.
            Wait.byAttemptsCount(3, Duration.ofMillis(10)).failOnException()
                .waitFor(Callable<Boolean> { throw IllegalStateException("сбой проверки") })
        }
    }

    @Test
    fun testWaitsReportAttemptsAndOutcome() {
        val results = Fixtures.run(Fixture::class.java)

        val met = Fixtures.result(results, "conditionMet")
        assertEquals("passed", met["status"].asText())
        // The step name shows a duration of 0 s for this wait of 5 attempts 10 ms apart.
        val wait = Fixtures.step(met, "Ожидание выполнения условия в течение 0 с: счётчик")
        assertEquals("выполнено", Fixtures.parameter(wait, "Условие"))
        // Each of the three calls is a sub-step named after the description's second text.
        assertEquals(3, wait["steps"].count { it["name"].asText() == "Вызов переданной функции: чтение счётчика" })
        // The 20 ms Wait.sleep appears as a pause step of 0.02 s.
        assertEquals("passed", Fixtures.step(met, "Пауза в 0.02 с")["status"].asText())

        val timeout = Fixtures.result(results, "timeoutWithoutFail")
        assertEquals("passed", timeout["status"].asText())
        assertEquals("не выполнено", Fixtures.parameter(Fixtures.step(timeout, "Ожидание"), "Условие"))
        assertTrue(Fixtures.attachment(timeout, "Лог автотеста").contains("условие выполнено: false"))

        val failed = Fixtures.result(results, "timeoutWithFail")
        assertEquals("failed", failed["status"].asText())
        assertEquals("Количество ошибок: 1. Ошибка ожидания выполнения условия: кнопка не появилась",
            failed["statusDetails"]["message"].asText())

        assertEquals("passed", Fixtures.result(results, "stopIfEndsEarly")["status"].asText())

        val exception = Fixtures.result(results, "exceptionFails")
        assertEquals("failed", exception["status"].asText())
        assertEquals(1, Fixtures.steps(exception).count { it["name"].asText().startsWith("Вызов переданной функции") })
    }
}
