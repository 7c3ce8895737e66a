package io.bitbucket.dsmoons.framework.odk

import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInfo

class LifecycleTest {

    class Fixture {
        private lateinit var base: BaseHelper

        @BeforeEach
        fun setUp(testInfo: TestInfo) {
            base = BaseHelper.Builder(testInfo)
                .setEnvironmentPropertiesFile("environment.properties")
                .build()
                .start()
        }

        @AfterEach
        fun tearDown() = base.stop()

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
    }

    @Test
    fun testLifecycleWritesStepsLogAndEnvironment() {
        val results = Fixtures.run(Fixture::class.java)

        val passed = Fixtures.result(results, "passes")
        assertEquals("passed", passed["status"].asText())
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
        assertTrue(message.startsWith("Количество ошибок: 2."), message)
        assertTrue(message.contains("вторая мягкая ошибка"), message)
        assertTrue(Fixtures.attachment(soft, "Лог автотеста").contains("тест продолжается"))
    }
}
