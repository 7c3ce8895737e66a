/*
 * Builds report steps by hand with AllureHelper and checks them in the report: a step with a
 * parameter and an attachment, a step that returns a value, a file attachment named after the
 * file, which log levels reach the test log, and a step whose exception fails both the step and
 * the test.
 */
package io.bitbucket.dsmoons.framework.odk

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ReportTest {

    class Fixture : OdkFixture() {
        @Test
        fun handMadeSteps() {
            AllureHelper.runStep("Подготовка данных") {
                // The Int 42 is expected in the report as the string "42".
                AllureHelper.setParameterToStep("Клиент", 42)
                AllureHelper.addAttachment("Запрос", "{\"id\": 42}")
                Logger.warn("предупреждение")
            }
            // runStep returns the block's value, so answer is 42 and the log shows it.
            val answer = AllureHelper.runStep("Вычисление") { 6 * 7 }
            Logger.info("ответ: $answer")
            // The outer test expects debug lines to stay out of the log while warn and info lines
            // go in.
            Logger.debug("отладка")
            val file = File("target/report-test.txt").apply { writeText("содержимое файла") }
            AllureHelper.addAttachment(file)
        }

        @Test
        fun stepThrows() {
            // The exception leaves the step and fails the test; the outer test expects its message
            // in the test's status details.
            AllureHelper.runStep("Шаг с ошибкой", Runnable { throw IllegalStateException("сбой шага") })
        }
    }

    @Test
    fun testRunStepParametersAttachmentsAndLog() {
        val results = Fixtures.run(Fixture::class.java)

        val result = Fixtures.result(results, "handMadeSteps")
        assertEquals("passed", result["status"].asText())
        val step = Fixtures.step(result, "Подготовка данных")
        assertEquals("passed", step["status"].asText())
        assertEquals("42", Fixtures.parameter(step, "Клиент"))
        assertEquals("{\"id\": 42}", Fixtures.attachment(step, "Запрос"))
        assertEquals("содержимое файла", Fixtures.attachment(result, "report-test.txt"))
        val log = Fixtures.attachment(result, "Лог автотеста")
        // The level is padded, so WARN is followed by two spaces.
        assertTrue(log.contains("WARN  предупреждение") && log.contains("ответ: 42"), log)
        assertTrue(!log.contains("отладка"), log)

        val failed = Fixtures.result(results, "stepThrows")
        assertEquals("failed", failed["status"].asText())
        assertEquals("failed", Fixtures.step(failed, "Шаг с ошибкой")["status"].asText())
        assertTrue(failed["statusDetails"]["message"].asText().contains("сбой шага"))
    }
}
