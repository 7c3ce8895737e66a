/*
 * Opens the greeting page in headless Chromium and checks the greeting text. setUp builds a
 * BaseHelper for each test with a Callable that creates the ChromeDriver from fixed system paths,
 * then starts it; tearDown stops it after each test.
 */
package io.bitbucket.dsmoons.example

import io.bitbucket.dsmoons.framework.odk.Assert
import io.bitbucket.dsmoons.framework.odk.BaseHelper
import java.io.File
import java.util.concurrent.Callable
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInfo
import org.openqa.selenium.WebDriver
import org.openqa.selenium.chrome.ChromeDriver
import org.openqa.selenium.chrome.ChromeDriverService
import org.openqa.selenium.chrome.ChromeOptions

class GreetingTest {
    private lateinit var base: BaseHelper

    @BeforeEach
    fun setUp(testInfo: TestInfo) {
        base = BaseHelper.Builder(testInfo).setWebDriverCallable(Callable<WebDriver> {
            ChromeDriver(
                ChromeDriverService.Builder().usingDriverExecutable(File("/usr/bin/chromedriver")).build(),
                ChromeOptions().apply {
                    setBinary("/usr/bin/chromium")
                    // The last two flags let Chromium run where sandboxing or a large /dev/shm is
                    // unavailable.
                    addArguments("--headless=new", "--no-sandbox", "--disable-dev-shm-usage")
                }
            )
        }).build().start()
    }

    @AfterEach
    fun tearDown() = base.stop()

    @Test
    fun greetsByName() {
        val page = GreetingPage(base).open().greet("Анна")
        Assert.areEqual("Привет, Анна!", page.greeting.getText(), "Текст приветствия")
    }
}
