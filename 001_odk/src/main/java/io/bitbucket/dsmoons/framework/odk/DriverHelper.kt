package io.bitbucket.dsmoons.framework.odk

import io.bitbucket.dsmoons.framework.odk.ContentHelper.durationToString
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.time.Duration
import java.util.Base64
import java.util.concurrent.Callable
import java.util.function.Consumer
import org.openqa.selenium.Alert
import org.openqa.selenium.Cookie
import org.openqa.selenium.Dimension
import org.openqa.selenium.JavascriptExecutor
import org.openqa.selenium.OutputType
import org.openqa.selenium.Point
import org.openqa.selenium.PrintsPage
import org.openqa.selenium.ScriptKey
import org.openqa.selenium.SearchContext
import org.openqa.selenium.StaleElementReferenceException
import org.openqa.selenium.TakesScreenshot
import org.openqa.selenium.WebDriver
import org.openqa.selenium.WebElement
import org.openqa.selenium.WindowType
import org.openqa.selenium.bidi.BiDi
import org.openqa.selenium.bidi.HasBiDi
import org.openqa.selenium.bidi.browsingcontext.BrowsingContext
import org.openqa.selenium.bidi.browsingcontext.CaptureScreenshotParameters
import org.openqa.selenium.devtools.DevTools
import org.openqa.selenium.devtools.HasDevTools
import org.openqa.selenium.firefox.FirefoxDriver
import org.openqa.selenium.interactions.Actions
import org.openqa.selenium.logging.Logs
import org.openqa.selenium.print.PrintOptions
import org.openqa.selenium.remote.Augmenter
import org.openqa.selenium.support.ui.WebDriverWait

/**
 * Holds one lazily created WebDriver. driverCallable runs on the first access to webDriver, and
 * quit() clears the driver so a later access creates a new one.
 */
@Suppress("PrivatePropertyName", "MemberVisibilityCanBePrivate", "unused", "DEPRECATION")
open class DriverHelper (private var driverCallable: Callable<WebDriver>) {

    /**
     * Set when the first driver is created and never reset. JavaScript, screenshot and PDF methods
     * check it so they never start a browser on their own.
     */
    internal var isStarted = false
    private var driver : WebDriver? = null
    /**
     * null means not yet detected; the value is set on the first screenshot and kept afterwards.
     */
    private var isHeadless : Boolean? = null


    /**
     * Filled only while the driver is not started. Every driver that webDriver creates gets all of
     * these applied.
     */
    private val webDriverSettingsConsumers = ArrayList<Consumer<WebDriver>>()

    private var userAgent = ""

    /**
     * A new Actions is built on every access, so queued actions are not shared between callers.
     */
    protected val getActions get() = Actions(webDriver)

    protected val getUserAgent : String get() {
        // "" means not read yet. A failed read, or one before start, stays "" and is retried on
        // the next access.
        if (userAgent == "") {
            userAgent = try {
                executeJavaScript<String>(ContentHelper.JavaScripts.getUserAgent()) ?: ""
            } catch (_ : Exception) { "" }
        }
        return userAgent
    }

    /**
     * Возвращает текущий драйвер - WebDriver, при необходимости, создает его
     */
    private val webDriver : WebDriver get() {
        if (driver == null) {
            try {
                Logger.debug("Создание драйвера")
                //Создать драйвер
                driver = driverCallable.call()
                Logger.debug("Драйвер создан")
            } catch (e : Exception) {
                Assert.handleException(e, "Ошибка создания драйвера")
            }
            //Применить дополнительные настройки драйвера
            webDriverSettingsConsumers.forEach {
                try {
                    // Consumers run in the order they were added, before maximize. A failing one
                    // is logged and skipped, and the remaining consumers still run.
                    it.accept(driver!!)
                } catch (e : Exception) {
                    Logger.debug("Ошибка применения настроек WebDriver", e)
                }
            }
            //Максимизировать окно браузера
            try {
                // If creation failed and driver is still null, the !! throws NullPointerException,
                // which goes to the creation error handler. Any other maximize failure is only
                // logged and the driver is still used.
                driver!!.manage().window().maximize()
            } catch (npe : NullPointerException) {
                Assert.handleException(npe, "Ошибка создания драйвера")
            } catch (e : Exception) {
                Logger.debug(e)
            }
            // quit() clears driver but leaves this flag true. The next access to webDriver
            // therefore creates a fresh driver and runs the stored consumers again.
            isStarted = true
        }
        return driver as WebDriver
    }

    /**
     * Возращает экземпляр JavascriptExecutor
     */
    private val jsExecutor get() = webDriver as JavascriptExecutor

    /**
     * Завершение работы драйвера
     */
    internal fun quit() {
        // Logs are read before quit(), while the session still exists. addWebDriverLogsToReport
        // reads the driver field directly, so it never creates a driver.
        if (driver != null) {
            //Логи WebDriver
            if (SettingsHelper.addWebDriverLogsToReport) addWebDriverLogsToReport()
            try {
                Logger.debug("Завершение работы браузера")
                driver?.quit()
            } catch (e : Exception) {
                Logger.debug("Ошибка при попытке закрыть браузер", e)
            }
        }
        // Cleared even when quit() threw, so a session that failed to close is not reused.
        driver = null
    }


    //<editor-fold desc="Методы - навигация">

    /**
     * Возвращает активный элемент
     */
    protected fun switchToActiveElement() = webDriver.switchTo().activeElement()!!

    /**
     * Переход по указанному URL
     */
    internal fun navigate(url : String) = webDriver.get(url)

    /**
     * Переход по указанному URL
     */
    internal fun navigate(url : URL) = webDriver.navigate().to(url)

    /**
     * Переход на предыдущую страницу
     */
    internal fun navigateBack() = webDriver.navigate().back()

    /**
     * Переход на следующую страницу
     */
    internal fun navigateForward() = webDriver.navigate().forward()

    /**
     * Обновить текущую страницу
     */
    internal fun refresh() = webDriver.navigate().refresh()

    /**
     * Возвращает ссылку по адресной строке браузера
     *
     * @param needLog Нужно ли писать результат в лог
     */
    internal fun url(needLog : Boolean) : String {

        var result : String

        val logMessage = "Получение ссылки из адресной строки браузера"

        // stepId is null when no report step was opened, and it gates the result reporting below.
        val stepId: String? = if (needLog) {
            AllureHelper.startStep(Logger.info(logMessage))
        } else {
            Logger.debug(logMessage)
            null
        }

        result = try {
            // A failed read returns "" instead of failing the test.
            webDriver.currentUrl!!
        } catch (e : Exception) { "" }

        if (stepId != null) {
            Logger.info(result)
            AllureHelper.setParameterToStep("Ссылка", result, stepId)
            AllureHelper.stopStepAsPassed(stepId)
        }

        return result
    }

    /**
     * Возвращает исходный код страницы
     */
    internal fun pageSource() : String? {
        val stepId = ContentHelper.createStepAndLogIt("Получение исходного кода страницы")

        val result = try {
            webDriver.pageSource
        } catch (e : Exception) {
            Assert.handleException(stepId, e)//Ошибка в тесте
        }

        AllureHelper.stopStepAsPassed(stepId)
        return result
    }


    /**
     * Возвращает заголовок страницы
     */
    internal fun pageTitle() : String? = webDriver.title
    //</editor-fold>


    //<editor-fold desc="Методы - JavaScript">

    /**
     * Выполнение JavaScript
     */
    internal fun <T> executeJavaScript(js : String, vararg args : Any?) = executeJavaScript<T>(false, false, js, *args)

    /**
     * Выполнение JavaScript
     */
    internal fun <T> executeJavaScript(needLog : Boolean, needThrow : Boolean, js: String, vararg args: Any?) : T? {
        var result : T? = null

        // Guarded by isStarted so running a script never creates the browser. Before start the
        // result is null and nothing is thrown, even with needThrow.
        if (isStarted) {
            try {
                // The cast to T is unchecked because T is erased, so a type mismatch shows up
                // where the caller uses the value, not here. Unless needThrow is set, any failure
                // leaves the result null.
                result = jsExecutor.executeScript(js, *args) as T

                // Strips the brackets from the list text: arguments 1 and "a" are logged as "1,
                // a".
                val argMessage = if (args.isEmpty()) ""
                else "${ContentHelper.eol}Аргументы: ${args.toList().toString().run { substring(1, length - 1) }}"
                val logMessage = "Выполнение JavaScript '$js'$argMessage${ContentHelper.eol}Результат: $result"

                if (needLog) Logger.info(logMessage)
                else Logger.debug(logMessage)

            } catch (e : Exception) {
                if (needThrow) throw e
            }
        } else {
            Logger.warn("Выполнение JavaScript '$js':${ContentHelper.eol}браузер не запущен")
        }
        return result
    }

    /**
     * Выполнение JavaScript (асинхронно)
     */
    internal fun <T> executeJavaScriptAsync(needLog : Boolean, needThrow : Boolean, js: String, vararg args: Any?) : T? {
        var result : T? = null

        if (isStarted) {
            try {
                result = jsExecutor.executeAsyncScript(js, *args) as T

                val argMessage = if (args.isEmpty()) ""
                else "${ContentHelper.eol}Аргументы: ${args.toList().toString().run { substring(1, length - 1) }}"
                val logMessage = "Выполнение JavaScript '$js'$argMessage${ContentHelper.eol}Результат: ${result ?: "null"}"

                if (needLog) Logger.info(logMessage)
                else Logger.debug(logMessage)

            } catch (e : Exception) {
                if (needThrow) throw e
            }
        } else {
            Logger.warn("Выполнение JavaScript '$js':${ContentHelper.eol}браузер не запущен")
        }
        return result
    }

    /**
     * Выполнение ранее прикрепленного JavaScript
     */
    internal fun <T> executeJavaScriptByKey(stepId: String, scriptKey: ScriptKey, vararg args: Any?) : T? {
        // There is no return after the try, so both Assert calls must end the method without
        // returning. IllegalArgumentException goes to handleException; every other exception goes
        // to fail.
        try {
            return jsExecutor.executeScript(scriptKey, *args) as T
        } catch (e : IllegalArgumentException) {
            Assert.handleException(stepId, e)//Ошибка в тесте
        } catch (e : Exception) {
            Assert.fail(stepId, e)
        }
    }

    /**
     * Прикрепление JavaScript
     */
    internal fun pinJavascript(script : String) : ScriptKey = jsExecutor.pin(script)

    /**
     * Открепление JavaScript
     */
    internal fun unpinJavascript(key : ScriptKey) = jsExecutor.unpin(key)
    //</editor-fold>


    //<editor-fold desc="Методы - управление окнами, табами, всплывающими окнами">

    /**
     * Переключение на указанный фрейм по WebElement
     */
    internal fun switchToFrame(frameElement: ElementHelper): WebDriver? = findElement(frameElement)
            ?. run { webDriver.switchTo().frame(this) }

    /**
     * Переключение на указанный фрейм по имени или идентификатору
     */
    internal fun switchToFrame(nameOrId: String) = webDriver.switchTo().frame(nameOrId)

    /**
     * Переключение на указанный фрейм по индексу
     */
    internal fun switchToFrame(index: Int) = webDriver.switchTo().frame(index)

    /**
     * Переключение на родительский фрейм
     */
    internal fun switchToParentFrame() = webDriver.switchTo().parentFrame()

    /**
     * Переключение на основное окно браузера
     */
    internal fun switchToDefaultContent() = webDriver.switchTo().defaultContent()

    /**
     * Открытие нового таба
     */
    internal fun openNewTab() = webDriver.switchTo().newWindow(WindowType.TAB)

    /**
     * Открытие нового окна
     */
    internal fun openNewWindow() = webDriver.switchTo().newWindow(WindowType.WINDOW)

    /**
     * Переключиться на последний (крайний правый) открытый таб
     */
    internal fun switchToLastTab() = webDriver
            .switchTo()
            .window(webDriver.windowHandles.toList().last())

    /**
     * Переключиться на первый (крайний левый) открытый таб
     */
    internal fun switchToFirstTab() = webDriver
            .switchTo()
            .window(webDriver.windowHandles.toList().first())

    /**
     * Переключиться на следующий (правый) таб
     */
    internal fun switchToNextTab() {
        val handles = webDriver.windowHandles.toList()
        val index = handles.indexOf(webDriver.windowHandle)
        // Wraps around: with 3 handles, moving on from the third goes to the first. Tab order is
        // the order in which windowHandles lists the handles.
        webDriver.switchTo().window(handles[if (index + 1 == handles.size) 0 else index + 1])
    }

    /**
     * Переключиться на предыдущий (левый) таб
     */
    internal fun switchToPreviousTab() {
        val handles = webDriver.windowHandles.toList()
        val index = handles.indexOf(webDriver.windowHandle)
        // Wraps around: with 3 handles, moving back from the first goes to the third.
        webDriver.switchTo().window(handles[if (index == 0) handles.size - 1 else index - 1])
    }

    /**
     * Закрыть активный таб
     */
    internal fun closeTab() = webDriver
            .run { if (windowHandles.size > 1) this else null }
            ?. close()


    /**
     * Возвращает количество открытых табов
     */
    internal fun tabsCount() = webDriver
        .windowHandles
        .size

    /**
     * Получение текущего размера окна
     */
    internal fun getWindowSize(): org.openqa.selenium.Dimension = webDriver.manage().window().size

    /**
     * Получение размера страницы
     */
    internal fun getPageSize() = executeJavaScript<Long>(ContentHelper.JavaScripts.bodyParentNodeScrollWidth())
            .run {
                // Each side falls back to 0 when its script returns null, including before the
                // browser is started. The Long from JavaScript is narrowed to Int.
                Dimension(
                    (this ?: 0L).toInt(),
                    (executeJavaScript<Long>(ContentHelper.JavaScripts.bodyParentNodeScrollHeight()) ?: 0L).toInt()
                )
            }

    /**
     * Установка размера окна
     */
    internal fun setWindowSize(width : Int, height : Int)
            {

                webDriver.manage().window().size = Dimension(width, height)

            }

    /**
     * Получение позиции окна
     */
    internal fun getWindowPosition(): Point {

        return webDriver.manage().window().position
    }

    /**
     * Установка позиции окна
     */
    internal fun setWindowPosition(x : Int, y : Int)
            {
                webDriver.manage().window().position = Point(x, y)
            }

    /**
     * Свернуть окно
     */
    internal fun minimizeWindow() = webDriver.manage().window().minimize()

    /**
     * Максимизировать окно
     */
    internal fun maximizeWindow() = webDriver.manage().window().maximize()

    /**
     * Перейти в полноэкранный режим
     */
    internal fun fullscreen() = webDriver.manage().window().fullscreen()

    /**
     * Увеличение | уменьшение масштаба (в процентах)
     */
    internal fun zoomScreen(percentage : Int) {
        //Ограничение масштабирования
        val percent = if (percentage < 10) 10 else if (percentage > 500) 500 else percentage

        //Рассчитать scale
        val scale = String.format("%.1f", percent.toDouble() / 100)
                .replace(",", ".")

        //Выполнить команду
        executeJavaScript<Any>(ContentHelper.JavaScripts.transform(), scale)
    }
    //</editor-fold>


    //<editor-fold desc="Методы - управление алертами">

    /**
     * Подтвердить
     */
    internal fun acceptAlert() = waitForAlert()
            ?. accept()
            .also { switchToDefaultContent() }

    /**
     * Отклонить
     */
    internal fun dismissAlert() = waitForAlert()
            ?. dismiss()
            .also { switchToDefaultContent() }

    /**
     * Получить текст диалогового окна
     */
    internal fun getAlertText() = waitForAlert()?.text ?: ""

    /**
     * Ввод текста в alert
     */
    internal fun sendKeysToAlert(keysToSend: String) : Unit? = waitForAlert()
            ?. sendKeys(keysToSend)

    /**
     * Проверка наличия диалогового окна
     */
    internal fun alertExists(): Boolean {
        // A single probe with no wait; any exception counts as no alert.
        var alert: Alert? = null
        try {
            alert = webDriver
                    .switchTo()
                    .alert()
            // After a successful probe the driver is on the default content, so a frame selected
            // before this call is no longer active.
            switchToDefaultContent()
        } catch (_ : Exception) { }
        return alert != null
    }

    /**
     * Поиск активного диалогового окна
     */
    private fun waitForAlert(): Alert? {
        val log = Logger.log
        val func: () -> Alert? = {
            val alert = try {
                webDriver
                        .switchTo()
                        .alert()
                        .apply { if (log.isDebugEnabled) log.debug("Поиск диалогового окна. Найдено окно: $this") }
            } catch (e : Exception) {
                if (log.isDebugEnabled) log.debug("Поиск диалогового окна. Окно не найдено. ${e.message}")
                null
            }
            alert
        }
        //Определить, нужно ли ожидание окна
        val timeout = SettingsHelper.webDriverWaitElementTimeout
        // With a zero timeout the alert is probed once and null means no alert. Otherwise until
        // repeats the probe every 100 ms while it returns null and throws TimeoutException at the
        // end. The ?. in the callers only skips on the zero-timeout path.
        return if (timeout.isZero) {
            //Нет ожиданий
            func()
        } else {
            //Нужно подождать появления окна
            webDriverWait(timeout).until { func() }
        }
    }
    //</editor-fold>


    //<editor-fold desc="Методы - управление куки">

    /**
     * Получение значения куки по имени
     */
    internal fun getCookie(name : String) = webDriver.manage().getCookieNamed(name)

    /**
     * Установка значения куки
     */
    internal fun setCookie(cookie: Cookie) = webDriver.manage().addCookie(cookie)

    /**
     * Получение значения всех куки
     */
    internal fun getCookies() = webDriver.manage().cookies.toList()

    /**
     * Удаление куки по имени
     */
    internal fun deleteCookie(name: String) = webDriver.manage().deleteCookieNamed(name)

    /**
     * Удаление куки по объекту
     */
    internal fun deleteCookie(cookie: Cookie) = webDriver.manage().deleteCookie(cookie)

    /**
     * Удаление всех куки
     */
    internal fun deleteAllCookies() = webDriver.manage().deleteAllCookies()
    //</editor-fold>


    //<editor-fold desc="Сохранение вложений">

    /**
     * Сохранение скриншота страницы.
     *
     * Если передан параметр fullPage = true, то создается скриншот всей страницы: в headless режиме окно браузера
     * увеличивается до размера страницы, иначе скриншот создается с помощью BiDi. Если создать скриншот через BiDi
     * не удалось, будет создан скриншот видимой части.
     */
    internal fun saveScreenshot(path: String, fullPage: Boolean) : File? {
        var resultFile : File? = null
        if (isStarted) {
            Logger.info("Сохранение скриншота в файл $path")
            try {
                // A failure to create the attachments folder is only logged, and the capture still
                // goes ahead.
                try {
                    ContentHelper.createAttachmentsFolder()
                } catch (e : Exception) { Logger.debug(e.message) }

                //Определение запуска браузера в headless режиме
                if (isHeadless == null) {
                    // Detected once per helper and reused for every later screenshot. Firefox is
                    // checked through the moz:headless capability, other browsers by
                    // "HeadlessChrome" in the user agent, ignoring case. Any failure counts as not
                    // headless.
                    Logger.debug("Получение значения isHeadless")
                    isHeadless = try {
                        val driver = webDriver
                        if (
                            driver is FirefoxDriver
                            && driver.capabilities.getCapability("moz:headless").toString() == "true"
                        )
                            true
                        else
                            getUserAgent.contains("HeadlessChrome", true)
                    } catch (e : Exception) {
                        Logger.debug(e)
                        false
                    }

                    Logger.debug("headless = $isHeadless")
                }

                val getBytes: () -> ByteArray = { (webDriver as TakesScreenshot).getScreenshotAs(OutputType.BYTES) }

                //Получить байты изображения
                val bytes : ByteArray = if (fullPage) {
                    if (isHeadless == true) {
                        //Headless режим => увеличить размер окна до размера страницы
                        val window = webDriver.manage().window()
                        //Размер страницы
                        val dimension = getPageSize()
                        Logger.debug("Увеличение окна браузера до размера страницы: $dimension")
                        // The window keeps the page size after the capture; it is not restored
                        // here.
                        window.size = dimension
                        getBytes()
                    } else {
                        try {
                            Logger.debug("Создание скриншота с помощью BiDi")
                            // Origin DOCUMENT asks BiDi for the whole document rather than the
                            // viewport, and the Base64 text it returns is decoded to image bytes.
                            // Any failure here falls back to the visible-part capture.
                            BrowsingContext(webDriver, webDriver.windowHandle)
                                .captureScreenshot(
                                    CaptureScreenshotParameters().origin(CaptureScreenshotParameters.Origin.DOCUMENT)
                                )
                                .run { Base64.getDecoder().decode(toByteArray(Charsets.UTF_8)) }
                        } catch (e : Exception) {
                            Logger.debug("Ошибка создания скриншота через BiDi", e)
                            Logger.debug("Создание скриншота видимой части страницы")
                            getBytes()
                        }
                    }
                } else {
                    getBytes()
                }

                //Запись скриншота
                File(path).run {
                    resultFile = this
                    // false opens the file for overwriting, so an existing file at path is
                    // replaced.
                    FileOutputStream(this, false).use { it.write(bytes) }
                    AllureHelper.addAttachment("Скриншот ${this.name}", this)
                }

                Logger.debug("Скриншот сохранен")

            } catch (e : Exception) {
                Assert.handleException(e, "Не удалось создать скриншот $path")
            }
        }
        return resultFile
    }

    /**
     * Сохранение в файл скриншота элемента
     */
    internal fun saveElementScreenshot(elementHelper : ElementHelper) : File? {
        Logger.debug("-- Создание скриншота элемента $elementHelper --")

        try {
            ContentHelper.createAttachmentsFolder()
        } catch (e : Exception) { Logger.debug(e.message) }

        // The step is opened before the isStarted check, so a browser that is not running still
        // appears as a skipped step.
        val stepId = AllureHelper.startStep("Создание скриншота элемента $elementHelper")

        if (!isStarted) {
            //Сохранение скриншотов невозможно - драйвер не запущен
            AllureHelper.setParameterToStep("WARN", "Браузер не запущен", stepId)
            AllureHelper.stopStepAsSkipped(stepId)
            Logger.warn("Создание скриншота элемента $elementHelper${ContentHelper.eol}браузер не запущен")
            return null
        }

        var resultFile : File? = null

        // findElement throws TimeoutException when its wait runs out. Turning that into null marks
        // the step as skipped instead of failing the test.
        val element: WebElement? = try {
            findElement(elementHelper)
        } catch (nse: Exception) {
            Logger.debug(nse.message)
            null
        }

        //Выполнить сохранение файла, если элемент найден
        if (element != null) {
            try {
                val file = "${ContentHelper.createFilePath()}-element.png"
                Logger.info("Сохранение скриншота в файл $file")
                resultFile = File(file)
                FileOutputStream(resultFile, false).use { it.write(element.getScreenshotAs(OutputType.BYTES)) }
                AllureHelper.addAttachment("Скриншот элемента '$elementHelper'", resultFile)

            } catch (e: Exception) {
                Logger.warn("Ошибка создания скриншота:${ContentHelper.eol}${e.message}")
                AllureHelper.setParameterToStep("WARN", e.message, stepId)
                AllureHelper.stopStepAsSkipped(stepId)
                return resultFile
            }
            AllureHelper.stopStepAsPassed(stepId)
        } else {
            Logger.warn("Создание скриншота элемента $elementHelper${ContentHelper.eol}элемент не найден")
            AllureHelper.setParameterToStep("WARN", "Элемент не найден", stepId)
            AllureHelper.stopStepAsSkipped(stepId)
        }
        Logger.debug("--")

        return resultFile
    }

    /**
     * Сохранение текущей веб-страницы в pdf-файл
     */
    internal fun savePageAsPdfFile() {
        try {
            ContentHelper.createAttachmentsFolder()
        } catch (e : Exception) { Logger.debug(e.message) }

        val savePageStr         = "Сохранение страницы в pdf файл"
        val browserNotStartedStr= "Браузер не запущен"

        if (isStarted) {
            //Заголовок страницы
            val title = pageTitle() ?: ""
            //Сообщение
            val message = if (title == "") savePageStr else "Сохранение страницы '$title' в pdf файл"
            //Шаг отчета
            val stepId = AllureHelper.startStep(message)
            //Параметр в отчете - заголовок страницы
            if (title.isNotEmpty()) {
                AllureHelper.setParameterToStep("Заголовок страницы", title, stepId)
            }
            //Создание pdf документа
            try {
                //Опции
                val options = PrintOptions()
                //Включить фоновую печать
                options.background = true
                //Задать ориентацию страницы
                val size = getPageSize()
                // Orientation follows the page shape. 1920×1080 gives landscape; 1080×1920 or a
                // square page gives portrait. A failed size script gives 0×0 and therefore
                // portrait.
                options.orientation =
                    if (size.width > size.height)   PrintOptions.Orientation.LANDSCAPE
                    else                            PrintOptions.Orientation.PORTRAIT

                //Вывод страницы в pdf-файл
                val pageContent = (webDriver as PrintsPage).print(options)

                //Создание pdf-файла и запись в него контента страницы
                val path = "${ContentHelper.createFilePath()}.pdf"
                // print returns the PDF as Base64 text, so it is decoded before writing.
                FileOutputStream(path).use {
                    it.write(Base64.getDecoder().decode(pageContent.content))
                }

                //Добавление pdf файла в отчет
                val file = File(path).apply { AllureHelper.addAttachment(this) }

                Logger.info("$message ${file.path}")

                AllureHelper.stopStepAsPassed(stepId)
            } catch (e : Exception) {
                Logger.warn("$savePageStr${ContentHelper.eol}${e.message}")
                AllureHelper.setParameterToStep("WARN", e.message, stepId)
                AllureHelper.stopStepAsSkipped(stepId)
            }
        } else {
            //Браузер не запущен
            val stepId = AllureHelper.startStep(savePageStr)
            AllureHelper.setParameterToStep("WARN", browserNotStartedStr, stepId)
            AllureHelper.stopStepAsSkipped(stepId)
            Logger.warn("$savePageStr${ContentHelper.eol}$browserNotStartedStr")
        }
    }
    //</editor-fold>


    //<editor-fold desc="Методы - получение серверных логов (DevTools & BiDi)">

    /**
     * Получение DevTools для работы с серверными логами
     */
    @Deprecated(message = "getBiDi")
    internal fun getDevTools() : DevTools
            = (Augmenter().augment(webDriver) as HasDevTools).devTools

    /**
     * Получение BiDi для работы с серверными логами
     */
    internal fun getBiDi() : BiDi
            = (Augmenter().augment(webDriver) as HasBiDi).biDi

    //</editor-fold>


    //<editor-fold desc="Методы - настройки драйвера">

    /**
     * Добавление пользовательских настроек драйвера. Если драйвер уже запущен, настройки применяются сразу,
     * иначе - при создании драйвера.
     */
    internal fun setDriverSettings(consumer: Consumer<WebDriver>) {
        // Once started, the consumer is applied to the current driver only and is not stored. A
        // driver created after quit() will not receive it. If quit() has already cleared the
        // driver, the access to webDriver here creates a new one first.
        if (isStarted) {
            consumer.accept(webDriver)
        } else {
            webDriverSettingsConsumers.add(consumer)
        }
    }

    /**
     * Получение текущего типа драйвера
     */
    internal fun getWebDriverName(): String {
        // Returns "" before start, so asking for the name never starts a browser.
        return if (isStarted) webDriver.toString() else ""
    }
    //</editor-fold>


    /**
     * Поиск указанного элемента
     *
     * @param elementHelper Описания элемента
     * @param specialTimeout Задать собственное ожидание появления элемента. Если не указано, ожидание берется из настроек
     *
     * @return WebElement, либо null, если элемент не найден
     */
    internal fun findElement(elementHelper: ElementHelper, specialTimeout: Duration? = null) : WebElement? {

        val log = Logger.log

        // A zero specialTimeout is kept as zero only for elements without a parent. With a parent
        // it becomes 1 s per level. The parent lookup below uses this per-level value, not the
        // multiplied duration.
        val elementSpecialTimeout =
            if (specialTimeout != null) {
                //Ожидание задано
                if (specialTimeout.isZero && elementHelper.parentElement != null) {
                    //Если указан родительский элемент, то метод будет вызываться дважды
                    //Для исключения двойного ожидания родительского элемента - уменьшить второй таймаут
                    Duration.ofSeconds(1)
                } else {
                    specialTimeout
                }
            } else {
                //Ожидание не задано. Использовать значение из настроек
                SettingsHelper.webDriverWaitElementTimeout
            }

        //Получить номер поколения родителей (если = 0, то родителя нет)
        val generationNumber = elementHelper.generationNumber ?: getGenerationNumber(elementHelper)
        //Продолжительность ожидания
        val duration = elementSpecialTimeout.multipliedBy(generationNumber.toLong())

        // The wait is the per-level timeout times the generation. An element without a parent is
        // generation 1, its child 2 and a grandchild 3. With a 10 s setting a grandchild waits 30
        // s, and a zero specialTimeout on a child waits 1 s × 2 = 2 s. A zero specialTimeout with
        // no parent gives a single attempt.
        Logger.debug("--- Поиск элемента $elementHelper за ${duration.durationToString()} ---")

        val findElementFunc : (WebDriver) -> WebElement? = {
            try {
                //Родительский элемент
                val parentElement = elementHelper.parentElement

                // The parent's cached webElement is reused when present. Only a missing one is
                // looked up again, with elementSpecialTimeout. A cached parent that has gone stale
                // throws StaleElementReferenceException, handled below.
                val searchContext: SearchContext? = if (parentElement != null) {
                    //Получение родительского элемента (нужно ли ожидание?)
                    val parentWebElement = parentElement.elementHelper.webElement
                        ?: parentElement.toWebElement(elementSpecialTimeout)

                    //Если элемент относится к ShadowDOM, то поиск дочернего элемента нужно осуществлять по Shadow root
                    if (elementHelper.isShadow) parentWebElement?.shadowRoot else parentWebElement

                } else {
                    //По умолчанию поиск ведется в выбранном фрейме
                    it
                }

                //Первый из найденных элементов с учетом условия видимости/невидимости элемента
                val webElement: WebElement? = searchContext?.findElements(elementHelper.by)
                    ?.takeIf { elements -> elements.isNotEmpty() }
                    ?.let { elements -> if (elementHelper.isHidden) elements else elements.filter { e -> e.isDisplayed } }
                    ?.first()

                if (log.isDebugEnabled)
                    log.debug( if (webElement != null) "Найден элемент $webElement" else "Элемент не найден")

                //Присвоить найденный элемент его представлению
                elementHelper.webElement = webElement

                //Вернуть найденный элемент
                webElement
            } catch (se: StaleElementReferenceException) {
                //Сохраненные элементы устарели - обнулить их
                if (log.isDebugEnabled)
                    log.debug("Элемент $elementHelper не найден:${ContentHelper.eol}${se.message}" +
                            "${ContentHelper.eol}${ContentHelper.eol}Обнуление сохраненных элементов")
                // Both cached references are cleared so the next poll looks the parent up again
                // instead of reusing the stale one. Returning null keeps the wait going.
                elementHelper.webElement = null
                elementHelper.parentElement?.elementHelper?.webElement = null
                null
            } catch (e: Exception) {
                // This also catches NoSuchElementException from first() when every match was
                // filtered out as not displayed. That case is treated as not found and is polled
                // again.
                if (log.isDebugEnabled)
                    log.debug("Элемент $elementHelper не найден:${ContentHelper.eol}${e.message}")
                null
            }
        }

        val result = if (duration.isZero)
            //Нет ожиданий
            findElementFunc(webDriver)
        else {
            //Нужно подождать появления элемента => создание WebDriverWait
            val wait = webDriverWait(duration)
            // The wait repeats findElementFunc every 100 ms while it returns null and throws
            // TimeoutException with this message when duration runs out. With a non-zero duration
            // a missing element ends in an exception, never in a null result.
            wait.withMessage("элемент $elementHelper не найден").until(findElementFunc)
        }

        Logger.debug("---")

        return result
    }

    /**
     * Поиск указанных элементов
     *
     * @param elementHelper Описания элементов
     * @param specialTimeout Задать собственное ожидание появления элементов. Если не указано, ожидание берется из настроек
     *
     * @return Список найденных элементов, либо пустой список, если элементы не найдены
     */
    internal fun findElements(elementHelper: ElementHelper, specialTimeout: Duration? = null) : List<WebElement> {

        val log = Logger.log

        //Определение специального таймаута
        val elementSpecialTimeout =
            if (specialTimeout != null) {
                //Ожидание задано
                if (specialTimeout.isZero && elementHelper.parentElement != null) {
                    //Если указан родительский элемент, то метод будет вызываться дважды
                    //Для исключения двойного ожидания родительского элемента - уменьшить второй таймаут
                    Duration.ofSeconds(1)
                } else {
                    specialTimeout
                }
            } else {
                //Ожидание не задано. Использовать значение из настроек
                SettingsHelper.webDriverWaitElementTimeout
            }

        //Получить номер поколения родителей (если = 0, то родителя нет)
        val generationNumber = elementHelper.generationNumber ?: getGenerationNumber(elementHelper)
        //Продолжительность ожидания
        val duration = elementSpecialTimeout.multipliedBy(generationNumber.toLong())

        Logger.debug("--- Поиск элементов $elementHelper за ${duration.durationToString()} ---")

        val findElementFunc : (WebDriver) -> List<WebElement>? = {
            try {
                //Родительский элемент
                val parentElement = elementHelper.parentElement

                val searchContext: SearchContext? = if (parentElement != null) {
                    //Получение родительского элемента (нужно ли ожидание?)
                    val parentWebElement = parentElement.elementHelper.webElement
                        ?: parentElement.toWebElement(elementSpecialTimeout)

                    //Если элемент относится к ShadowDOM, то поиск дочернего элемента нужно осуществлять по Shadow root
                    if (elementHelper.isShadow) parentWebElement?.shadowRoot else parentWebElement

                } else {
                    //По умолчанию поиск ведется в выбранном фрейме
                    it
                }

                //Список найденных элементов с учетом условия видимости/невидимости элемента
                val filteredElements: List<WebElement>? = searchContext?.findElements(elementHelper.by)
                    ?.let { elements -> if (elementHelper.isHidden) elements else elements.filter { e -> e.isDisplayed } }
                    ?.takeIf { elements -> elements.isNotEmpty() }

                if (log.isDebugEnabled)
                    log.debug( if (filteredElements != null) "Найдены элементы" else "Элементы не найдены")

                //Вернуть найденные элементы
                filteredElements
            } catch (se: StaleElementReferenceException) {
                //Сохраненные элементы устарели - обнулить их
                if (log.isDebugEnabled)
                    log.debug("Элементы $elementHelper не найдены:${ContentHelper.eol}${se.message}" +
                            "${ContentHelper.eol}${ContentHelper.eol}Обнуление сохраненных элементов")
                // Same reset as in findElement: the next poll finds the parent anew instead of
                // reusing the stale reference.
                elementHelper.webElement = null
                elementHelper.parentElement?.elementHelper?.webElement = null
                null
            } catch (e: Exception) {
                if (log.isDebugEnabled)
                    log.debug("Элементы $elementHelper не найден:${ContentHelper.eol}${e.message}")
                null
            }
        }

        val result = if (duration.isZero)
            //Нет ожиданий
            findElementFunc(webDriver)
        else {
            //Нужно подождать появления элементов => создание WebDriverWait
            val wait = webDriverWait(duration)
            // until returns on the first non-null result. Null (nothing matched, or no match is
            // displayed) keeps polling every 100 ms until a TimeoutException with this message is
            // thrown.
            wait.withMessage("элементы $elementHelper не найдены").until(findElementFunc)
        }

        Logger.debug("---")

        // Null can only come from the zero-duration path here. It is turned into an empty list, so
        // callers never receive null.
        return result ?: emptyList()
    }


    /**
     * Возвращает поколение (или код отношений) запрашиваемого элемента
     * Поколение дочернего элемента всегда равно поколению родительского элемента + 1
     * Значение поколения используется для расчета ожидания поиска элемента со множеством родителей
     */
    private fun getGenerationNumber(elementHelper : ElementHelper) : Int {

        //Если значение поколения еще не определено, то произвести его расчет
        return elementHelper.generationNumber ?: (
                    1 + (elementHelper.parentElement?.let { getGenerationNumber(it.elementHelper) } ?: 0)
                )
                //Передать результат значению поколения
                .also { elementHelper.generationNumber = it }
    }


    /**
     * Метод ожидания
     */
    private fun webDriverWait(timeout : Duration) =
            WebDriverWait(webDriver, timeout, Duration.ofMillis(100))


    /**
     * Добавление в отчет логов WebDriver
     */
    private fun addWebDriverLogsToReport() {
        try {
            Logger.debug("Получение логов WebDriver")
            // Reads the driver field, not webDriver, so no browser is started just to collect
            // logs.
            val logs: Logs? = driver?.manage()?.logs()
            //Список типов логов
            logs?.availableLogTypes
                ?. forEach {
                    Logger.debug("Получение логов типа '$it'")
                    //Десериализация логов в строку
                    try {
                        // Each log type is read in its own try, so one failing type does not stop
                        // the others. Text that is empty or only line breaks is not attached, and
                        // attached text is prefixed with a byte order mark.
                        logs.get(it)?.all
                            ?.joinToString(ContentHelper.eol)
                            ?.trim()
                            ?. let { logText ->
                                if (logText != "" && logText.replace(ContentHelper.eol, "").isNotBlank()) {
                                    //Имя вложения
                                    val attachmentName = "Лог WebDriver, тип '$it' (${getWebDriverName()})"
                                    //Тело вложения
                                    val content = ContentHelper.BOM + logText
                                    //Добавление лога в отчет
                                    AllureHelper.addAttachment(attachmentName, "text/plain", content.toByteArray(), SettingsHelper.logFileExtension)
                                }
                            }
                    } catch (_ : Exception) { }
                }

        } catch (e : Exception) {
            Logger.debug("Ошибка ${e.message}")
        }
    }
}
