package io.bitbucket.dsmoons.framework.odk

import io.bitbucket.dsmoons.framework.odk.ContentHelper.tryWithIgnoreException
import io.bitbucket.dsmoons.framework.odk.wrappers.Browser
import java.net.InetAddress
import java.nio.file.Paths
import java.time.Duration
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import org.apache.commons.lang3.time.DurationFormatUtils
import org.apache.commons.lang3.time.StopWatch
import org.junit.jupiter.api.TestInfo
import org.openqa.selenium.WebDriver

/**
 * BaseHelper runs one test: build() configures it, start() runs the start hook, browser opens a
 * WebDriver on first use, and stop() closes all browsers, writes the run time to the log and tears
 * down per-test logging and assertion state.
 */
class BaseHelper : Cloneable {

    /**
     * Started in the constructor and stopped in stop(), so the logged duration covers the whole
     * test, including closing the browsers.
     */
    private val timer = StopWatch()
    var testName = ""
        private set
    /**
     * Stays null until the browser getter first creates it, and is set back to null by
     * quitPrivateBrowser().
     */
    private var privateBrowser: Browser? = null
    private var driverCallable: Callable<WebDriver>? = null
    private var onStartRunnable: Runnable? = null
    private var onStopRunnable: Runnable? = null
    var threadUtil: ThreadUtil
        private set
    private var isClone = false
    private val clones = mutableListOf<BaseHelper>()
    /**
     * For a clone, this points to the helper that is not a clone, even when the clone was made
     * from another clone.
     */
    private var originalBaseHelper: BaseHelper? = null

    private constructor(testInfo: TestInfo) {
        timer.start()
        testName = testInfo.displayName
        // Drops the trailing parentheses JUnit adds to method display names, so "login()" becomes
        // "login".
        if (testName.endsWith("()")) {
            testName = testName.dropLast(2)
        }
        // Uses the test method name when JUnit provides one and a random UUID otherwise, so the
        // log file name is never empty.
        val methodName = testInfo.testMethod.let {
            if (it.isPresent) it else null
        }?.get()?.name
            ?: UUID.randomUUID().toString()
        val logFileWithoutExtension =
            "$methodName-${ContentHelper.timestamp}-${ContentHelper.randomString(4)}"
        // The full path is user.dir, then the attachments folder, then the file name; Assert gets
        // it without an extension, while the Logger gets only the file name with the extension.
        val fullLogFilePathWithoutExtension = Paths.get(
            System.getProperty("user.dir"),
            SettingsHelper.attachmentsFolder,
            logFileWithoutExtension
        ).toString()

        if (!isClone) {
            AllureHelper.create()
            Logger.create("$logFileWithoutExtension.${SettingsHelper.logFileExtension}")
            val enviromnentThreadInfo = StringBuilder()
                .append(ContentHelper.eol)
                .append("Тест запущен пользователем ")
                .append(System.getProperty("user.name"))
                .append(
                    try {
                        " на '" + InetAddress.getLocalHost() + "' (ОС '" + System.getProperty("os.name") +
                            "', версия '" + System.getProperty("os.version") + "')"
                    } catch (ignored: Exception) {
                        ""
                    }
                )
                .toString()

            Logger.info("== Начало теста \"" + testName + "\" ==" + enviromnentThreadInfo)
            // The start line goes to stdout only when console logging is off.
            if (!SettingsHelper.loggerNeedConsoleLogging) println(
                "[INFO] Started test" + if (testInfo.testMethod.isPresent && testInfo.testClass.isPresent
                ) ' ' + testInfo.testClass.get().name + '.' + testInfo.testMethod.get().name else ""
            )
            Assert.create(fullLogFilePathWithoutExtension)
        }
        // Records the id of the thread that created the helper; ThreadUtil uses it later as the
        // source of per-thread objects.
        threadUtil = ThreadUtil(Thread.currentThread().id)
    }

    fun start() = this.apply {
        onStartRunnable?.let { it.tryWithIgnoreException { runnable -> runnable.run() } }
    }

    /**
     * Only a helper that is not a clone does anything here; calling stop() on a clone has no
     * effect.
     */
    fun stop() {
        if (!isClone) {
            onStopRunnable?.let { it.tryWithIgnoreException { runnable -> runnable.run() } }
            AllureHelper.stopAllSteps()
            // Clone browsers are closed before this helper's own browser, and both happen before
            // the timer stops.
            clones.forEach { it.quitPrivateBrowser() }
            quitPrivateBrowser()
            timer.stop()
            val time = try {
                DurationFormatUtils
                    .formatDuration(timer.getTime(TimeUnit.MILLISECONDS), "HH:mm:ss.SSSS")
                    .toString()
            } catch (ignored: Exception) {
                // Fallback format with whole seconds only: 75 seconds gives 00:01:15.
                LocalTime.MIN.plusSeconds(timer.getTime(TimeUnit.SECONDS)).toString()
            }
            Logger.info("== Конец теста ==" + ContentHelper.eol
                + "Время выполнения: " + time + ContentHelper.eol)

            PropertiesHelper.storeEnvironmentProperties()
            val kirdyk = Assert.logErrorCountAndDelete()
            Logger.delete()
            // The value returned by Assert is invoked only after Logger.delete(), so the logger
            // has already been removed even if the invocation throws.
            kirdyk?.invoke()
        }
    }

    fun setOnStartRunnable(runnable: Runnable?) = this.apply { onStartRunnable = runnable }

    fun setOnStopRunnable(runnable: Runnable?) = this.apply { onStopRunnable = runnable }

    fun setDriverCallable(driverCallable: Callable<WebDriver>?) =
        this.apply { this.driverCallable = driverCallable }

    public override fun clone(): BaseHelper {
        val helper = super.clone() as BaseHelper
        helper.testName = testName
        // A clone gets no browser of its own yet; its first browser access builds a new one from
        // the same driverCallable.
        helper.privateBrowser = null
        helper.driverCallable = driverCallable
        // Shares the creator's ThreadUtil, so the clone still copies objects from the original
        // thread id.
        helper.threadUtil = threadUtil
        helper.isClone = true
        // Clones are registered with the original helper so that stop() can close their browsers
        helper.originalBaseHelper = if (isClone) originalBaseHelper else this
        // Registering on the root helper lets its stop() close this clone's browser.
        helper.originalBaseHelper?.clones?.add(helper)
        return helper
    }

    internal val browser: Browser
        get() {
            if (privateBrowser == null) {
                try {
                    // Fails with a NullPointerException if no driver callable was set through the
                    // Builder.
                    privateBrowser = Browser(driverCallable!!)
                    Assert.setBrowser(privateBrowser!!)
                } catch (exception: Exception) {
                    // Any failure while creating the WebDriver is passed to Assert with the
                    // message text given here.
                    Assert.handleException(exception, "Ошибка создания объекта WebDriver")
                }
            }
            return privateBrowser!!
        }


    private fun quitPrivateBrowser() {
        privateBrowser?.quit()
        // Clearing the field means that a later browser access creates a new WebDriver.
        privateBrowser = null
    }

    /**
     * The logger, timeout and properties setters change global SettingsHelper or PropertiesHelper
     * state as soon as they are called, not when build() runs.
     */
    class Builder(private val testInfo: TestInfo) {
        private var webDriverCallable: Callable<WebDriver>? = null
        private var builderOnStartRunnable: Runnable? = null
        private var builderOnStopRunnable: Runnable? = null

        @Suppress("unused")
        fun setLoggerConversionPattern(conversionPattern: String) = this.apply {
            SettingsHelper.loggerConversionPattern = conversionPattern
        }

        fun setLoggerLogToConsole(logToConsole: Boolean) = this.apply {
            SettingsHelper.loggerNeedConsoleLogging = logToConsole
        }

        @Suppress("unused")
        fun setLoggerLogToFiles(logToFiles: Boolean) = this.apply {
            SettingsHelper.loggerNeedFileLogging = logToFiles
        }

        @Suppress("unused")
        fun setLoggerRootLogging(needRootLogging: Boolean) = this.apply {
            SettingsHelper.loggerNeedRootLogging = needRootLogging
        }

        fun setWebDriverCallable(callable: Callable<WebDriver>) =
            this.apply { webDriverCallable = callable }

        @Deprecated("Устарело", replaceWith = ReplaceWith("setWebDriverWaitElementTimeout"))
        fun setWebDriverWaitElementTimeout(timeoutInSeconds: Int) = this.apply {
            // Zero or negative values are ignored, so the current timeout stays in place.
            if (timeoutInSeconds > 0) {
                SettingsHelper.webDriverWaitElementTimeout = Duration.ofSeconds(timeoutInSeconds.toLong())
            }
        }

        @Suppress("unused")
        fun setWebDriverWaitElementTimeout(duration: Duration) = this.apply {
            SettingsHelper.webDriverWaitElementTimeout = duration
        }

        @Suppress("unused")
        fun setWebDriverWaitElementTimeout(duration: kotlin.time.Duration) = this.apply {
            // Splits the Kotlin duration into seconds and nanoseconds; for example, 1.5 seconds
            // becomes Duration.ofSeconds(1, 500000000).
            SettingsHelper.webDriverWaitElementTimeout = duration
                .toComponents { seconds, nanoseconds ->
                    Duration.ofSeconds(seconds, nanoseconds.toLong())
                }
        }

        @Suppress("unused")
        @JvmOverloads
        fun setWebDriverLogsAddToReport(addWebDriverLogsToReport: Boolean = true) = this.apply {
            SettingsHelper.addWebDriverLogsToReport = addWebDriverLogsToReport
        }

        fun setPropertiesFile(vararg file: String): Builder = this.apply {
            PropertiesHelper.setPropertiesFile(*file)
        }

        fun setEnvironmentPropertiesFile(file: String): Builder = this.apply {
            PropertiesHelper.setEnvPropertiesFile(file)
        }

        /**
         * The constructor starts logging and the timer; the hooks and the driver callable are
         * attached afterwards.
         */
        fun build(): BaseHelper {
            val helper = BaseHelper(testInfo)
            helper.setDriverCallable(webDriverCallable)
            helper.setOnStartRunnable(builderOnStartRunnable)
            helper.setOnStopRunnable(builderOnStopRunnable)
            return helper
        }
    }

    class ThreadUtil(private val id: Long) {
        /**
         * Does nothing on the creating thread; on any other thread it copies the Allure, Assert
         * and Logger objects from the thread with the recorded id.
         */
        fun createObjects() {
            val threadId = Thread.currentThread().id
            if (id != threadId) {
                if (ContentHelper.isDebugMode) println("${LocalDateTime.now().truncatedTo(ChronoUnit.MILLIS)} Копирование объектов из потока с id $id в поток с id $threadId" + ContentHelper.eol)
                AllureHelper.clone(id)
                Assert.clone(id)
                Logger.clone(id)
            }
        }
    }
}
