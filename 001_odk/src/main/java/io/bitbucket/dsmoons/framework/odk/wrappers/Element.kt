/*
 * Wraps one element description (an ElementHelper) together with a Browser and forwards every
 * action and query to that Browser. Actions return the same Element so calls can be chained, and
 * reads return the Browser's value. The wait methods open an Allure step, log the timeout and
 * polling interval, poll through Wait.Waits or Browser.elementExists, then close the step as
 * passed or skipped. A WebElement cached on the shared ElementHelper can be dropped with
 * clearElementState. The nested Select reuses the same Browser and helper for dropdown work and
 * hands control back through and().
 */
package io.bitbucket.dsmoons.framework.odk.wrappers

import io.bitbucket.dsmoons.framework.odk.ContentHelper.durationToString
import io.bitbucket.dsmoons.framework.odk.AllureHelper
import io.bitbucket.dsmoons.framework.odk.Assert
import io.bitbucket.dsmoons.framework.odk.ContentHelper
import io.bitbucket.dsmoons.framework.odk.ElementHelper
import io.bitbucket.dsmoons.framework.odk.Logger
import io.bitbucket.dsmoons.framework.odk.SettingsHelper
import io.bitbucket.dsmoons.framework.odk.Wait

import java.io.File
import java.time.Duration
import java.util.function.Consumer
import java.util.function.Function
import kotlin.time.toJavaDuration

import org.apache.hc.client5.http.auth.UsernamePasswordCredentials
import org.openqa.selenium.Dimension
import org.openqa.selenium.Point
import org.openqa.selenium.Rectangle
import org.openqa.selenium.WebElement

/**
 * Holds no element state of its own: each call passes elementHelper to the Browser, so anything
 * cached lives on that helper.
 */
open class Element internal constructor(
    internal var browser: Browser,
    internal var elementHelper: ElementHelper
) {

    /**
     * The copy reuses the same Browser and ElementHelper references. Clearing the cached
     * WebElement through one instance therefore also clears it for the other.
     */
    constructor(element: Element) : this(element.browser, element.elementHelper)

    /**
     * Each access builds a new Select over this element. Select keeps only references and stores
     * no state of its own.
     */
    val select
        get(): Select = Select(browser, elementHelper, this)

    val isHidden: Boolean
        get() = elementHelper.isHidden

    fun toList(): List<Element> = browser.findList(elementHelper)

    /**
     * Neither exists nor notExists passes a timeout to elementExists. Both report through
     * checkExists, and notExists only negates the Boolean and changes the step text.
     */
    fun exists() = checkExists("Проверка наличия элемента $elementHelper")

    fun notExists() = !checkExists("Проверка отсутствия элемента $elementHelper")

    /**
     * withJS is handed to Browser.click unchanged; the default false is exposed to Java callers
     * through the generated overloads.
     */
    @JvmOverloads
    fun click(withJS: Boolean = false): Element = apply { browser.click(elementHelper, withJS) }

    fun doubleClick(): Element = apply { browser.doubleClick(elementHelper) }

    fun rightClick(): Element = apply { browser.contextClick(elementHelper) }

    fun scrollToCenter(): Element = apply { browser.scrollToCenter(elementHelper) }

    fun scrollToTop(): Element = apply { browser.scrollToTop(elementHelper) }

    fun scrollToBottom(): Element = apply { browser.scrollToBottom(elementHelper) }


    /**
     * The step description embeds the typed text verbatim and appends a suffix only when clear is
     * true.
     */
    @JvmOverloads
    fun sendKeys(message: CharSequence, clear: Boolean = false): Element = apply {
        browser.sendKeys(
            elementHelper,
            message,
            clear,
            "Сообщение \"$message\" в элемент $elementHelper${if (clear) " с очисткой элемента" else ""}"
        )
    }

    fun setValue(message: String): Element = apply { browser.setValue(elementHelper, message) }

    /**
     * Takes the same sendKeys path with clear set to false, but the description given to the
     * Browser leaves out the value itself.
     */
    fun sendPassword(pass: String): Element =
        apply { browser.sendKeys(elementHelper, pass, false, "Сообщение (пароль) в элемент $elementHelper") }

    fun clear(): Element = apply { browser.clearElement(elementHelper) }

    fun submit(): Element = apply { browser.submit(elementHelper) }

    fun count(): Int = browser.count(elementHelper)

    fun isEnabled(): Boolean = browser.isEnabled(elementHelper)

    fun isDisplayed(): Boolean = browser.isDisplayed(elementHelper)

    fun getText(): String = browser.getText(elementHelper)

    fun getDomProperty(name: String): String = browser.getDomProperty(elementHelper, name)

    fun getDomAttribute(name: String): String = browser.getDomAttribute(elementHelper, name)

    @Deprecated(
        "Устарело. Используйте методы getDomAttribute или getDomProperty",
        ReplaceWith("getDomAttribute(name)")
    )
    /**
     * Gives exactly the same result as getDomAttribute, since it forwards to the same Browser
     * method.
     */
    fun getAttribute(name: String): String = browser.getDomAttribute(elementHelper, name)

    fun setAttribute(name: String, value: String): Element =
        apply { browser.setAttribute(elementHelper, name, value) }

    fun removeAttribute(name: String): Element =
        apply { browser.removeAttribute(elementHelper, name) }

    fun getTagName(): String = browser.getTagName(elementHelper)

    fun getCssValue(name: String): String = browser.getCssValue(elementHelper, name)

    fun setCssValue(name: String, value: String): Element =
        apply { browser.setCssValue(elementHelper, name, value) }

    fun getSize(): Dimension = browser.getSize(elementHelper)

    fun getLocation(): Point = browser.getLocation(elementHelper)

    fun getRectangle(): Rectangle = browser.getRect(elementHelper)

    fun getInnerHtml(): String = browser.getInnerHtml(elementHelper)

    /**
     * Nulls the WebElement cached on the helper. With clearParents set, the call recurses through
     * parentElement with true, so the whole parent chain is cleared until a helper has no parent.
     */
    @JvmOverloads
    fun clearElementState(clearParents: Boolean = false): Element = apply {
        Logger.debug("Очистка кэша элемента $this")
        elementHelper.webElement = null
        if (clearParents) elementHelper.parentElement?.clearElementState(true)
    }

    fun dragAndDropTo(element: Element): Element =
        apply { browser.dragAndDrop(elementHelper, element.elementHelper) }

    /**
     * The consumer runs only when elementExists returns true, and this is returned either way.
     * Unlike exists(), no Allure step is opened.
     */
    fun ifExists(consumer: Consumer<Element>): Element = apply {
        if (browser.elementExists(elementHelper)) consumer.accept(this)
    }

    @JvmOverloads
    fun download(userCredentials: UsernamePasswordCredentials? = null): File =
        browser.downloadFileFrom(elementHelper, userCredentials)

    /**
     * Each shorter overload fills in a 100 ms polling interval. A null waitingTime is replaced by
     * SettingsHelper.defaultWaitTime only in the Java Duration overload at the end of the chain.
     */
    @JvmOverloads
    fun waitFor(
        func: Function<Element, Boolean>, needFail: Boolean = false
    ): Element =
        waitFor(func, needFail, null, Duration.ofMillis(100))

    fun waitFor(
        func: Function<Element, Boolean>, needFail: Boolean, waitingTime: Duration
    ): Element =
        waitFor(func, needFail, waitingTime, Duration.ofMillis(100))

    fun waitFor(
        func: Function<Element, Boolean>, needFail: Boolean, waitingTime: kotlin.time.Duration
    ): Element =
        waitFor(func, needFail, waitingTime.toJavaDuration(), Duration.ofMillis(100))

    fun waitFor(
        func: Function<Element, Boolean>,
        needFail: Boolean,
        waitingTime: kotlin.time.Duration?,
        interval: kotlin.time.Duration
    ): Element = waitFor(func, needFail, waitingTime?.toJavaDuration(), interval.toJavaDuration())

    /**
     * The condition is re-evaluated against this element on every poll. The Allure step is closed
     * only after polling ends, so the step covers the whole wait.
     */
    fun waitFor(
        func: Function<Element, Boolean>,
        needFail: Boolean,
        waitingTime: Duration?,
        interval: Duration
    ): Element {
        val timeout = waitingTime ?: SettingsHelper.defaultWaitTime
        val message = "Ожидание выполнения условия для элемента $elementHelper"
        val id = AllureHelper.startStep(message)
        Logger.info(
            "$message${ContentHelper.eol}Время ожидания ${timeout.durationToString()}${ContentHelper.eol}Частота проверки ${
                interval.durationToString()
            }"
        )
        // Only a strict true counts as success. A null from Waits.waitFor is mapped to false, and
        // needFail, the message and the step id go to Wait for its own failure handling.
        val result = Wait.Waits(timeout, interval).waitFor(
            { func.apply(this) },
            { it == true },
            needFail,
            timeout,
            interval,
            "Не выполнено условие для элемента $elementHelper",
            id
        ) ?: false

        // An unmet condition closes the step as skipped rather than failed, so a soft wait does
        // not mark the report red.
        if (result)
            AllureHelper.setParameterToStep("Условие", "выполнено", id).stopStepAsPassed(id)
        else
            AllureHelper.setParameterToStep("Условие", "не выполнено", id).stopStepAsSkipped(id)
        return this
    }


    /**
     * The plain default overload uses SettingsHelper.defaultWaitTime. There is no interval
     * parameter because elementExists receives the timeout directly.
     */
    @JvmOverloads
    fun waitForExists(needFail: Boolean = false): Element =
        waitForExists(needFail, SettingsHelper.defaultWaitTime)

    fun waitForExists(needFail: Boolean, waitingTime: kotlin.time.Duration): Element =
        waitForExists(needFail, waitingTime.toJavaDuration())

    /**
     * Assert.fail is reached before the step is closed, and only when the element is absent and
     * needFail is true; otherwise the result is recorded as found or not found.
     */
    fun waitForExists(needFail: Boolean, waitingTime: Duration): Element {
        val message = "Ожидание наличия элемента $elementHelper"
        val id = AllureHelper.startStep(
            message, "Время ожидания", waitingTime.durationToString()
        )
        Logger.info("$message${ContentHelper.eol}Время ожидания ${waitingTime.durationToString()}")

        val result = browser.elementExists(elementHelper, waitingTime)
        if (!result && needFail) Assert.fail(id, "Не найден элемент $elementHelper")

        if (result)
            AllureHelper.setParameterToStep("Элемент", "найден", id).stopStepAsPassed(id)
        else
            AllureHelper.setParameterToStep("Элемент", "не найден", id).stopStepAsSkipped(id)

        return this
    }

    /**
     * Like waitFor, these overloads default to a 100 ms interval. The Java Duration overload at
     * the end resolves a null timeout to the default wait time.
     */
    @JvmOverloads
    fun waitForExistsAnd(
        func: Function<Element, Boolean>, needFail: Boolean = false
    ): Element =
        waitForExistsAnd(func, needFail, SettingsHelper.defaultWaitTime, Duration.ofMillis(100))

    fun waitForExistsAnd(
        func: Function<Element, Boolean>, needFail: Boolean, waitingTime: Duration
    ): Element =
        waitForExistsAnd(func, needFail, waitingTime, Duration.ofMillis(100))

    fun waitForExistsAnd(
        func: Function<Element, Boolean>, needFail: Boolean, waitingTime: kotlin.time.Duration
    ): Element =
        waitForExistsAnd(func, needFail, waitingTime.toJavaDuration(), Duration.ofMillis(100))

    fun waitForExistsAnd(
        func: Function<Element, Boolean>,
        needFail: Boolean,
        waitingTime: kotlin.time.Duration?,
        interval: kotlin.time.Duration
    ): Element = waitForExistsAnd(func, needFail, waitingTime?.toJavaDuration(), interval.toJavaDuration())

    /**
     * The condition uses &&, so func runs only after exists() returns true. Because exists() goes
     * through checkExists, every poll also writes its own log line and nested Allure step.
     */
    fun waitForExistsAnd(
        func: Function<Element, Boolean>,
        needFail: Boolean,
        waitingTime: Duration?,
        interval: Duration
    ): Element {
        val timeout = waitingTime ?: SettingsHelper.defaultWaitTime
        val message = "Ожидание наличия элемента $elementHelper и выполнения условия"
        val id = AllureHelper.startStep(message)
        Logger.info(
            "$message${ContentHelper.eol}Время ожидания ${timeout.durationToString()}${ContentHelper.eol}Частота проверки ${
                interval.durationToString()
            }"
        )
        val result = Wait.Waits(timeout, interval).waitFor(
            { exists() && func.apply(this) },
            { it == true },
            needFail,
            timeout,
            interval,
            "Не выполнено условие для элемента $elementHelper",
            id
        ) ?: false

        if (result)
            AllureHelper.setParameterToStep("Условие", "выполнено", id).stopStepAsPassed(id)
        else
            AllureHelper.setParameterToStep("Условие", "не выполнено", id).stopStepAsSkipped(id)
        return this
    }

    /**
     * The predicate is wrapped in a lambda so Assert.isTrue decides when to evaluate it. The
     * element is returned for chaining.
     */
    fun assertThat(
        func: Function<Element, Boolean>,
        errorMessage: String
    ): Element =
        apply { Assert.isTrue({ func.apply(this) }, errorMessage) }

    fun assertThat(
        func: Function<Element, Boolean>,
        description: String,
        errorMessage: String
    ): Element =
        apply { Assert.isTrue({ func.apply(this) }, description, errorMessage) }

    /**
     * Same lazy evaluation as assertThat, but routed to Assert.isTrueAndAccumulate.
     */
    fun assertAndAccumulateThat(
        func: Function<Element, Boolean>,
        errorMessage: String
    ): Element =
        apply { Assert.isTrueAndAccumulate({ func.apply(this) }, errorMessage) }

    fun assertAndAccumulateThat(
        func: Function<Element, Boolean>,
        description: String,
        errorMessage: String
    ): Element =
        apply { Assert.isTrueAndAccumulate({ func.apply(this) }, description, errorMessage) }

    /**
     * May return null; the Browser decides when no screenshot file is produced.
     */
    fun takeScreenshot(): File? = browser.saveElementScreenshot(elementHelper)

    /**
     * Returns whatever the helper caches only when elementExists succeeds within the timeout, and
     * null otherwise. The debug log prints the element or the literal "null".
     */
    @JvmOverloads
    fun toWebElement(timeout: Duration = SettingsHelper.webDriverWaitElementTimeout): WebElement? {
        val element = if (browser.elementExists(elementHelper, timeout))
            elementHelper.webElement
        else null
        Logger.debug(buildString {
            append("Получение WebElement из элемента ").append(elementHelper).append(':').append(ContentHelper.eol)
            append(element ?: "null")
        })
        return element
    }

    /**
     * For ["a.txt","b.txt"], params become {"файл 1":"a.txt","файл 2":"b.txt"} and the keys sent
     * are "a.txt \n b.txt". An empty call takes the else branch with no params and an empty
     * string. The field is always cleared first.
     */
    fun uploadFile(vararg files: String): Element = apply {
        val params = HashMap<String, String>()
        val forLog: String
        val message: String
        if (files.size == 1) {
            forLog = "Загрузка файла"
            params["файл"] = files[0]
            message = files[0]
        } else {
            forLog = "Загрузка файлов"
            files.forEachIndexed { i, file -> params["файл ${i + 1}"] = file }
            message = files.joinToString(" \n ")
        }
        browser.sendKeys(elementHelper, message, true, "$forLog в элемент $elementHelper", params)
    }

    /**
     * Mirrors the String variant but uses canonicalPath, which can throw IOException when the path
     * cannot be resolved.
     */
    fun uploadFile(vararg files: File): Element = apply {
        val params = HashMap<String, String>()
        val forLog: String
        val message: String
        if (files.size == 1) {
            forLog = "Загрузка файла"
            params["файл"] = files[0].canonicalPath
            message = files[0].canonicalPath
        } else {
            forLog = "Загрузка файлов"
            files.forEachIndexed { i, file -> params["файл ${i + 1}"] = file.canonicalPath }
            message = files.joinToString(" \n ") { it.canonicalPath }
        }
        browser.sendKeys(elementHelper, message, true, "$forLog в элемент $elementHelper", params)
    }

    /**
     * The step is always closed as passed, because the check reports presence rather than
     * asserting it. When the element is absent, "не " is inserted before "найден" in the updated
     * step name.
     */
    private fun checkExists(message: String): Boolean {
        val id = AllureHelper.startStep(message)
        val exists = browser.elementExists(elementHelper)
        val message2 = "$message: элемент ${if (exists) "" else "не "}найден"
        Logger.info(message2)
        AllureHelper.updateStepName(id, message2).stopStepAsPassed(id)
        return exists
    }

    /**
     * Every log and step message that interpolates the element uses the helper's text.
     */
    override fun toString(): String = elementHelper.toString()

    /**
     * Dropdown operations on the same element. Each property re-queries the Browser on every
     * access, and nothing is cached.
     */
    class Select internal constructor(
        private val browser: Browser,
        private val elementHelper: ElementHelper,
        private val element: Element
    ) {
        // Ends a chain of Select calls and returns the owning Element, so chaining can continue
        // with element methods.
        fun and(): Element = element

        val isSelected: Boolean
            get() = browser.isSelected(elementHelper)

        val isMultiple: Boolean
            get() = browser.isMultiple(elementHelper)

        val options: List<Element>
            get() = browser.getOptions(elementHelper)

        val allSelectedOptions: List<Element>
            get() = browser.getAllSelectedOptions(elementHelper)

        val firstSelectedOption: Element
            get() = browser.getFirstSelectedOption(elementHelper)


        // The select and deselect methods return this Select so several choices can be chained
        // before and().
        fun selectByText(text: String): Select =
            apply { browser.selectByVisibleText(elementHelper, text) }

        fun selectByIndex(index: Int): Select =
            apply { browser.selectByIndex(elementHelper, index) }

        fun selectByValue(value: String): Select =
            apply { browser.selectByValue(elementHelper, value) }

        fun deselectAll(): Select = apply { browser.deselectAll(elementHelper) }

        fun deselectByValue(value: String): Select =
            apply { browser.deselectByValue(elementHelper, value) }

        fun deselectByIndex(index: Int): Select =
            apply { browser.deselectByIndex(elementHelper, index) }

        fun deselectByText(text: String): Select =
            apply { browser.deselectByVisibleText(elementHelper, text) }
    }
}
