/*
 * Turns ElementHelper descriptors into browser actions and queries on top of DriverHelper. Most
 * operations open an Allure step, get a WebElement, act on it, attach the results as step
 * parameters and close the step as passed. Element operations go through withWebElement, which
 * first uses the WebElement cached on the helper and runs a fresh locator lookup only when there
 * is no cached element or using it throws. Lists, select options and the active element are
 * returned as Element wrappers around cloned helpers, each pinned to an XPath computed in the page
 * by getElementXPath so it can be found again later. Clicks, double clicks, context clicks and
 * form submits compare the URL before and after the action and log a separate step when it
 * changed.
 */
package io.bitbucket.dsmoons.framework.odk.wrappers

import io.bitbucket.dsmoons.framework.odk.AllureHelper
import io.bitbucket.dsmoons.framework.odk.Assert
import io.bitbucket.dsmoons.framework.odk.ContentHelper
import io.bitbucket.dsmoons.framework.odk.ContentHelper.JavaScripts
import io.bitbucket.dsmoons.framework.odk.DriverHelper
import io.bitbucket.dsmoons.framework.odk.ElementHelper
import io.bitbucket.dsmoons.framework.odk.Logger
import io.bitbucket.dsmoons.framework.odk.Wait

import java.io.File
import java.time.Duration
import java.util.concurrent.Callable
import java.util.function.Consumer

import kotlin.time.Duration.Companion.milliseconds

import org.apache.hc.client5.http.auth.AuthScope
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials
import org.apache.hc.client5.http.cookie.BasicCookieStore
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder
import org.apache.hc.client5.http.impl.cookie.BasicClientCookie
import org.openqa.selenium.By
import org.openqa.selenium.Dimension
import org.openqa.selenium.ElementClickInterceptedException
import org.openqa.selenium.Point
import org.openqa.selenium.Rectangle
import org.openqa.selenium.WebDriver
import org.openqa.selenium.WebElement
import org.openqa.selenium.interactions.Actions
import org.openqa.selenium.support.ui.Select

/**
 * Обёртка над [DriverHelper]. Обеспечивает взаимодействие с драйвером Selenium.
 *
 * @param callable источник драйвера браузера
 */
class Browser(callable: Callable<WebDriver>) :
    DriverHelper(callable) {

    /**
     * Возвращает активный элемент.
     * @return [Element]
     */
    internal val activeElement: Element
        get() {
            // Wraps the element that has focus in an Element whose helper holds an XPath computed
            // in the page. The second ElementHelper argument is true only when that XPath is
            // exactly //body.
            try {
                val activeWebElement: WebElement = switchToActiveElement()
                val xpath: String = getElementXPath(activeWebElement)
                val eh = ElementHelper("Активный элемент", xpath == "//body")
                    .byXpath(xpath)
                // Caching the found WebElement lets later actions on this Element use it directly.
                // withWebElement falls back to the XPath only if using the cached element throws.
                eh.webElement = activeWebElement
                return Element(this, eh)
            } catch (e: Exception) {
                // The getter must return an Element and this branch has no return, so
                // Assert.fail(e) cannot return normally here. Any lookup or XPath error therefore
                // ends the getter.
                Assert.fail(e)
            }
        }

    /**
     * Возвращает список элементов на странице.
     * @param elementHelper [ElementHelper]
     * @return список элементов
     */
    internal fun findList(elementHelper: ElementHelper): List<Element> {
        // Listing before the browser has started throws an Error directly, without opening a step
        // and without going through Assert.fail.
        if (!isStarted) {
            throw Error("Использование метода toList до старта браузера запрещено. См. описание метода")
        }

        val name = "Получение списка элементов $elementHelper"
        // The step is opened before the search so that the element count can be attached to the
        // same step once the list is built.
        val stepId = ContentHelper.createStepAndLogIt(name)
        val elements: MutableList<Element> = ArrayList<Element>()
        try {
            val list = findElements(elementHelper)
            // With exactly one match the caller's own helper is reused and gets the WebElement
            // cached on it, so the single Element shares state with the caller. Zero matches go to
            // the else branch, where forEach does nothing and an empty list is returned.
            if (list.size == 1) {
                elementHelper.webElement = list.first()
                elements.add(
                    Element(this, elementHelper)
                )
            } else {
                var i: Int = 1
                // For these three locator types each item's XPath is computed in the page from its
                // WebElement. Every other type gets an indexed XPath built from locatorToXpath.
                val xpathLocatorTypeList: List<ElementHelper.LocatorType> = listOf<ElementHelper.LocatorType>(
                    ElementHelper.LocatorType.CssSelector,
                    ElementHelper.LocatorType.Custom, ElementHelper.LocatorType.Relative
                )

                list.forEach { webElement: WebElement ->
                    val newEh = elementHelper.clone()
                    // Example for a non-listed type whose XPath form is //li with three matches: i
                    // runs 1, 2, 3 and the clones get the locators (//li)[1], (//li)[2],
                    // (//li)[3]. The index is 1-based to match XPath positions.
                    val xpath: String =
                        if (xpathLocatorTypeList.contains(elementHelper.locatorType)) {
                            val l: String = getElementXPath(webElement)
                            // Only the clone loses its parent and gets generation 1: the computed
                            // XPath is resolved from the document, not from a parent. The caller's
                            // helper keeps searching in its parent.
                            newEh.parentElement = null
                            newEh.generationNumber = 1
                            l
                        } else "(" + elementHelper.locatorToXpath(stepId) + ")[" + i + "]"

                    // Every clone becomes an XPath helper with its matched WebElement cached.
                    // Actions on it use the cached element first and use the XPath only as a
                    // fallback.
                    newEh.webElement = webElement
                    newEh.locator = xpath
                    newEh.by = By.xpath(xpath)
                    newEh.locatorType = ElementHelper.LocatorType.XPath
                    // The suffix uses the same 1-based i as the indexed XPath, so the description
                    // "[2]" and the locator "(…)[2]" point to the same item.
                    newEh.description = elementHelper.description + " [" + i + "]"
                    elements.add(
                        Element(this, newEh)
                    )
                    // i is advanced only after the element is added, so it counts from 1 in step
                    // with the list position plus one.
                    i++
                }
            }
        } catch (e: Exception) {
            // This Assert.fail overload is also used in withWebElement where a value of type T is
            // required, so it does not return normally. A search error therefore never yields a
            // partial list.
            Assert.fail(stepId, e, "Ошибка поиска элементов $elementHelper")
        }

        val count: Int = elements.size
        Logger.info("Получено элементов: $count")
        // The count is recorded on the step opened above, and then that step is closed as passed.
        AllureHelper.setParameterToStep("Количество", count, stepId).stopStepAsPassed(id = stepId)
        return elements
    }

    /**
     * Проверяет, найден ли элемент за [timeout] и отображается ли он (для скрытых элементов
     * достаточно того, что он найден).
     * @param elementHelper [ElementHelper]
     * @param timeout время ожидания
     * @return true - элемент существует
     */
    internal fun elementExists(
        elementHelper: ElementHelper, timeout: Duration = Duration.ZERO
    ): Boolean {
        // Never fails the test: any exception from the lookup is logged at debug level and turns
        // into false. The timeout is passed straight to findElement.
        return try {
            val webElement = findElement(elementHelper, timeout)
            // A null lookup result gives false. A helper flagged hidden counts as existing once it
            // is found. Any other helper must also report isDisplayed.
            webElement != null && (elementHelper.isHidden || webElement.isDisplayed)
        } catch (e: Exception) {
            Logger.debug(e)
            false
        }
    }

    /**
     * Осуществляет клик по элементу.
     * @param elementHelper [ElementHelper]
     * @param useJavaScriptForClick использовать JavaScript при клике
     */
    internal fun click(elementHelper: ElementHelper, useJavaScriptForClick: Boolean) {
        val javaScript = if (useJavaScriptForClick) " с помощью JavaScript" else ""
        val message = "Клик по элементу $elementHelper$javaScript"
        val stepId = ContentHelper.createStepAndLogIt(message)
        // The URL is read before the click and again after it. A difference is logged as its own
        // short step.
        val currentUrl = url(false)
        withWebElement(elementHelper, stepId, "Клик по сохранённому элементу") {
            // Helpers flagged hidden are always clicked through the mouseEventClick script, even
            // when the caller passed false for JavaScript.
            if (useJavaScriptForClick || elementHelper.isHidden) {
                executeJavaScript(false, true, JavaScripts.mouseEventClick(), it)
            } else {
                it.click()
            }
        }
        val newUrl = url(false)
        if (newUrl != currentUrl) {
            val msg = "Переход на страницу $newUrl после клика"
            // The navigation step is started and stopped at once, so it only marks the new URL in
            // the report while the click step stays open until the next line.
            AllureHelper.stopStepAsPassed(AllureHelper.startStep(msg))
            Logger.info(msg)
        }
        AllureHelper.stopStepAsPassed(stepId)
    }

    /**
     * Вводит в элемент сообщение [message]. Если [clear] = true, то элемент будет перед этим
     * очищен.
     *
     * @param elementHelper [ElementHelper]
     * @param message сообщение, вводимое в элемент
     * @param clear требуется ли очистить элемент перед вводом сообщения
     */
    internal fun sendKeys(
        elementHelper: ElementHelper,
        message: CharSequence,
        clear: Boolean,
        messageForLog: String,
        params: Map<String, String>? = null
    ) {
        val stepId: String = ContentHelper.createStepAndLogIt(messageForLog)
        // Each entry of the optional map becomes a parameter of this step before typing. A null
        // map adds no parameters.
        params?.let {
            params.forEach { (key, value) ->
                AllureHelper.setParameterToStep(key, value, stepId)
            }
        }

        withWebElement(elementHelper, stepId, "Сообщение в сохранённый элемент") {
            // The field is cleared only when clear is true. Otherwise the keys are sent without
            // clearing the existing content first.
            if (clear) it.clear()
            it.sendKeys(message)
        }
        AllureHelper.stopStepAsPassed(stepId)
    }

    /**
     * Вводит в элемент сообщение [message] с помощью JavaScript.
     * @param elementHelper [ElementHelper]
     * @param message сообщение
     */
    internal fun setValue(elementHelper: ElementHelper, message: String) {
        val step = ContentHelper.createStepAndLogIt("Сообщение \"$message\" в элемент $elementHelper")
        // Unlike sendKeys, no keys are typed: the message is passed as a script argument together
        // with the element to the setValue script.
        withWebElement(elementHelper, step, "Сообщение в сохранённый элемент") { element ->
            executeJavaScript<Any>(JavaScripts.setValue(), element, message)
        }
        AllureHelper.stopStepAsPassed(step)
    }

    /**
     * Очищает элемент.
     * @param elementHelper [ElementHelper]
     */
    internal fun clearElement(elementHelper: ElementHelper) {
        val step = ContentHelper.createStepAndLogIt("Очистка элемента $elementHelper")
        // If clearing the cached element throws, withWebElement looks the element up again and
        // clears the fresh one.
        withWebElement(elementHelper, step, "Очистка сохраненного элемента") {
            it.clear()
        }
        AllureHelper.stopStepAsPassed(step)
    }

    /**
     * Осуществляет отправку формы элемента.
     * @param elementHelper [ElementHelper]
     */
    internal fun submit(elementHelper: ElementHelper) {
        val stepName = "Отправка формы элемента $elementHelper"
        val step = ContentHelper.createStepAndLogIt(stepName)
        // The URL is compared before and after, as in click, so that a page change caused by the
        // submit is recorded.
        val currentUrl = url(false)

        withWebElement(elementHelper, step, "Отправка формы сохраненного элемента") {
            it.submit()
        }

        val newUrl = url(false)
        if (newUrl != currentUrl) {
            val message = "Переход на страницу $newUrl после отправки формы"
            AllureHelper.stopStepAsPassed(AllureHelper.startStep(message))
            Logger.info(message)
        }
        AllureHelper.stopStepAsPassed(step)
    }

    /**
     * Получает количество элементов на странице.
     * @param elementHelper [ElementHelper]
     * @return количество элементов
     */
    internal fun count(elementHelper: ElementHelper): Int {
        // The count comes from runStep's result and is cast to Int. The block's last expression,
        // count, is that result.
        return AllureHelper.runStep("Получение количества элементов $elementHelper на странице") {
            var count = 0
            try {
                // The lookup uses a zero timeout, and any error is only logged, so a missing
                // element or a failed search both give 0 instead of failing.
                count = findElements(elementHelper, Duration.ZERO).size
            } catch (e: Exception) {
                Logger.debug(e)
            }
            Logger.info("$elementHelper: $count")
            AllureHelper.setParameterToStep("количество", count)
            count
        } as Int
    }

    /**
     * Получает текст элемента.
     * @param elementHelper [ElementHelper]
     * @return текст элемента
     */
    internal fun getText(elementHelper: ElementHelper): String {
        val stepId = AllureHelper.startStep("Получение текста элемента $elementHelper")
        val text = withWebElement(
            elementHelper, stepId, "Получение текста сохраненного элемента"
        ) {
            // For helpers flagged hidden the text is read through the innerText script, because
            // WebElement.text reports only rendered text. A null result from the script becomes an
            // empty string.
            var value =
                if (elementHelper.isHidden) executeJavaScript(JavaScripts.innerText(), it) as String?
                else it.text
            value ?: ""
        }

        Logger.info("Получение текста элемента $elementHelper: $text")
        AllureHelper.setParameterToStep("Текст", text, stepId).stopStepAsPassed(id = stepId)
        return text
    }

    /**
     * Получает тэг элемента.
     * @param elementHelper [ElementHelper]
     * @return тэг элемента
     */
    internal fun getTagName(elementHelper: ElementHelper): String {
        val stepId = AllureHelper.startStep("Получение тега элемента $elementHelper")
        val tagName = withWebElement(
            elementHelper, stepId, "Получение тега сохраненного элемента"
        ) { it.tagName }
        Logger.info("Получение тега элемента $elementHelper: $tagName")
        AllureHelper.setParameterToStep("Тег", tagName, stepId).stopStepAsPassed(stepId)
        return tagName
    }

    /**
     * Получает значение DOM-свойства элемента.
     * @param elementHelper [ElementHelper]
     * @param property title или alt или type
     * @return значение DOM-свойства
     */
    internal fun getDomProperty(
        elementHelper: ElementHelper,
        property: String,
        stepId: String? = null
    ): String {
        // When the caller passes a step id, the property is read inside that step: no step is
        // opened, nothing is logged and the step is left open for the caller to close.
        // downloadFileFrom relies on this to keep its href and src reads inside its own step.
        val id = stepId
            ?: AllureHelper.startStep("Получение Dom-свойства '$property' элемента $elementHelper")
        val result = withWebElement(
            elementHelper, id, "Получение Dom-свойства сохраненного элемента"
        ) { it.getDomProperty(property) }

        if (stepId.isNullOrEmpty()) {
            Logger.info("Получение Dom-свойства '$property' элемента $elementHelper: $result")
        }
        // The parameter is always set on id, whether that step belongs to the caller or was opened
        // here, and a null value is recorded as it is.
        AllureHelper.setParameterToStep(property, result, id)
        if (stepId.isNullOrEmpty()) {
            AllureHelper.stopStepAsPassed(id)
        }
        // A missing property comes back from Selenium as null and is returned as an empty string.
        // downloadFileFrom checks for that empty string.
        return result ?: ""
    }

    /**
     * Получает значение DOM-атрибута элемента.
     * @param elementHelper [ElementHelper]
     * @param attribute title или alt или type
     * @return значение DOM-атрибута
     */
    internal fun getDomAttribute(elementHelper: ElementHelper, attribute: String): String {
        val stepId = AllureHelper.startStep("Получение Dom-атрибута '$attribute' элемента $elementHelper")
        val result = withWebElement(
            elementHelper, stepId, "Получение Dom-атрибута сохраненного элемента"
        ) { it.getDomAttribute(attribute) }

        Logger.info("Получение Dom-атрибута '$attribute' элемента $elementHelper: $result")
        AllureHelper.setParameterToStep(attribute, result, stepId).stopStepAsPassed(id = stepId)
        // A null attribute is recorded as null in the step but returned as an empty string.
        return result ?: ""
    }

    internal fun setAttribute(elementHelper: ElementHelper, name: String, value: String) {
        val consoleMessage = "Установка атрибута '$name' элемента $elementHelper"
        val stepId = AllureHelper.startStep(consoleMessage, name, value)
        Logger.info("$consoleMessage: $value")

        // The helper is cloned and the clone is flagged hidden before the lookup, so the caller's
        // helper keeps its own isHidden value.
        val newEh = elementHelper.clone()
        newEh.isHidden = true
        withWebElement(newEh, stepId, "Установка атрибута сохраненному элементу") {
            executeJavaScript<Any>(JavaScripts.setAttribute(name, value), it)
        }
        AllureHelper.stopStepAsPassed(stepId)
    }

    internal fun removeAttribute(elementHelper: ElementHelper, attribute: String) {
        val message = "Удаление атрибута '$attribute' элемента $elementHelper"
        val stepId = AllureHelper.startStep(message)
        Logger.info(message)

        // As in setAttribute, only the clone is marked hidden. The removal itself is done by the
        // removeAttribute script.
        val newEh = elementHelper.clone()
        newEh.isHidden = true
        withWebElement(newEh, stepId, "Удаление атрибута сохраненного элемента") {
            executeJavaScript<Any>(JavaScripts.removeAttribute(attribute), it)
        }
        AllureHelper.stopStepAsPassed(stepId)
    }

    /**
     * Получает значение css-свойства элемента.
     * @param elementHelper [ElementHelper]
     * @param property свойство
     * @return значение css-свойства
     */
    internal fun getCssValue(elementHelper: ElementHelper, property: String): String {
        val message = "Получение значения css-свойства '$property' элемента $elementHelper"
        val stepId = AllureHelper.startStep(message)
        // The hidden flag is set on a clone, so the caller's helper is not changed by this read.
        val newEh = elementHelper.clone()
        newEh.isHidden = true
        val result = withWebElement(
            newEh, stepId, "Получение css сохраненного элемента"
        ) { it.getCssValue(property) }
        // An empty CSS value is reported in the log and in the step as a not-found note. The empty
        // string itself is what the caller receives, for example "" for a property the element
        // lacks.
        val value = if (result == "") "свойство '$property' не найдено" else result
        Logger.info("$message: $value")
        AllureHelper.setParameterToStep(property, value, stepId)
            .stopStepAsPassed(stepId)
        return result
    }

    /**
     * Устанавливает значение css-свойства элемента.
     * @param eh [ElementHelper]
     * @param name свойство
     * @param value значение
     */
    internal fun setCssValue(eh: ElementHelper, name: String, value: String) {
        val message = "Установка значения css-свойства элемента $eh"
        val stepId = AllureHelper.startStep(message, name, value)
        // The name and value are logged as one "name: value" line after an end-of-line, and they
        // are passed to startStep as the step arguments.
        Logger.info(
            message + ContentHelper.eol +
                    "css: '$name: $value'"
        )

        // The style change goes through the setAttributeStyle script on a clone flagged hidden.
        // The caller's helper is left unchanged.
        val newEh = eh.clone()
        newEh.isHidden = true
        withWebElement(newEh, stepId, "Установка css сохраненному элементу") {
            executeJavaScript<Any>(JavaScripts.setAttributeStyle(name, value), it)
        }
        AllureHelper.stopStepAsPassed(stepId)
    }

    /**
     * Проверяет выбран ли элемент.
     * @param elementHelper [ElementHelper]
     * @return true - выбран
     */
    internal fun isSelected(elementHelper: ElementHelper): Boolean {
        val message = "Получение значения isSelected элемента $elementHelper"
        val stepId = AllureHelper.startStep(message)
        // The message is logged before the lookup and the bare result after it, so the result
        // appears on a separate log line.
        Logger.info(message)
        val result = withWebElement(
            elementHelper, stepId, "Получение значения isSelected сохраненного элемента"
        ) { it.isSelected }
        Logger.info(result)
        AllureHelper.setParameterToStep("selected", result, stepId)
            .stopStepAsPassed(stepId)
        return result
    }

    /**
     * Проверяет доступен ли элемент.
     * @param elementHelper [ElementHelper]
     * @return true - доступен
     */
    internal fun isEnabled(elementHelper: ElementHelper): Boolean {
        val message = "Получение значения isEnabled элемента $elementHelper"
        val stepId = AllureHelper.startStep(message)
        // isEnabled is read from the cached element or from a fresh lookup, and the result is
        // recorded as the "enabled" step parameter.
        val result = withWebElement(
            elementHelper, stepId, "Получение значения isEnabled сохраненного элемента"
        ) { it.isEnabled }
        Logger.info("$message: $result")
        AllureHelper.setParameterToStep("enabled", result, stepId)
            .stopStepAsPassed(stepId)
        return result
    }

    /**
     * Проверяет показывается ли элемент на странице.
     * @param elementHelper [ElementHelper]
     * @return true - показывается
     */
    internal fun isDisplayed(elementHelper: ElementHelper): Boolean {
        val message = "Получение значения isDisplayed элемента $elementHelper"
        val stepId = AllureHelper.startStep(message)
        // A lookup failure goes to Assert.fail inside withWebElement instead of returning false.
        // Use elementExists for a check that does not fail the test.
        val result = withWebElement(
            elementHelper, stepId, "Получение значения isDisplayed сохраненного элемента"
        ) { it.isDisplayed }
        Logger.info("$message: $result")
        AllureHelper.setParameterToStep("displayed", result, stepId)
            .stopStepAsPassed(stepId)
        return result
    }

    /**
     * Получает размеры элемента.
     * @param elementHelper [ElementHelper]
     * @return размеры элемента типа Dimension
     */
    internal fun getSize(elementHelper: ElementHelper): Dimension {
        val messageForLog = "Получение размеров элемента $elementHelper"
        val stepId = AllureHelper.startStep(messageForLog)
        val result = withWebElement(
            elementHelper, stepId, "Получение размера сохраненного элемента"
        ) {
            it.size
        }
        Logger.info(
            "$messageForLog:" + ContentHelper.eol +
                    "ширина: ${result.width}, высота: ${result.height}"
        )
        // Width and height are recorded as separate step parameters, chained on the same step
        // before it is closed.
        AllureHelper.setParameterToStep("Ширина", result.width, stepId)
            .setParameterToStep("Высота", result.height, stepId)
            .stopStepAsPassed(stepId)
        return result
    }

    /**
     * Получает координаты элемента.
     * @param elementHelper [ElementHelper]
     * @return координаты элемента типа Point
     */
    internal fun getLocation(elementHelper: ElementHelper): Point {
        val messageForLog = "Получение координат элемента $elementHelper"
        val stepId = AllureHelper.startStep(messageForLog)
        val result = withWebElement(
            elementHelper, stepId, "Получение координат сохраненного элемента"
        ) {
            it.location
        }
        Logger.info(
            "$messageForLog:" + ContentHelper.eol +
                    "x: ${result.x}, y: ${result.y}"
        )
        // The x and y coordinates become two parameters of the step, and then the step is closed.
        AllureHelper.setParameterToStep("x", result.x, stepId)
            .setParameterToStep("y", result.y, stepId)
            .stopStepAsPassed(stepId)
        return result
    }

    /**
     * Получает размеры и координаты элемента.
     * @param elementHelper [ElementHelper]
     * @return размеры и координаты элемента типа Rectangle
     */
    internal fun getRect(elementHelper: ElementHelper): Rectangle {
        val messageForLog = "Получение размеров и координат элемента $elementHelper"
        val stepId = AllureHelper.startStep(messageForLog)
        val result = withWebElement(
            elementHelper, stepId, "Получение размера и координат сохраненного элемента"
        ) {
            it.rect
        }
        Logger.info(
            messageForLog + ":" + ContentHelper.eol +
                    "ширина: ${result.dimension.width}, высота: ${result.dimension.height}, " +
                    "x: ${result.point.x}, y: ${result.point.y}"
        )
        // All four numbers of the Rectangle are recorded on the one step: width and height from
        // dimension, x and y from point.
        AllureHelper
            .setParameterToStep("Ширина", result.dimension.width, stepId)
            .setParameterToStep("Высота", result.dimension.height, stepId)
            .setParameterToStep("x", result.point.x, stepId)
            .setParameterToStep("y", result.point.y, stepId)
            .stopStepAsPassed(stepId)
        return result
    }

    /**
     * Прокручивает страницу с элементом так,
     * чтобы элемент появился в центре экрана
     * @param elementHelper [ElementHelper]
     */
    internal fun scrollToCenter(elementHelper: ElementHelper) {
        val step = ContentHelper.createStepAndLogIt(
            "Прокрутка элемента $elementHelper к центру экрана"
        )
        withWebElement(elementHelper, step, "Прокрутка к центру экрана сохраненного элемента") {
            // The 100 ms pause runs inside the action, so the step closes after it. If the cached
            // element throws and a fresh lookup is used, the script and the pause both run again.
            executeJavaScript<Any>(JavaScripts.scrollToCenter(), it)
            Wait.sleep(100.milliseconds)
        }
        AllureHelper.stopStepAsPassed(step)
    }

    /**
     * Прокручивает страницу так, чтобы элемент оказался у
     * верхнего края экрана
     * @param elementHelper [ElementHelper]
     */
    internal fun scrollToTop(elementHelper: ElementHelper) {
        val step = ContentHelper.createStepAndLogIt(
            "Прокрутка элемента $elementHelper к верху экрана"
        )
        withWebElement(elementHelper, step, "Прокрутка к верху экрана сохраненного элемента") {
            // Same pattern as scrollToCenter, using the scrollToTop script.
            executeJavaScript<Any>(JavaScripts.scrollToTop(), it)
            Wait.sleep(100.milliseconds)
        }
        AllureHelper.stopStepAsPassed(step)
    }

    /**
     * Прокручивает страницу так, чтобы элемент оказался у
     * нижнего края экрана
     * @param elementHelper [ElementHelper]
     */
    internal fun scrollToBottom(elementHelper: ElementHelper) {
        val step = ContentHelper.createStepAndLogIt(
            "Прокрутка элемента $elementHelper к низу экрана"
        )
        withWebElement(elementHelper, step, "Прокрутка к низу экрана сохраненного элемента") {
            // Same pattern as scrollToCenter, using the scrollToBottom script.
            executeJavaScript<Any>(JavaScripts.scrollToBottom(), it)
            Wait.sleep(100.milliseconds)
        }
        AllureHelper.stopStepAsPassed(step)
    }

    /**
     * Извлечь весь HTML код, заполняющий элемент
     * @param elementHelper [ElementHelper]
     * @return HTML код
     */
    internal fun getInnerHtml(elementHelper: ElementHelper): String {
        val step = ContentHelper.createStepAndLogIt(
            "Получение html-разметки элемента $elementHelper"
        )
        val html = withWebElement(
            elementHelper, step, "Получение html-разметки сохраненного элемента"
        ) {
            (executeJavaScript(JavaScripts.innerHTML(), it) as String?) ?: ""
        }
        // An empty result is logged as a placeholder phrase, but the step parameter and the return
        // value are the empty string itself.
        Logger.info(if (html.isEmpty()) "Пустая строка" else html)
        AllureHelper.setParameterToStep("html", html, step)
            .stopStepAsPassed(step)
        return html
    }

    /**
     * Производит операцию Drag and Drop. Для скрытых элементов операция не выполняется.
     *
     * @param source перемещаемый элемент
     * @param target элемент приёмник событий
     */
    internal fun dragAndDrop(source: ElementHelper, target: ElementHelper) {
        val stepName = "Перемещение элемента $source на элемент $target"
        val stepId = ContentHelper.createStepAndLogIt(stepName)
        // When either helper is flagged hidden nothing is moved, and the step is still closed as
        // passed.
        if (!source.isHidden && !target.isHidden) {
            try {
                // Both elements are looked up again here: cached WebElements are not used, and
                // there is no withWebElement fallback. A null lookup result makes !! throw inside
                // the try, so it is reported with the step id.
                getActions.dragAndDrop(findElement(source)!!, findElement(target)!!).perform()
            } catch (e: Exception) {
                Assert.fail(stepId, e)
            }
        }
        AllureHelper.stopStepAsPassed(stepId)
    }

    /**
     * Осуществляет двойной клик по элементу.
     *
     * @param elementHelper [ElementHelper]
     */
    internal fun doubleClick(elementHelper: ElementHelper) {
        val step = ContentHelper.createStepAndLogIt("Двойной клик по элементу $elementHelper")
        val currentUrl = url(false)
        withWebElement(elementHelper, step, "Двойной клик по сохранённому элементу") {
            // The double click is built on the shared Actions object from getActions and takes
            // effect only through perform.
            getActions.doubleClick(it).perform()
        }
        val newUrl = url(false)
        if (newUrl != currentUrl) {
            val message = "Переход на страницу $newUrl после клика"
            AllureHelper.stopStepAsPassed(AllureHelper.startStep(message))
            Logger.info(message)
        }
        AllureHelper.stopStepAsPassed(step)
    }

    /**
     * Осуществляет клик правой кнопкой мыши по элементу.
     *
     * @param elementHelper [ElementHelper]
     */
    internal fun contextClick(elementHelper: ElementHelper) {
        val step = ContentHelper.createStepAndLogIt(
            "Клик правой кнопкой мыши по элементу $elementHelper"
        )
        val currentUrl = url(false)
        withWebElement(elementHelper, step, "Клик правой кнопкой мыши по сохранённому элементу") {
            // The context click uses the same Actions flow as doubleClick. The URL comparison
            // around it records any navigation.
            getActions.contextClick(it).perform()
        }
        val newUrl = url(false)
        if (newUrl != currentUrl) {
            val message = "Переход на страницу $newUrl после клика"
            AllureHelper.stopStepAsPassed(AllureHelper.startStep(message))
            Logger.info(message)
        }
        AllureHelper.stopStepAsPassed(step)
    }

    /**
     * Выполняет последовательность движений и нажатий мыши и/или клавиатуры,
     * которая задаётся функцией [func].
     *
     * @param func
     * функция, задающая последовательность движений мыши и/или ввода с клавиатуры
     */
    internal fun executeActions(func: Consumer<Actions>) {
        // No step is opened and perform is not called here. The sequence is executed only if func
        // calls perform on the Actions it receives.
        func.accept(getActions)
    }

    /**
     * Скачивает файл по ссылке из атрибута href (или src) элемента и возвращает файл
     * @return файл
     */
    internal fun downloadFileFrom(
        elementHelper: ElementHelper,
        userCredentials: UsernamePasswordCredentials?
    ): File {
        val stepId = ContentHelper.createStepAndLogIt(
            "Скачивание файла из элемента $elementHelper"
        )
        // href is tried first and src second. Passing stepId keeps both reads inside this step and
        // stops getDomProperty from closing it.
        var link = getDomProperty(elementHelper, "href", stepId)
        if (link.isEmpty()) {
            link = getDomProperty(elementHelper, "src", stepId)
        }
        // If both properties are empty, this step is failed with the message that no link could be
        // obtained.
        if (link.isEmpty()) {
            Assert.fail(
                stepId, "Невозможно получить ссылку на файл из элемента $elementHelper"
            )
        }
        // The HTTP client is set up to match the browser session: it uses the browser's user agent
        // and a cookie store copied from the browser's cookies.
        val file = FileDownloadClient(link, { builder: HttpClientBuilder ->
            builder.setUserAgent(getUserAgent)
                .setDefaultCookieStore(BasicCookieStore().apply {
                    // Name, value, domain and path are copied from the browser cookies.
                    addCookies(this@Browser.getCookies().map { c -> BasicClientCookie(c.name, c.value).apply { domain = c.domain; path = c.path } }.toTypedArray())
                })
                .also {
                    // Credentials are added only when given. AuthScope(null, -1) matches any host
                    // and any port, so they are offered to whatever server answers.
                    userCredentials?.let { creds ->
                        it.setDefaultCredentialsProvider(
                            BasicCredentialsProvider().apply {
                                setCredentials(AuthScope(null, -1), creds)
                            }
                        )
                    }
                }
        }).downloadAsFile(link, stepId)
        // A null file is sent to Assert.fail. The !! on the next line relies on that call not
        // returning.
        file ?: Assert.fail(stepId, "Не получен файл из элемента $elementHelper")
        Logger.info("Получен файл ${file!!.absolutePath}")
        // The downloaded file is attached to this step before the step is closed as passed.
        AllureHelper.addAttachment(file).deleteInnerStepsIfNoError().stopStepAsPassed(stepId)
        return file
    }

    //region Select element

    internal fun isMultiple(elementHelper: ElementHelper): Boolean {
        val step = ContentHelper.createStepAndLogIt(
            "Получение значения isMultiple элемента $elementHelper"
        )
        // Select's isMultiple is read, logged and recorded as the "multiple" parameter in one
        // block, so a failure skips all three.
        val result = try {
            val value = createSelect(elementHelper).isMultiple
            Logger.info(value)
            AllureHelper.setParameterToStep("multiple", value, step)
            value
        } catch (e: Exception) {
            // On failure the expression's value is false, but Assert.fail is still called with
            // this step id and the error.
            false.also { Assert.fail(step, e, "Ошибка поиска элемента $elementHelper") }
        }
        AllureHelper.stopStepAsPassed(step)
        return result
    }

    /**
     * Возвращает список опций, находящийся в элементе.
     * @param elementHelper [ElementHelper]
     * @return список опций
     */
    @Suppress("KDocUnresolvedReference")
    internal fun getOptions(elementHelper: ElementHelper): List<Element> {
        val result: MutableList<Element> = mutableListOf()
        val message = "Получение списка опций элемента $elementHelper"
        val stepId: String = ContentHelper.createStepAndLogIt(message)
        try {
            // Each option is wrapped through getSelectOptionElementHelper, so every returned
            // Element is pinned to its own computed XPath and cached option.
            createSelect(elementHelper).options.forEach {
                result.add(
                    Element(this, getSelectOptionElementHelper(elementHelper, it))
                )
            }
        } catch (e: java.lang.Exception) {
            // A failure before or during the loop is reported with this step. Options added before
            // the error are not returned, because this overload does not return normally.
            Assert.fail(stepId, e, "Ошибка поиска элемента $elementHelper")
        }
        val count: Int = result.size
        Logger.info("Получено элементов: $count")
        AllureHelper
            .setParameterToStep("Количество", count, stepId).stopStepAsPassed(id = stepId)
        return result
    }

    /**
     * Возвращает список выбранных опций, находящийся в элементе.
     * @param elementHelper [ElementHelper]
     * @return список выбранных опций
     */
    internal fun getAllSelectedOptions(elementHelper: ElementHelper): List<Element> {
        val stepName = "Получение списка выбранных опций элемента $elementHelper"
        val stepId = ContentHelper.createStepAndLogIt(stepName)
        val result: MutableList<Element> = mutableListOf()
        try {
            // Only the options Selenium reports as selected are wrapped. For a select with no
            // selection the list is empty and the count is 0.
            createSelect(elementHelper).allSelectedOptions.forEach {
                result.add(
                    Element(this, getSelectOptionElementHelper(elementHelper, it))
                )
            }
        } catch (e: Exception) {
            Assert.fail(stepId, e, "Ошибка поиска элемента $elementHelper")
        }
        val count: Int = result.size
        Logger.info("Получено элементов: $count")
        AllureHelper
            .setParameterToStep("Количество", count, stepId).stopStepAsPassed(id = stepId)
        return result
    }

    /**
     * Возвращает первый выбранный элемент, находящийся в элементе.
     * @param elementHelper [ElementHelper]
     * @return первый выбранный элемент
     */
    @Suppress("KDocUnresolvedReference")
    internal fun getFirstSelectedOption(elementHelper: ElementHelper): Element {
        val step = ContentHelper.createStepAndLogIt(
            "Получение первой выбранной опции элемента $elementHelper"
        )
        val result = try {
            createSelect(elementHelper).firstSelectedOption.let {
                // Builds the option helper the same way getSelectOptionElementHelper does, but the
                // description uses the select's description and omits the option's value.
                val newEh = elementHelper.clone()
                newEh.locator = getElementXPath(it)
                newEh.by = By.xpath(newEh.locator)
                newEh.locatorType = ElementHelper.LocatorType.XPath
                newEh.description = "Опция элемента '${elementHelper.description}\'"
                newEh.webElement = it
                newEh.parentElement = null
                newEh.generationNumber = null
                Element(this, newEh)
            }
        } catch (e: Exception) {
            // The error goes to Assert.fail without the step id. Because result must be an
            // Element, this call does not return normally.
            Assert.fail(e)
        }
        AllureHelper.stopStepAsPassed(step)
        return result
    }

    /**
     * Осуществляет выбор в списке по видимому тексту.
     * @param elementHelper [ElementHelper]
     * @param text текст
     */
    internal fun selectByVisibleText(elementHelper: ElementHelper, text: String) {
        val step = ContentHelper.createStepAndLogIt(
            "Выбор опции элемента $elementHelper с текстом '$text'"
        )
        try {
            // Selenium's Select matches the visible text. A failure to find the select or the
            // option is reported under the lookup message.
            createSelect(elementHelper).selectByVisibleText(text)
        } catch (e: Exception) {
            Assert.fail(step, e, "Ошибка поиска элемента $elementHelper")
        }
        AllureHelper.stopStepAsPassed(step)
    }

    /**
     * Осуществляет выбор в списке по индексу.
     * @param elementHelper [ElementHelper]
     * @param index индекс
     */
    internal fun selectByIndex(elementHelper: ElementHelper, index: Int) {
        val step = ContentHelper.createStepAndLogIt(
            "Выбор опции элемента $elementHelper с индексом '$index'"
        )
        try {
            // The index is passed to Select as it is. Failures, including a missing option, are
            // reported under the same lookup message.
            createSelect(elementHelper).selectByIndex(index)
        } catch (e: java.lang.Exception) {
            Assert.fail(step, e, "Ошибка поиска элемента $elementHelper")
        }
        AllureHelper.stopStepAsPassed(step)
    }

    /**
     * Осуществляет выбор в списке по значению.
     * @param elementHelper [ElementHelper]
     * @param value значение
     */
    internal fun selectByValue(elementHelper: ElementHelper, value: String) {
        val step = ContentHelper.createStepAndLogIt(
            "Выбор опции элемента $elementHelper со значением '$value'"
        )
        try {
            // Options are matched by their value attribute through Selenium's Select.
            createSelect(elementHelper).selectByValue(value)
        } catch (e: java.lang.Exception) {
            Assert.fail(step, e, "Ошибка поиска элемента $elementHelper")
        }
        AllureHelper.stopStepAsPassed(step)
    }

    /**
     * Осуществляет снятие выбора со всех опция в списке.
     * @param elementHelper [ElementHelper]
     */
    internal fun deselectAll(elementHelper: ElementHelper) {
        val step = ContentHelper.createStepAndLogIt(
            "Снятие выбора со всех опций элемента $elementHelper"
        )
        // isMultiple opens and closes its own step inside this one. Select.deselectAll throws on a
        // single-choice select, so this check turns that case into a logged no-op that still
        // passes.
        if (isMultiple(elementHelper)) {
            try {
                createSelect(elementHelper).deselectAll()
            } catch (e: java.lang.Exception) {
                Assert.fail(step, e, "Ошибка поиска элемента $elementHelper")
            }
        } else {
            Logger.info("isMultiple = false. Снятие со всех опций не производится")
        }
        AllureHelper.stopStepAsPassed(step)
    }

    /**
     * Осуществляет снятие выбора с опции в списке по значению.
     * @param elementHelper [ElementHelper]
     * @param value значение
     */
    internal fun deselectByValue(elementHelper: ElementHelper, value: String) {
        val step = ContentHelper.createStepAndLogIt(
            "Снятие выбора с опции элемента $elementHelper со значением '$value'"
        )
        try {
            // Selenium rejects deselecting on a single-choice select. That error lands in this
            // catch and is reported as a lookup error.
            createSelect(elementHelper).deselectByValue(value)
        } catch (e: Exception) {
            Assert.fail(step, e, "Ошибка поиска элемента $elementHelper")
        }
        AllureHelper.stopStepAsPassed(step)
    }

    /**
     * Осуществляет снятие выбора с опции в списке по индексу.
     * @param elementHelper [ElementHelper]
     * @param index индекс
     */
    internal fun deselectByIndex(elementHelper: ElementHelper, index: Int) {
        val step = ContentHelper.createStepAndLogIt(
            "Снятие выбора с опции элемента $elementHelper со индексом '$index'"
        )
        try {
            // The index goes straight to Select.deselectByIndex, and its errors are reported with
            // this step.
            createSelect(elementHelper).deselectByIndex(index)
        } catch (e: java.lang.Exception) {
            Assert.fail(step, e, "Ошибка поиска элемента $elementHelper")
        }
        AllureHelper.stopStepAsPassed(step)
    }

    /**
     * Осуществляет снятие выбора с опции в списке по видимому тексту.
     * @param elementHelper [ElementHelper]
     * @param text текст
     */
    internal fun deselectByVisibleText(elementHelper: ElementHelper, text: String) {
        val step = ContentHelper.createStepAndLogIt(
            "Снятие выбора с опции элемента $elementHelper со текстом '$text'"
        )
        try {
            // Options are matched by visible text, and failures are reported with this step like
            // the other deselect methods.
            createSelect(elementHelper).deselectByVisibleText(text)
        } catch (e: java.lang.Exception) {
            Assert.fail(step, e, "Ошибка поиска элемента $elementHelper")
        }
        AllureHelper.stopStepAsPassed(step)
    }

    private fun createSelect(elementHelper: ElementHelper): Select {
        // Uses the cached WebElement when there is one and looks it up otherwise. There is no
        // retry on a failing cached element. A null lookup result throws from !!, and every caller
        // catches that.
        val target: WebElement? = elementHelper.webElement ?: findElement(elementHelper)

        // Selenium's Select constructor rejects elements whose tag is not select, and the caller's
        // catch reports that error.
        return Select(target!!)
    }

    private fun getSelectOptionElementHelper(
        elementHelper: ElementHelper,
        option: WebElement
    ): ElementHelper {
        // Clones the select's helper and repoints it at the option. The parent and generation
        // number are cleared because the computed XPath is resolved from the document.
        return elementHelper.clone().apply {
            // locator has to be assigned before by, because by is built from the already updated
            // locator inside the same apply block.
            locator = getElementXPath(option)
            locatorType = ElementHelper.LocatorType.XPath
            by = By.xpath(locator)
            description = "Опция элемента '$elementHelper' с value = ${
                option.getDomAttribute("value")
            }"
            webElement = option
            parentElement = null
            generationNumber = null
        }
    }

    /**
     * Возвращает xpath сохранённого элемента [element].
     *
     * @param element сохранённый элемент
     * @return xpath сохраненного элемента
     */
    private fun getElementXPath(element: WebElement): String {
        Logger.debug("Получение xpath для элемента $element")
        // The XPath script result is forced to start with //. For example, html/body/div[2]
        // becomes //html/body/div[2], a result already starting with // is kept as it is, and null
        // becomes an empty string.
        var xpath: String? =
            executeJavaScript(false, true, JavaScripts.getXPath(), element) as String?
        if (xpath != null && !xpath.startsWith("//")) xpath = "//$xpath"
        return xpath ?: ""
    }
    //endregion

    /**
     * Выполнение действий с помощью [func] с WebElement, сохранённым в [eh] или полученным с
     * помощью локатора с добавлением вспомогательных шагов и подстраховкой в случае ошибки,
     * связанной с плохим временем жизни сохраненного элемента.
     *
     * @param eh дескриптор элемента
     * @param id текущий шаг в Allure
     * @param message сообщение для логов
     * @param func функция
     * @return результат выполнения [func]
     */
    private fun <T> withWebElement(
        eh: ElementHelper,
        id: String,
        message: String,
        func: (element: WebElement) -> T
    ): T {
        // The fresh lookup is wrapped in a lambda so that it runs only when needed: either no
        // element is cached, or using the cached one threw.
        val findElement = {
            try {
                // A null lookup result throws from !! and is caught below as a lookup error. Click
                // interception gets its own message. Both Assert.fail calls stand where a T is
                // required, so they cannot return.
                func(findElement(eh)!!)
            } catch (e: ElementClickInterceptedException) {
                Assert.fail(id, e, "Ошибка клика по элементу $eh")
            } catch (e: Exception) {
                Assert.fail(id, e, "Ошибка поиска элемента $eh")
            }
        }
        // The cached element is always tried first, which saves a lookup for elements obtained
        // from lists, options or the active element.
        return if (eh.webElement != null) {
            try {
                Logger.debug("$message $eh")
                func(eh.webElement!!)
            } catch (se: Exception) {
                Logger.debug("Ошибка сохраненного элемента${ContentHelper.eol}${se.message}")
                findElement()
            }
        } else {
            // With no cached element, the locator lookup is the only path, and its failures go to
            // Assert.fail with the step id.
            findElement()
        }
    }
}
