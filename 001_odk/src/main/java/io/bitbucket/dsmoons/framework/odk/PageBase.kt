package io.bitbucket.dsmoons.framework.odk

import io.bitbucket.dsmoons.framework.odk.wrappers.Browser
import io.bitbucket.dsmoons.framework.odk.wrappers.Element
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Consumer
import kotlin.math.absoluteValue
import kotlin.time.Duration as KotlinDuration
import org.openqa.selenium.By
import org.openqa.selenium.Cookie
import org.openqa.selenium.Dimension
import org.openqa.selenium.Point
import org.openqa.selenium.ScriptKey
import org.openqa.selenium.WebDriver
import org.openqa.selenium.bidi.BiDi
import org.openqa.selenium.devtools.DevTools
import org.openqa.selenium.interactions.Actions
import org.openqa.selenium.support.locators.RelativeLocator

/**
 * Базовый класс web-страницы
 *
 * Наследник [PageHelper]
 *
 * Содержит набор свойств и методов для взаимодействия с элементами
 *
 * Взаимодействие с элементами осуществляется через методы наследуемого экземпляра [PageBase]
 *
 * Каждое действие оформляется шагом: шаг открывается перед действием и закрывается по его результату
 *
 * @param baseHelper родительский объект [BaseHelper], из которого берётся экземпляр [Browser]
 * @param link адрес открываемой страницы
 * */
open class PageBase<T: PageBase<T>> @JvmOverloads constructor(private val baseHelper: BaseHelper, private val link: String? = null) : PageHelper(baseHelper)
{
    /**
     * Taken once when the page is built. Every nested helper receives this same instance.
     */
    private val browser: Browser = baseHelper.browser

    /** Класс для работы с диалоговыми окнами. */
    val alert get() = Alert<T>(browser, this)

    /** Класс для работы с информацией о [Cookie]. */
    val cookies get() = Cookies<T>(browser, this)

    /** Класс для переключения на фреймы или обратно на главное окно. */
    val frame get() = Frame<T>(browser, this)

    /** Класс для переключения между закладками и окнами. */
    val window get() = Window<T>(browser, this)

    /** Класс для запуска JavaScript. */
    val javaScriptExecutor get() = JSExecutor<T>(browser, this)

    /* Для прикрепления js-скриптов */
    private val scriptKeyMap = ConcurrentHashMap<Int, ScriptKey>()

    /**
     * Открытие страницы
     *
     * Переход по ссылке [link], если она задана
     * */
    //region open
    fun open(): T {
        // A page built without a link opens nothing. No step is created and the same object is
        // returned.
        link?.let {
            val id: String = ContentHelper.createStepAndLogIt("Переход на страницу $it")
            try {
                browser.navigate(it)
            } catch (e: Exception) {
                Assert.fail(id, e, "Не удалось перейти на страницу $it")
            }
            AllureHelper.stopStepAsPassed(id)
        }
        // The cast is unchecked because of erasure. It holds only when the subclass passes itself
        // as T, e.g. class LoginPage : PageBase<LoginPage>. A wrong T shows up as a
        // ClassCastException where the caller uses the result.
        return this as T
    } //endregion
    /**
     * Обновление страницы
     * */
    @Suppress("unused")
    fun refresh(): T {
        val id: String = ContentHelper.createStepAndLogIt("Обновление страницы")
        try {
            browser.refresh()
        } catch (e: Exception) {
            Assert.fail(id, e, "Не удалось обновить страницу")
        }
        AllureHelper.stopStepAsPassed(id)
        return this as T
    }


    /* region Переходы */
    /**
     * Переход по ссылке [URL]
     *
     * @param link ссылка на заданную страницу
     * */
    fun navigate(link: URL?): PageBase<T> {
        val id: String = ContentHelper.createStepAndLogIt("Переход по ссылке $link")
        try {
            // requireNotNull throws inside the try. A null link is therefore reported through
            // Assert.fail under the step already opened, not as a bare IllegalArgumentException.
            browser.navigate(requireNotNull(link))
        } catch (e: Exception) {
            Assert.fail(id, e, "Не удалось перейти по ссылке $link")
        }
        AllureHelper.stopStepAsPassed(id)
        // Returns PageBase<T> rather than T. A chain that goes on with subclass methods needs a
        // cast after this call.
        return this
    }

    /**
     * Переход по адресу
     *
     * @param link ссылка на заданную страницу
     * */
    fun navigate(link: String?): PageBase<T> {
        val id: String = ContentHelper.createStepAndLogIt("Переход по ссылке $link")
        try {
            // As with the URL overload, a null address is reported through Assert.fail under this
            // step.
            browser.navigate(requireNotNull(link))
        } catch (e: Exception) {
            Assert.fail(id, e, "Не удалось перейти по ссылке $link")
        }
        AllureHelper.stopStepAsPassed(id)
        return this
    }

    /**
     * Переход на страницу, открывавшуюся ранее во вкладке или в окне
     * */
    fun navigateBack(): PageBase<T> {
        val id: String = ContentHelper.createStepAndLogIt("Переход на предыдущую страницу")
        try {
            browser.navigateBack()
        } catch (e: Exception) {
            Assert.fail(id, e, "Не удалось перейти на предыдущую страницу")
        }
        AllureHelper.stopStepAsPassed(id)
        return this
    }

    /**
     * Переход на следующую страницу, открывавшуюся ранее во вкладке или в окне
     * */
    fun navigateForward(): PageBase<T> {
        val id: String = ContentHelper.createStepAndLogIt("Переход на следующую страницу из истории браузера")
        try {
            browser.navigateForward()
        } catch (e: Exception) {
            Assert.fail(id, e, "Не удалось перейти на следующую страницу из истории браузера")
        }
        AllureHelper.stopStepAsPassed(id)
        return this
    } //endregion


    /**
     * Метод ожидания
     *
     * @param duration время ожидания
     * */
    fun sleep(duration: Duration): T {
        // Waits without opening a report step.
        Wait.sleep(duration)
        return this as T
    }

    /**
     * Метод ожидания
     *
     * Использовать только для простых тестов, и то не всегда
     *
     * Для ожидания рекомендуется использовать методы класса [Wait]
     *
     * @param duration время ожидания
     * */
    fun sleep(duration: KotlinDuration): T {
        // Waits without opening a report step.
        Wait.sleep(duration)
        return this as T
    }

    /**
     * Возвращает текущий активный элемент (фокус)
     *
     * @return [Element] - интерфейс на веб-элемент
     * */
    val activeElement get() = browser.activeElement

    /**
     * Метод для выполнения [org.openqa.selenium.interactions.Actions].
     *
     * @see Actions
     * @see Consumer
     * @param message описание выполняемого действия
     * @param consumer набор действий типа [org.openqa.selenium.interactions.Actions]. Для их описания используется Lambda
     * */
    //region performActions
    fun performActions(message: String, consumer: Consumer<Actions>): T {
        val id: String = ContentHelper.createStepAndLogIt("Действие: $message")
        try {
            browser.executeActions(consumer)
        } catch (e: Exception) {
            Assert.fail(id, e, "Ошибка выполнения Actions")
        }
        AllureHelper.stopStepAsPassed(id)
        return this as T
    } //endregion

    /**
     * Получение объекта [DevTools].
     *
     * Этот метод может вызвать исключение, если настройки запуска не содержат
     * необходимую для создания [DevTools] информацию
     *
     * @see Browser.getDevTools
     * */
    val devTools get() = browser.getDevTools()


    /**
     * Получение объекта [BiDi].
     *
     * Этот метод может вызвать исключение, если настройки запуска не содержат
     * необходимую для создания [BiDi] информацию
     *
     * @see Browser.getBiDi
     * */
    val biDi: BiDi get()
    {
        return try {
            browser.getBiDi()
        } catch (e: Exception) {
            // Selenium opens a BiDi connection only when the webSocketUrl capability is enabled,
            // so the message points there.
            Assert.handleException(e, "Ошибка создания BiDi. Проверьте, что в опциях драйвера задано setCapability(\"webSocketUrl\", true)")
        }
    }


    /**
     * Настройка драйвера
     *
     * Перед выполнением настройки в лог записывается её описание
     *
     * @see Browser.setDriverSettings
     * @param message описание выполняемого действия
     * @param consumer консумер для изменения настроечного параметра драйвера
     * */
    //region setWebDriverSettings
    fun setWebDriverSettings(message: String, consumer: Consumer<WebDriver>): PageBase<T> {
        // The log line is written each time the composed consumer runs, just before the caller's
        // consumer. Nothing is logged by this call itself.
        val wrapperWebDriverConsumer =
                Consumer<WebDriver> { Logger.info("Настройка драйвера: " + message) }
                        .andThen(consumer)
        browser.setDriverSettings(wrapperWebDriverConsumer)
        return this
    } //endregion





    @JvmOverloads
    protected fun getElementByXpath(xpath: String, description: String, hidden: Boolean = false): Element
    {
        return try
        {
            // Only the xpath variants catch here. An exception thrown while building the locator
            // is reported with the element description and the xpath.
            Element(browser, ElementHelper(description, hidden).byXpath(xpath))
        }
        catch (e: Exception)
        {
            Assert.handleException(e, "У элемента \"$description\" задан невалидный xpath: $xpath")
        }
    }

    @JvmOverloads
    protected fun getElementByXpath(parent: Element, xpath: String, description: String, hidden: Boolean = false, shadow: Boolean = false): Element
    {
        return try
        {
            // shadow exists only on this overload, the xpath one with a parent. It is passed to
            // ElementHelper together with the parent.
            Element(browser, ElementHelper(description, hidden).byXpath(xpath).setParent(parent).setIsShadow(shadow))
        }
        catch (e: Exception)
        {
            Assert.handleException(e, "У элемента \"$description\" задан невалидный xpath: $xpath")
        }
    }

    @JvmOverloads
    protected fun getElementById(id: String, description: String, hidden: Boolean = false): Element
    {
        // Unlike the xpath variants, errors while building the element are not caught here and
        // reach the caller unchanged.
        return Element(browser, ElementHelper(description, hidden).byId(id))
    }


    @JvmOverloads
    protected fun getElementById(parent: Element, id: String, description: String, hidden: Boolean = false): Element
    {
        return Element(browser, ElementHelper(description, hidden).byId(id).setParent(parent))
    }


    @JvmOverloads
    protected fun getElementByClassName(className: String, description: String, hidden: Boolean = false): Element {
        return Element(browser, ElementHelper(description, hidden).byClassName(className))
    }


    @JvmOverloads
    protected fun getElementByClassName(parent: Element, className: String, description: String, hidden: Boolean = false): Element {
        return Element(browser, ElementHelper(description, hidden).byClassName(className).setParent(parent))
    }



    @JvmOverloads
    protected fun getElementByCssSelector(cssSelector: String, description: String, hidden: Boolean = false): Element {
        return Element(browser, ElementHelper(description, hidden).byCssSelector(cssSelector))
    }


    @JvmOverloads
    protected fun getElementByCssSelector(parent: Element, cssSelector: String, description: String, hidden: Boolean = false): Element {
        return Element(browser, ElementHelper(description, hidden).byCssSelector(cssSelector).setParent(parent))
    }


    @JvmOverloads
    protected fun getElementByLinkText(linkText: String, description: String, hidden: Boolean = false): Element {
        return Element(browser, ElementHelper(description, hidden).byLinkText(linkText))
    }


    @JvmOverloads
    protected fun getElementByLinkText(parent: Element, linkText: String, description: String, hidden: Boolean = false): Element {
        return Element(browser, ElementHelper(description, hidden).byLinkText(linkText).setParent(parent))
    }



    @JvmOverloads
    protected fun getElementByName(name: String, description: String, hidden: Boolean = false): Element {
        return Element(browser, ElementHelper(description, hidden).byName(name))
    }


    @JvmOverloads
    protected fun getElementByName(parent: Element, name: String, description: String, hidden: Boolean = false): Element {
        return Element(browser, ElementHelper(description, hidden).byName(name).setParent(parent))
    }



    @JvmOverloads
    protected fun getElementByPartialLinkText(partialLinkText: String, description: String, hidden: Boolean = false): Element {
        return Element(browser, ElementHelper(description, hidden).byPartialLinkText(partialLinkText))
    }


    @JvmOverloads
    protected fun getElementByPartialLinkText(parent: Element, partialLinkText: String, description: String, hidden: Boolean = false): Element {
        return Element(browser, ElementHelper(description, hidden).byPartialLinkText(partialLinkText).setParent(parent))
    }



    @JvmOverloads
    protected fun getElementByTagName(tagName: String, description: String, hidden: Boolean = false): Element {
        return Element(browser, ElementHelper(description, hidden).byTagName(tagName))
    }


    @JvmOverloads
    protected fun getElementByTagName(parent: Element, tagName: String, description: String, hidden: Boolean = false): Element {
        return Element(browser, ElementHelper(description, hidden).byTagName(tagName).setParent(parent))
    }






    @JvmOverloads
    protected fun getElementByRelativeLocator(locator: RelativeLocator.RelativeBy, description: String, hidden: Boolean = false): Element {
        return Element(browser, ElementHelper(description, hidden).byRelative(locator))
    }


    @JvmOverloads
    protected fun getElementByRelativeLocator(parent: Element, locator: RelativeLocator.RelativeBy, description: String, hidden: Boolean = false): Element {
        return Element(browser, ElementHelper(description, hidden).byRelative(locator).setParent(parent))
    }




    @JvmOverloads
    protected fun getElementByCustomLocator(locator: By, description: String, hidden: Boolean = false): Element {
        return Element(browser, ElementHelper(description, hidden).byCustom(locator))
    }


    @JvmOverloads
    protected fun getElementByCustomLocator(parent: Element, locator: By, description: String, hidden: Boolean = false): Element {
        return Element(browser, ElementHelper(description, hidden).byCustom(locator).setParent(parent))
    }





    /**
     * Класс для работы с диалоговым окном (Alert).
     *
     * Содержит методы подтверждения, отклонения, получения текста,
     * ввода текста и проверки наличия диалогового окна
     *
     * @param browser экземпляр [Browser]
     */
    class Alert<T: PageBase<T>> internal constructor(private val browser: Browser, private val pageBase: PageBase<T>)
    {
        /**
         * Следующая страница
         *
         * @return следующий конструктор страниц [T]
         * */
        fun and(): T {
            // Same unchecked cast as in open. A new Alert is built on each read of alert, so and()
            // returns the page it was read from.
            return pageBase as T
        }

        /**
         * Подтверждение диалогового окна
         */
        //region acceptAlert
        fun accept(): Alert<T>
        {
            val id: String = ContentHelper.createStepAndLogIt("Подтверждение диалогового окна")
            try
            {
                browser.acceptAlert()
            }
            catch (e: Exception)
            {
                Assert.fail(id, e)
            }
            AllureHelper.stopStepAsPassed(id)

            return this
        } //endregion


        /**
         * Отклонение диалогового окна
         */
        //region dismissAlert
        fun dismiss(): Alert<T>
        {
            val id: String = ContentHelper.createStepAndLogIt("Отклонение диалогового окна")
            try
            {
                browser.dismissAlert()
            }
            catch (e: Exception)
            {
                Assert.fail(id, e)
            }
            AllureHelper.stopStepAsPassed(id)

            return this
        } //endregion


        /**
         * Получение текста из диалогового окна.
         *
         * @return текст диалогового окна
         */
        @Suppress("unused")
        //region getText
        fun getText(): String
        {
            val id: String = ContentHelper.createStepAndLogIt("Получение текста из диалогового окна")
            // Initialised so that text is definitely assigned after try/catch.
            var text = ""
            try
            {
                text = browser.getAlertText()
            }
            catch (e: Exception)
            {
                Assert.fail(id, e)
            }
            Logger.info(text)
            AllureHelper.setParameterToStep("Текст", text, id).stopStepAsPassed(id)

            return text
        } //endregion


        /**
         * Вставить текст в поле ввода диалогового окна
         *
         * @param keys вводимый текст
         */
        @Suppress("unused")
        //region sendKeysToAlert
        fun sendKeys(keys: String): Alert<T>
        {
            val id: String = ContentHelper.createStepAndLogIt("Сообщение \"$keys\" в диалоговое окно")
            try
            {
                browser.sendKeysToAlert(keys)
            }
            catch (e: Exception)
            {
                Assert.fail(id, e)
            }
            AllureHelper.stopStepAsPassed(id)

            return this
        } //endregion


        /**
         * Проверка появления диалогового окна.
         */
        @Suppress("unused")
        //region exists
        fun exists(): Boolean
        {
            val id: String = ContentHelper.createStepAndLogIt("Проверка наличия диалогового окна")
            // Not finding an alert is a normal result. The step is marked passed either way, and
            // the outcome is only recorded as a parameter.
            val exists = browser.alertExists()
            val mes = if (exists) "найдено" else "не найдено"
            AllureHelper.setParameterToStep("Диалоговое окно", mes, id).stopStepAsPassed(id)
            Logger.info("Диалоговое окно $mes")
            return exists
        } //endregion
    }


    /**
     * Класс для работы с информацией о [Cookie].
     *
     * Содержит методы получения и управления [Cookie].
     *
     * @param browser экземпляр [Browser]
     * @see Cookie
     */
    class Cookies<T : PageBase<T>> internal constructor(private val browser: Browser, private val pageBase: PageBase<T>)
    {
        /**
         * Следующая страница
         *
         * @return следующий конструктор страниц: [T]
         * */
        fun and(): T {
            return pageBase as T
        }


        /**
         * Метод получения [Cookie] по наименованию
         * @param name имя cookie, которй вы хотите получить
         * @return [Cookie] по имени
         * @see Cookie
         */
        //region getCookie
        fun getCookie(name: String): Cookie?
        {
            val id: String = ContentHelper.createStepAndLogIt("Получение cookie $name")
            // null is a possible result and is logged and returned as is.
            var cookie: Cookie? = null
            try
            {
                cookie = browser.getCookie(name)
            }
            catch (e: Exception)
            {
                Assert.fail(id, e)
            }
            Logger.info(cookie)
            AllureHelper.setParameterToStep("Cookie", cookie, id).stopStepAsPassed(id)
            return cookie
        } //endregion


        /**
         * Метод установки [Cookie]
         *
         * @param cookie экземпляр  [Cookie], который нужно установить.
         * @see Cookie
         */
        //region setCookie
        fun setCookie(cookie: Cookie): Cookies<T>
        {
            // Logged before the step is opened. The cookie goes into the step as a parameter
            // rather than into its name.
            Logger.info("Установка cookie:" + ContentHelper.eol + "" + cookie)
            val id = AllureHelper.startStep(
                    "Установка cookie",
                    "Cookie", cookie
                                           )
            try
            {
                browser.setCookie(cookie)
            }
            catch (e: Exception)
            {
                Assert.fail(id, e)
            }
            AllureHelper.stopStepAsPassed(id)

            return this
        } //endregion

        /**
         * Метод удаления [Cookie]
         *
         * @param name имя [Cookie], который нужно удалить.
         * @see Cookie
         */
        //region deleteCookie
        fun deleteCookie(name: String): Cookies<T>
        {
            Logger.info("Удаление cookie: $name")
            val id = AllureHelper.startStep("Удаление cookie", "Cookie", name)
            try
            {
                browser.deleteCookie(name)
            }
            catch (e: Exception)
            {
                Assert.fail(id, e)
            }
            AllureHelper.stopStepAsPassed(id)
            return this
        } //endregion

        /**
         * Метод удаления [Cookie]
         *
         * @param cookie экземпляр  [Cookie], который нужно удалить
         * @see Cookie
         */
        //region deleteCookie
        fun deleteCookie(cookie: Cookie): Cookies<T>
        {
            Logger.info("Удаление cookie: $cookie")
            val id = AllureHelper.startStep(
                    "Удаление cookie",
                    "Cookie", cookie
                                           )
            try
            {
                browser.deleteCookie(cookie)
            }
            catch (e: Exception)
            {
                Assert.fail(id, e)
            }
            AllureHelper.stopStepAsPassed(id)
            return this
        } //endregion


        /**
         * Метод удаления всех [Cookie]
        */
        //region deleteAllCookies
        fun deleteAllCookies(): Cookies<T>
        {
            Logger.info("Удаление всех cookie")
            val id = AllureHelper.startStep("Удаление всех cookie")
            try
            {
                browser.deleteAllCookies()
            }
            catch (e: Exception)
            {
                Assert.fail(id, e)
            }
            AllureHelper.stopStepAsPassed(id)

            return this
        } //endregion


        /**
         * Получить все установленных cookie
         * @return Список всех [Cookie]
         * @see Cookie
         */
        //region getAllCookies
        fun getAllCookies(): List<Cookie>
        {
            val id: String = ContentHelper.createStepAndLogIt("Получение всех cookie")
            // try is used as an expression, so list needs no placeholder value.
            val list: List<Cookie> = try
            {
                browser.getCookies()
            }
            catch (e: Exception)
            {
                Assert.fail(id, e)
            }
            Logger.info(list)
            AllureHelper.setParameterToStep("Cookie", list, id).stopStepAsPassed(id)
            return list
        } //endregion

    }


    /**
     *
     * Класс для переключения на фреймы или обратно на главное окно.
     * Содержит методы, позволяющие переключаться на отдельный фрейм или обратно на главное окно.
     *
     * @param browser экземпляр [Browser]
     */
    class Frame<T: PageBase<T>> internal constructor(private val browser: Browser, private val pageBase: PageBase<T>)
    {
        /**
         * Следующая страница
         *
         * @return следующий конструктор страниц [T]
         * */
        fun and(): T {
            // Same unchecked cast as in open. A new Frame is built on each read of frame, so and()
            // returns the page it was read from.
            return pageBase as T
        }


        /**
         * Переключение на фрейм, находящийся в элементе.
         *
         * @param element элемент, в котором находится требуемый фрейм
         * @see Element
         */
        //region switchToFrame
        fun switchToFrame(element: Element): Frame<T>
        {
            val id: String = ContentHelper.createStepAndLogIt("Переключение на фрейм в элементе $element")

            try
            {
                // Passes the element's ElementHelper, not the Element itself.
                browser.switchToFrame(element.elementHelper)
            }
            catch (e: Exception)
            {
                Assert.fail(id, e)
            }
            AllureHelper.stopStepAsPassed(id)

            return this
        } //endregion


        /**
         * Переключение на фрейм по значению `name` или `id`
         *
         * @param nameOrId значение `name` или `id`
         */
        //region switchToFrameByNameOrId
        fun switchToFrame(nameOrId: String): Frame<T>
        {
            val id: String = ContentHelper.createStepAndLogIt("Переключение на фрейм по имени или id '$nameOrId'")

            try
            {
                browser.switchToFrame(nameOrId)
            }
            catch (e: Exception)
            {
                Assert.fail(id, e)
            }
            AllureHelper.stopStepAsPassed(id)

            return this
        } //endregion


        /**
         * Переключение на фрейм по индексу
         *
         * Значение индекса начинается с нуля
         *
         * @param index индекс фрейма
         */
        //region switchToFrameByIndex
        fun switchToFrame(index: Int): Frame<T>
        {
            val id: String = ContentHelper.createStepAndLogIt("Переключение на фрейм по индексу '$index'")

            try
            {
                // The index counts from zero among the frames of the current context.
                browser.switchToFrame(index)
            }
            catch (e: Exception)
            {
                Assert.fail(id, e)
            }
            AllureHelper.stopStepAsPassed(id)

            return this
        } //endregion


        /**
         * Переключение фокуса на основной контент веб-страницы.
         *
         * Этот метод нужно использовать при переключении с фрейма, чтобы вернуть фокус на главное окно
         */
        //region switchToDefaultContent
        fun switchToDefaultContent(): Frame<T>
        {
            val id: String = ContentHelper.createStepAndLogIt("Переключение из фрейма на основной контент")

            try
            {
                // This returns to the top document whatever the nesting depth. switchToParentFrame
                // goes up only one level.
                browser.switchToDefaultContent()
            }
            catch (e: Exception)
            {
                Assert.fail(id, e)
            }
            AllureHelper.stopStepAsPassed(id)

            return this
        } //endregion


        /**
         * Переключение на родительский фрейм для текущего фрейма.
         *
         * Если текущий фрейм является вложенным, то этот метод переключит фокус на родительский фрейм
         */
        //region switchToParentFrame
        fun switchToParentFrame(): Frame<T>
        {
            val id: String = ContentHelper.createStepAndLogIt("Переключение из фрейма на родительский фрейм")

            try
            {
                browser.switchToParentFrame()
            }
            catch (e: Exception)
            {
                Assert.fail(id, e)
            }
            AllureHelper.stopStepAsPassed(id)

            return this
        } //endregion

    }


    /**
     * Класс для переключения между закладками и окнами. Может создавать новые закладки и окна.
     *
     * Также позволяет сделать скриншот веб-страницы, получить её заголовок и URL,
     * управлять размером и положением окна браузера.
     *
     * @param browser экземпляр [Browser]
     */
    class Window<T: PageBase<T>> internal constructor(private val browser: Browser, private val pageBase: PageBase<T>)
    {

        /**
         * Текущая или следующая страница
         *
         * @return текущий или следующий конструктор страниц [T]
         * */
        fun and(): T {
            // Same unchecked cast as in open. A new Window is built on each read of window, so
            // and() returns the page it was read from.
            return pageBase as T
        }


        /**
         * Метод открытия новой закладки
         *
         * Если открытие новой закладки недоступно,
         * то происходит попытка открытия нового окна функцией JavaScript и переход на него
         */
        //region openNewTab
        fun openNewTab(): Window<T>
        {
            AllureHelper.runStep(Logger.info("Открытие новой вкладки"))
            {
                try
                {
                    return@runStep this.browser.openNewTab()
                }
                catch (e: Exception)
                {
                    // If the native call fails, its exception is only logged at debug level. A
                    // window.open script runs instead, and focus then moves to the last tab. If
                    // this fallback throws, the exception leaves runStep uncaught.
                    Logger.debug(e)
                    this.browser.executeJavaScript<Any>(ContentHelper.JavaScripts.windowOpen())
                    return@runStep this.browser.switchToLastTab()
                }
            }
            return this
        } //endregion


        /**
         * Метод открытия нового окна
         *
         * Если открытие нового окна недоступно,
         * то происходит попытка открытия нового окна функцией JavaScript и переход на него
         */
        @Suppress("unused")
        //region openNewWindow
        fun openNewWindow(): Window<T>
        {
            AllureHelper.runStep(Logger.info("Открытие нового окна"))
            {
                try
                {
                    return@runStep this.browser.openNewWindow()
                }
                catch (e: Exception)
                {
                    // Uses the same script fallback as openNewTab.
                    Logger.debug(e)
                    this.browser.executeJavaScript<Any>(ContentHelper.JavaScripts.windowOpen())
                    return@runStep this.browser.switchToLastTab()
                }
            }
            return this
        } //endregion


        /**
         * Закрыть вкладку или окно и перейти на первую
         */
        //region closeTabAndSwitchToFirst
        fun closeTabAndSwitchToFirst(): Window<T>
        {
            // The title is read with needLog false, so no nested step appears in the report. When
            // the browser is not started, no driver call is made and the title is left out of the
            // step name.
            val pageTitle = if (this.browser.isStarted) this.getPageTitle(false) else null

            val id: String = ContentHelper.createStepAndLogIt(
                    "Закрытие вкладки или окна" + (if (pageTitle.isNullOrEmpty()) "" else " '$pageTitle'"))
            if (this.browser.tabsCount() > 1)
                Logger.info("Количество открытых вкладок и окон до закрытия: " + this.browser.tabsCount())

            // These counts are only logged. Browser.closeTab is called whatever the count, so what
            // happens to a single remaining tab is decided there.
            if (this.browser.tabsCount() == 1)
                Logger.warn("Количество открытых вкладок и окон до закрытия: 1. Вкладка или окно не закрывается")

            try
            {
                this.browser.closeTab()
                // After closing, the driver still points at the closed handle, and commands fail
                // until it switches. Switching to the first tab right away gives later steps a
                // live window.
                this.browser.switchToFirstTab()
            }
            catch (e: Exception)
            {
                Assert.fail(id, e)
            }
            AllureHelper.stopStepAsPassed(id)

            return this
        } //endregion


        /**
         * Закрыть вкладку или окно и перейти на последнюю
         */
        @Suppress("unused")
        //region closeTabAndSwitchToLast
        fun closeTabAndSwitchToLast(): Window<T>
        {
            // The title is read the same way as in closeTabAndSwitchToFirst.
            val pageTitle = if (this.browser.isStarted) this.getPageTitle(false) else null

            val id: String = ContentHelper.createStepAndLogIt(
                    "Закрытие вкладки или окна" + (if (pageTitle.isNullOrEmpty()) "" else " '$pageTitle'"))
            if (this.browser.tabsCount() > 1)
                Logger.info("Количество открытых вкладок и окон до закрытия: " + this.browser.tabsCount())

            if (this.browser.tabsCount() == 1)
                Logger.warn("Количество открытых вкладок и окон до закрытия: 1. Вкладка или окно не закрывается")


            try
            {
                this.browser.closeTab()
                // As in closeTabAndSwitchToFirst, but the last remaining tab becomes current.
                this.browser.switchToLastTab()
            }
            catch (e: Exception)
            {
                Assert.fail(id, e)
            }
            AllureHelper.stopStepAsPassed(id)

            return this
        } //endregion


        /**
         * Метод перехода на полседнюю открытую вкладку или окно
         */
        //region switchToLastTab
        @Suppress("unused")
        fun switchToLastTab(): Window<T>
        {
            val id: String = ContentHelper.createStepAndLogIt("Переход на последнюю открытую вкладку или окно")

            try
            {
                this.browser.switchToLastTab()
            }
            catch (e: Exception)
            {
                Assert.fail(id, e)
            }
            AllureHelper.stopStepAsPassed(id)

            return this
        } //endregion


        /**
         * Метод перехода на следующую относительно текущей открытую вкладку или окно
         */
        @Suppress("unused")
        //region switchToNextTab
        fun switchToNextTab(): Window<T>
        {
            val id: String = ContentHelper.createStepAndLogIt("Переход на следующую открытую вкладку или окно")

            try
            {
                this.browser.switchToNextTab()
            }
            catch (e: Exception)
            {
                Assert.fail(id, e)
            }
            AllureHelper.stopStepAsPassed(id)

            return this
        } //endregion


        /**
         * Метод перехода на предыдущую относительно текущей открытую вкладку или окно
         */
        @Suppress("unused")
        //region switchToPreviousTab
        fun switchToPreviousTab(): Window<T>
        {
            val id: String = ContentHelper.createStepAndLogIt("Переход на предыдущую открытую вкладку или окно")

            try
            {
                this.browser.switchToPreviousTab()
            }
            catch (e: Exception)
            {
                Assert.fail(id, e)
            }
            AllureHelper.stopStepAsPassed(id)

            return this
        } //endregion


        /**
         * Метод перехода на первую открытую вкладку или окно
         */
        @Suppress("unused")
        //region switchToFirstTab
        fun switchToFirstTab(): Window<T>
        {
            val id: String = ContentHelper.createStepAndLogIt("Переход на первую вкладку или окно")

            try
            {
                this.browser.switchToFirstTab()
            }
            catch (e: Exception)
            {
                Assert.fail(id, e)
            }
            AllureHelper.stopStepAsPassed(id)

            return this
        } //endregion


        /**
         * Получение количества открытых вкладок и окон
         *
         * @return количество открытых вкладок и окон
         */
        //region tabsCount
        fun getTabsCount(): Int
        {
            val message = "Получение количества открытых вкладок и окон"
            val id = AllureHelper.startStep(message)

            // Initialised so that count is definitely assigned after try/catch.
            var count = 0
            try
            {
                count = this.browser.tabsCount()
            }
            catch (e: Exception)
            {
                Assert.fail(id, e)
            }
            Logger.info("$message: $count")
            AllureHelper.setParameterToStep("Количество", count, id).stopStepAsPassed(id)

            return count
        } //endregion


        /**
         * Получить размер окна веб-браузера
         *
         * Нужно лишь для информационной цели
         *
         * @return [Dimension]
         * @see Dimension
         */
        //region getSize
        fun getSize(): Dimension
        {
            val message = "Получение размера окна браузера"
            return AllureHelper.runStep(message) {
                var size: Dimension? = null
                try
                {
                    size = this.browser.getWindowSize()
                    AllureHelper.setParameterToStep("Ширина", size.width)
                    AllureHelper.setParameterToStep("Высота", size.height)
                    Logger.info("$message:" + ContentHelper.eol + size)
                }
                catch (e: Exception)
                {
                    Logger.info(message)
                    Logger.debug(e)
                    // The step fails with the driver's own error, not with a cast of the null size.
                    throw e
                }
                return@runStep size as Dimension
            } as Dimension
        } //endregion


        /**
         * Получить размер страницы веб-браузера
         *
         * Нужно лишь для информационной цели
         *
         * @return [Dimension]
         * @see Dimension
         */
        //region getPageSize
        fun getPageSize(): Dimension?
        {
            val message = "Получение размера страницы"
            return AllureHelper.runStep(message) {
                // Stays null when the read fails, so this method returns null instead of failing
                // the test. The error is only logged at debug level.
                var size: Dimension? = null
                try
                {
                    size = this.browser.getPageSize()
                    AllureHelper.setParameterToStep("Ширина", size.width)
                    AllureHelper.setParameterToStep("Высота", size.height)
                    Logger.info("$message:" + ContentHelper.eol + size)
                }
                catch (e: Exception)
                {
                    Logger.info(message)
                    Logger.debug(e)
                }
                return@runStep size
            }
        } //endregion


        /**
         * Изменить размер окна веб-браузера
         *
         * @param height новая высота окна с веб-страницей
         * @param width новая ширина окна с веб-страницей
         */
        //region setSize
        fun setSize(width: Int, height: Int): Window<T>
        {
            val message = "Изменение размера окна браузера"
            val id = AllureHelper.startStep(message, "Ширина", width, "Высота", height)
            Logger.info("$message: ширина - $width, высота - $height")

            // A failure here is logged at debug level only, and the step is still marked passed.
            // The caller cannot tell whether the size changed.
            try
            {
                browser.setWindowSize(width, height)
            }
            catch (e: Exception)
            {
                Logger.debug(e)
            }
            AllureHelper.stopStepAsPassed(id)

            return this
        } //endregion


        /**
         * Получить позицию текущего окна веб-браузера на экране
         *
         * @return [Point] точку, которая соответствует позиции окна
         * @see Point
         */
        //region getPosition
        fun getPosition(): Point?
        {
            val message = "Получение положения окна браузера"
            return AllureHelper.runStep(message) {
                // As in getPageSize, a failed read returns null and is logged at debug level only.
                var point: Point? = null
                try
                {
                    point = this.browser.getWindowPosition()
                    AllureHelper.setParameterToStep("x", point.x)
                    AllureHelper.setParameterToStep("y", point.y)
                    Logger.info("$message:" + ContentHelper.eol + point)
                }
                catch (e: Exception)
                {
                    Logger.info(message)
                    Logger.debug(e)
                }
                return@runStep point
            }
        } //endregion


        /**
         * Изменить положение окна браузера
         *
         * @param x новое координатное значение x
         * @param y новое координатное значение y
         */
        //region setPosition
        fun setPosition(x: Int, y: Int): Window<T>
        {
            val message = "Изменение положения окна браузера"
            val id = AllureHelper.startStep(message, "x", x, "y", y)
            Logger.info("$message: x - $x, y - $y")

            // Failures are handled as in setSize: debug log only, and the step is still marked
            // passed.
            try
            {
                browser.setWindowPosition(x, y)
            }
            catch (e: Exception)
            {
                Logger.debug(e)
            }
            AllureHelper.stopStepAsPassed(id)

            return this
        } //endregion


        /**
         * Свернуть окно или вкладку браузера
         */
        //region minimize
        @Suppress("unused")
        fun minimize(): Window<T>
        {
            AllureHelper.runStep(Logger.info("Сворачивание окна браузера"))
            {
                // Errors are only logged at debug level, so a window manager that refuses to
                // minimise does not fail the test.
                try
                {
                    return@runStep this.browser.minimizeWindow()
                }
                catch (e: Exception)
                {
                    Logger.debug(e)
                }
            }
            return this
        } //endregion


        /**
         * Развернуть окно браузера на весь экран
         */
        //region maximize
        @Suppress("unused")
        fun maximize(): Window<T>
        {
            AllureHelper.runStep(Logger.info("Разворачивание окна браузера на весь экран"))
            {
                // Errors are only logged at debug level, as in minimize.
                try
                {
                    return@runStep this.browser.maximizeWindow()
                }
                catch (e: Exception)
                {
                    Logger.debug(e)
                }
            }
            return this
        } //endregion


        /**
         * Открыть окно браузера в полноэкранном режиме
         */
        //region fullscreen
        @Suppress("unused")
        fun setFullscreen(): Window<T>
        {
            AllureHelper.runStep(Logger.info("Перевод окна браузера в полноэкранный режим"))
            {
                // Errors are only logged at debug level, as in minimize.
                try
                {
                    return@runStep this.browser.fullscreen()
                }
                catch (e: Exception)
                {
                    Logger.debug(e)
                }
            }
            return this
        } //endregion


        /**
         * Изменить масштаб веб-страницы в окне браузера
         *
         * @param percentage величина в процентах для изменения масштаба экрана
         */
        //region zoom
        @Suppress("unused")
        @JvmOverloads
        fun zoom(percentage: Int = 100): Window<T>
        {
            AllureHelper.runStep(Logger.info("Изменение масштаба браузера"))
            {
                // Errors are only logged at debug level. percentage defaults to 100.
                try
                {
                    return@runStep this.browser.zoomScreen(percentage)
                }
                catch (e: Exception)
                {
                    Logger.debug(e)
                }
            }
            return this
        } //endregion


        /**
         * Сделать скриншот текущей страницы
         *
         * @param fullPage полный ли нужно сделать скриншот
         * @return полученный скриншот или null, если браузер не запущен
         */
        //region takeScreenshot
        @JvmOverloads
        fun takeScreenshot(fullPage: Boolean = true): File?
        {
            val pageTitle = if (this.browser.isStarted) this.getPageTitle(false) else null

            val message = "Создание скриншота страницы" + (if (pageTitle.isNullOrEmpty()) "" else " '$pageTitle'")
            val id: String = AllureHelper.startStep(message)

            var file: File? = null

            // No screenshot is taken when the browser is not started, and null is returned.
            if (this.browser.isStarted)
            {
                Logger.info(message)
                // The file name is built from createFilePath with ".png" appended. fullPage
                // defaults to true.
                file = this.browser.saveScreenshot(ContentHelper.createFilePath() + ".png", fullPage)
                AllureHelper.stopStepAsPassed(id)
            }
            else
            {
                AllureHelper.setParameterToStep("warn", "Браузер не запущен", id).stopStepAsSkipped(id)
                Logger.warn("$message${ContentHelper.eol}браузер не запущен")
            }

            return file
        } //endregion


        /**
         * Сохранить текущую страницу в PDF-файл
         */
        @Suppress("unused")
        //region savePageAsPdf
        fun savePageAsPdfFile(): Window<T>
        {
            // No report step or log is made here, and any exception from the browser reaches the
            // caller unchanged.
            this.browser.savePageAsPdfFile()

            return this
        } //endregion


        /**
         * Получить текущий URL адрес веб-страницы
         *
         * @return URL адрес текущей веб-страницы
         */
        //region url
        fun getUrl(): String
        {
            return this.browser.url(true)
        } //endregion


        /**
         * Получить исходный код страницы
         *
         */
        //region getPageSource
        fun getPageSource(): String?
        {
            return this.browser.pageSource()
        } //endregion


        /**
         * Получить заголовок веб-страницы
         *
         * @return заголовок текущей веб-страницы
         */
        //region getPageTitle
        fun getPageTitle(): String
        {
            // A null title from a failed read becomes an empty string here.
            return this.getPageTitle(true) ?: ""
        } //endregion


        private fun getPageTitle(needLog: Boolean): String?
        {
            // With needLog false, no step is opened and nothing is logged. Callers use this form
            // to put the title into their own step name.
            val id = if (needLog) AllureHelper.startStep("Получение заголовка страницы") else null
            var pageTitle: String? = null
            try
            {
                pageTitle = this.browser.pageTitle()
            }
            catch (e: Exception)
            {
                // A failed read is logged at debug level only and yields null.
                Logger.debug(e)
            }
            if (id != null)
            {
                Logger.info("Получение заголовка страницы: ${ContentHelper.eol}$pageTitle")
                AllureHelper.setParameterToStep("Заголовок страницы", pageTitle, id).stopStepAsPassed(id)
            }
            return pageTitle
        }
    }


    /**
     * Класс с различными JS-функциями.
     *
     * @param browser экземпляр [Browser]
     */
    class JSExecutor<T: PageBase<T>> internal constructor(private val browser: Browser, private val pageBase: PageBase<T>)
    {
        /**
         * Следующая страница
         *
         * @return следующий конструктор страниц [T]
         * */
        fun and(): T {
            // Same unchecked cast as in open. A new JSExecutor is built on each read of
            // javaScriptExecutor, so and() returns the page it was read from.
            return pageBase as T
        }

        /**
         * Выполнить JavaScript.
         *
         * @param <T> возвращаемый тип
         * @param script содержимое функции
         * @param args аргументы, передаваемые функции
         * @return результат выполнения функции
         */
        //region executeScript
        fun <T> executeScript(script: String, vararg args: Any?): T?
        {
            val id = AllureHelper.startStep(
                    "Выполнение JavaScript",
                    "Скрипт",  script
                                           )
            // Only a non-empty argument array is recorded, so a script run without arguments shows
            // no empty "Аргументы" parameter in the report.
            if (args.isNotEmpty())
                AllureHelper.setParameterToStep("Аргументы", args.toList(), id)

            // The vararg is spread with * so the script receives each argument on its own. Without
            // the spread it would receive one array.
            val result = browser.executeJavaScript<T>(true, false, script, *args)

            AllureHelper.setParameterToStep("Результат", result, id).stopStepAsPassed(id)
            return result
        } //endregion


        /**
         * Выполнить JavaScript в асинхронном режиме.
         *
         * @param <T> возвращаемый тип
         * @param script содержимое функции
         * @param args аргументы, передаваемые функции
         * @return результат выполнения функции
         */
        //region executeScriptAsync
        fun <T> executeScriptAsync(script: String, vararg args: Any?): T?
        {
            val id = AllureHelper.startStep(
                    "Выполнение JavaScript",
                    "Скрипт",  script
                                           )
            if (args.isNotEmpty())
                AllureHelper.setParameterToStep("Аргументы", args.toList(), id)

            val result = browser.executeJavaScriptAsync<T>(true,
                                                           false,
                                                           script,
                                                           *args)

            AllureHelper.setParameterToStep("Результат", result, id).stopStepAsPassed(id)
            return result
        } //endregion

        /**
         * Выполнить прикреплённый JavaScript по id.
         *
         * @param <T> возвращаемый тип
         * @param scriptId id скрипта, присвоенный при прикреплении
         * @param args аргументы, передаваемые функции
         * @return результат выполнения функции или null, если скрипт с таким id не найден
         */
        //region executeScriptById
        fun <T> executeScript(scriptId: Int, vararg args: Any?): T?
        {
            val message = "Выполнение JavaScript с id $scriptId"
            val id: String = AllureHelper.startStep(message)
            if (args.isNotEmpty())
                AllureHelper.setParameterToStep("Аргументы", args.toList(), id)

            // Список аргументов без обрамляющих скобок
            val argsStr = args.toList().toString().let {
                // This drops the brackets of List.toString. Arguments 1 and "a" give "[1, a]",
                // which becomes "1, a". With no arguments "[]" becomes "", and the line is left
                // out of the log below anyway.
                it.substring(1, it.length - 1) }

            var logInfo = "$message" +
                          (if (args.isEmpty()) "" else ContentHelper.eol + "Аргументы: " + argsStr) +
                          ContentHelper.eol

            var result: T? = null
            // An unknown id is not treated as an error. The script is not run, null is returned
            // and the step is marked passed, just as for a script that returned null.
            if (this.pageBase.scriptKeyMap.containsKey(scriptId))
            {
                // The arguments are spread the same way as in executeScript.
                result = browser.executeJavaScriptByKey(id, pageBase.scriptKeyMap[scriptId] as ScriptKey, *args)
                logInfo += "Результат: $result"
                Logger.info(logInfo)
            }
            else
            {
                logInfo += "Скрипт с таким id не найден"
                Logger.info(logInfo)
            }
            AllureHelper.setParameterToStep("Результат", result, id).stopStepAsPassed(id)
            return result
        } //endregion


        /**
         * Метод прикрепления JavaScript функции к текущей сессии драйвера
         * @param script непосредсвеннно исполняемый JavaScript
         * @return id прикреплённого скрипта
         */
        //region pinScript
        fun pinScript(script: String): Int
        {
            val id = AllureHelper.startStep(
                    "Прикрепление скрипта к текущей сессии драйвера",
                    "Скрипт",  script
                                           )

            // Initialised because the assignment inside try may not run. An id of 0 lands in the
            // map only when a key's hash code is 0.
            var scriptId = 0

            try
            {
                val scriptKey = browser.pinJavascript(script)
                // The id is the absolute value of the key's hash code. Hashes of -73 and 73 both
                // give 73, so keys whose hashes are equal or differ only in sign get the same id,
                // and the later pin replaces the earlier entry. Int.MIN_VALUE keeps its sign under
                // absoluteValue, so an id can be negative.
                scriptId = scriptKey.hashCode().absoluteValue
                // The map belongs to the page object, not to this executor. A fresh JSExecutor is
                // built on every read of javaScriptExecutor, so ids pinned through one instance
                // still work through the next one on the same page. Another page object does not
                // see them.
                pageBase.scriptKeyMap[scriptId] = scriptKey

                Logger.info("Прикрепление скрипта к текущей сессии драйвера" +
                                    "${ContentHelper.eol}Скрипт: $script${ContentHelper.eol}" +
                                    "Получен id $scriptId")
                AllureHelper.setParameterToStep("Id скрипта", scriptId, id)
            }
            catch (e: Exception)
            {
                Assert.fail(id, e)
            }

            AllureHelper.stopStepAsPassed(id)

            return scriptId
        } //endregion

        /**
         * Метод открепления JavaScript функции от текущей сессии драйвера
         *
         * @see pinScript
         * @param scriptId id прикрепленного скрипта
         */
        //region unpinScript
        fun unpinScript(scriptId: Int): JSExecutor<T>
        {
            val id: String = ContentHelper.createStepAndLogIt("Открепление скрипта с Id $scriptId от текущей сессии драйвера")
            try
            {
                // An id that was never pinned, or was already unpinned, is ignored without any
                // message.
                if (pageBase.scriptKeyMap.containsKey(scriptId))
                {
                    val scriptKey = pageBase.scriptKeyMap[scriptId]
                    // The entry leaves the map before unpinning, so the id is gone even if
                    // unpinJavascript then throws. That exception is swallowed below and the step
                    // is still marked passed.
                    pageBase.scriptKeyMap.remove(scriptId)
                    scriptKey?.let { browser.unpinJavascript(it) }
                }
            }
            catch (e: Exception)
            {
                // ошибки открепления не прерывают шаг
            }
            AllureHelper.stopStepAsPassed(id)
            return this
        } //endregion
    }
}
