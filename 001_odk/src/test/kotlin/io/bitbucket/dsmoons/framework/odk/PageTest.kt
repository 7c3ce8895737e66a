/*
 * Drives page objects in a real browser: Navigation, Elements, DropDowns and BrowserParts extend
 * BrowserFixture, while WithBiDi supplies its own driver. Each fixture method builds FormPage on
 * the fixture's base helper, opens it, and works its locators, element actions, drop-down lists,
 * alerts, cookies, frames, windows, JavaScript and downloads, checking results with Assert. The
 * outer tests run each fixture with Fixtures.run and read the report: passed methods, step names
 * and parameters, attachments, and the failed steps left by a missing or hidden element.
 */
package io.bitbucket.dsmoons.framework.odk

import java.io.File
import java.time.Duration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.openqa.selenium.Cookie
import org.openqa.selenium.devtools.v156.browser.Browser as DevToolsBrowser

class PageTest {

    class Navigation : BrowserFixture() {
        @Test
        fun pages() {
            // open returns the page itself, so element fields can be used on the result.
            val page = FormPage(base).open()
            page.name.sendKeys("Анна")
            page.form.submit()
            // After the submit, second() gives the page object for the next page, whose query text
            // must hold the submitted name in encoded form.
            val second = page.second()
            Assert.contains("name=%D0%90%D0%BD%D0%BD%D0%B0", second.query.getText(), "данные формы")
            // Both page objects share one browser, so navigation through second is read back
            // through page.window.
            second.navigateBack()
            Assert.contains("form.html", page.window.getUrl(), "назад")
            second.navigateForward()
            second.refresh().sleep(Duration.ofMillis(10))
            Assert.contains("second.html", page.window.getUrl(), "вперёд")
            // A clone has a browser of its own.
            val other = FormPage(base.clone()).open()
            // The clone's browser shows the form while the first browser still shows the second
            // page, so the two do not share a session.
            Assert.areEqual("Анкета", other.title.getText(), "второй браузер")
            Assert.areEqual("Вторая", page.window.getPageTitle(), "первый браузер")
        }
    }

    class Elements : BrowserFixture() {
        @Test
        fun locatorsActionsAndReads() {
            val page = FormPage(base).open()
            Assert.areEqual("Анкета", page.heading.getText(), "по тегу")
            // items matches several elements; getText reads the first of them.
            Assert.areEqual("Один", page.items.getText(), "первый из нескольких")
            // getDomAttribute gives the href as written, while getDomProperty on the next line
            // gives the resolved absolute URL, which is why that check builds it with
            // TestSite.url.
            Assert.areEqual("/download", page.reportLink.getDomAttribute("href"), "по тексту ссылки")
            Assert.areEqual(TestSite.url("download"), page.reportPartial.getDomProperty("href"), "по части текста ссылки")
            Assert.areEqual("Москва", page.city.getDomProperty("value"), "по css")
            page.belowTitle.sendKeys("Анна")
            // Text typed into the element found by the relative locator shows up in nameInForm, so
            // both locators must resolve to the same input.
            Assert.areEqual("Анна", page.nameInForm.getDomProperty("value"), "относительный локатор и элемент в родителе")
            page.goButton.click()
            Assert.areEqual("Привет, Анна", page.output.getText(), "xpath и свой локатор")
            // clear = true empties the field first; without it the greeting would hold both names.
            page.name.sendKeys("Олег", clear = true)
            page.goButton.click(withJS = true)
            Assert.areEqual("Привет, Олег", page.output.getText(), "клик через JavaScript")
            page.city.clear()
            Assert.areEqual("", page.city.getDomProperty("value"), "очистка")
            page.city.setValue("Тула")
            Assert.areEqual("Тула", page.city.getDomProperty("value"), "setValue")
            page.drag.dragAndDropTo(page.drop)
            Assert.areEqual("брошено", page.output.getText(), "перетаскивание")
            page.drag.doubleClick()
            Assert.areEqual("двойной клик", page.output.getText(), "двойной клик")
            page.drag.rightClick()
            Assert.areEqual("меню", page.output.getText(), "правый клик")
            // Both files are written to target before the upload, and the page is expected to list
            // their names joined by a comma in that order.
            page.file.uploadFile(File("target/a.txt").apply { writeText("a") }, File("target/b.txt").apply { writeText("b") })
            Assert.areEqual("a.txt,b.txt", page.output.getText(), "загрузка файлов")

            // setAttribute returns the element, so setCssValue chains onto it.
            page.title.setAttribute("data-role", "заголовок").setCssValue("color", "rgb(255, 0, 0)")
            Assert.areEqual("заголовок", page.title.getDomAttribute("data-role"), "атрибут")
            // The colour was written in rgb form but is expected back in rgba form.
            Assert.areEqual("rgba(255, 0, 0, 1)", page.title.getCssValue("color"), "css")
            page.title.removeAttribute("data-role")
            Assert.isTrue(page.title.getInnerHtml() == "Анкета" && page.title.getTagName() == "h1", "html и тег")
            Assert.isTrue(page.title.getSize().width > 0 && page.title.getLocation().y > 0, "размер и положение")
            Assert.isTrue(page.title.isDisplayed() && page.name.isEnabled() && page.title.exists(), "видимость")
            // hidden is not found because it is not shown, while hiddenAllowed is declared to
            // accept hidden elements; hiddenElement below fails by the same rule.
            Assert.isTrue(page.hidden.notExists() && page.hiddenAllowed.exists(), "скрытый элемент")
            Assert.areEqual(3, page.items.count(), "количество")
            Assert.areEqual(listOf("Один", "Два", "Три"), page.items.toList().map { it.getText() }, "список")
            Assert.areEqual(listOf("Анна", "Тверь"), page.cells.toList().map { it.getText() }, "ячейки таблицы")
            Assert.areEqual(3, page.colors.toList().size, "список по css в родителе")
            // count is asked again after toList to check that the parent scope used by this
            // locator was kept.
            Assert.areEqual(3, page.colors.count(), "родитель сохранён после списка")
            // The script hides the title and shows it again after 300 ms, so toList on the next
            // line must wait and still find one element.
            page.javaScriptExecutor.executeScript<Any>("const t = document.getElementById('title'); t.style.display = 'none'; setTimeout(() => t.style.display = '', 300)")
            Assert.areEqual(1, page.title.toList().size, "список из элемента, показанного позже")

            page.later.click()
            // waitFor returns the element, so assertThat can check the same text again and record
            // the result.
            page.output.waitFor({ it.getText() == "готово" }, true)
                .assertThat({ it.getText() == "готово" }, "текст после ожидания", "нет текста")
            Assert.isNotNull(page.title.takeScreenshot(), "скриншот элемента")
        }

        @Test
        fun scrolling() {
            val page = FormPage(base).open()
            val js = page.javaScriptExecutor
            // Gives the element's vertical centre minus the viewport's centre, rounded: with top
            // 300, height 100 and innerHeight 800 that is 300 + 50 - 400 = -50, and 0 means
            // centred.
            val center = "const r = arguments[0].getBoundingClientRect(); return Math.round(r.top + r.height / 2 - innerHeight / 2)"
            page.bottom.scrollToCenter()
            Assert.areEqual(0L, js.executeScript<Long>(center, page.bottom.toWebElement()), "элемент в центре экрана")
            page.bottom.scrollToTop()
            // 0 means the element's top edge is at the top of the viewport.
            Assert.areEqual(0L, js.executeScript<Long>("return Math.round(arguments[0].getBoundingClientRect().top)", page.bottom.toWebElement()), "элемент вверху")
            page.bottom.scrollToBottom()
            // 0 means the element's bottom edge lines up with the bottom of the viewport.
            Assert.areEqual(0L, js.executeScript<Long>("return Math.round(arguments[0].getBoundingClientRect().bottom - innerHeight)", page.bottom.toWebElement()), "элемент внизу")
        }

        @Test
        fun missingElement() {
            // Fails on purpose: missing is not on the page, and the outer test expects a failed
            // click step with a screenshot.
            FormPage(base).open().missing.click()
        }

        @Test
        fun hiddenElement() {
            // Fails on purpose, since hidden is not declared hidden.
            FormPage(base).open().hidden.getText()
        }
    }

    class DropDowns : BrowserFixture() {
        @Suppress("DEPRECATION")
        @Test
        fun select() {
            val page = FormPage(base).open()
            // The plain list is read through its select property, while the multiple list tags
            // below uses the element's own chained methods.
            val color = page.color.select
            Assert.isTrue(!color.isMultiple && color.options.size == 3, "простой список")
            color.selectByText("Зелёный")
            Assert.areEqual("g", page.color.getDomProperty("value"), "по тексту")
            color.selectByValue("b")
            Assert.areEqual("Синий", color.firstSelectedOption.getText(), "по значению")
            color.selectByIndex(0).and().getText()
            Assert.areEqual("r", page.color.getDomProperty("value"), "по индексу")

            val tags = page.tags
            Assert.isTrue(tags.isMultiple(), "множественный выбор")
            // Each call returns the list, so picks by value, text and index chain and select three
            // different options.
            tags.selectByValue("a").selectByText("Б").selectByIndex(2)
            Assert.areEqual(listOf("А", "Б", "В"), tags.getAllSelectedOptions().map { it.getText() }, "выбраны все")
            tags.deselectByValue("a").deselectByText("Б")
            Assert.areEqual("В", tags.getFirstSelectedOption().getText(), "после снятия")
            tags.deselectByIndex(2)
            // deselectAll must clear the option just selected, leaving nothing selected.
            tags.selectByIndex(0).deselectAll()
            Assert.areEqual(0, tags.getAllSelectedOptions().size, "ничего не выбрано")
        }
    }

    class BrowserParts : BrowserFixture() {
        @Test
        fun alertsCookiesFramesWindows() {
            val page = FormPage(base).open()
            // ask opens a prompt that the page's alert object reads and answers.
            page.ask.click()
            Assert.isTrue(page.alert.exists(), "окно открыто")
            Assert.areEqual("Ваше имя?", page.alert.getText(), "текст окна")
            // The text typed into the prompt is passed to the page on accept, and the page writes
            // it to output.
            page.alert.sendKeys("Олег").accept()
            Assert.areEqual("Олег", page.output.getText(), "ответ в окне")
            page.ask.click()
            // The second prompt is closed without an answer.
            page.alert.dismiss()

            // The session cookie comes from the test site's server, so it exists right after open.
            Assert.isNotNull(page.cookies.getCookie("session"), "cookie сервера")
            page.cookies.setCookie(Cookie("lang", "ru")).and()
            // Two cookies: the server's session plus lang.
            Assert.areEqual(2, page.cookies.getAllCookies().size, "две cookie")
            // Deleting by name, by Cookie object and then all; each call returns the cookies
            // object for chaining.
            page.cookies.deleteCookie("lang").deleteCookie(Cookie("session", "")).deleteAllCookies()
            Assert.areEqual(0, page.cookies.getAllCookies().size, "cookie удалены")

            // Lookups such as inFrame search the frame only after this switch.
            page.frame.switchToFrame(page.frameElement)
            Assert.areEqual("Во фрейме", page.inFrame.getText(), "фрейм по элементу")
            // Switching by name, back to the parent and then by index 0 must end in the same frame
            // as switching by element.
            page.frame.switchToDefaultContent().switchToFrame("inner").switchToParentFrame().switchToFrame(0)
            Assert.areEqual("Во фрейме", page.inFrame.getText(), "фрейм по индексу")
            // Later lookups search the top document again.
            page.frame.switchToDefaultContent()

            // Starting from one tab, a new tab and a new window make three.
            page.window.openNewTab().openNewWindow()
            Assert.areEqual(3, page.window.getTabsCount(), "три вкладки")
            // After moving through the tabs, the two closes leave one of the three.
            page.window.switchToFirstTab().switchToNextTab().switchToPreviousTab().switchToLastTab().closeTabAndSwitchToLast()
                .closeTabAndSwitchToFirst()
            Assert.areEqual(1, page.window.getTabsCount(), "одна вкладка")
            page.window.setSize(900, 700).setPosition(10, 20).zoom(50)
            Assert.areEqual(900, page.window.getSize().width, "ширина окна")
            // Page size is the full scrollable content, expected taller than 6000 pixels, unlike
            // the 700-pixel window set above.
            Assert.isTrue(page.window.getPageSize()!!.height > 6000, "высота страницы")
            Assert.isNotNull(page.window.getPosition(), "положение окна")
            Assert.isTrue(page.window.takeScreenshot()!!.length() > 0, "скриншот страницы")
            // The outer test expects the saved PDF as a step attachment whose name ends in .pdf.
            page.window.savePageAsPdfFile()
            Assert.contains("<h1", page.window.getPageSource()!!, "исходный код")
            Assert.areEqual("Анкета", page.window.getPageTitle(), "заголовок")
        }

        @Test
        fun javaScriptAndDriver() {
            val page = FormPage(base)
            // Called before open; the outer test expects the given description in the log as a
            // driver setting line.
            page.setWebDriverSettings("таймаут загрузки") { it.manage().timeouts().pageLoadTimeout(Duration.ofSeconds(30)) }
            page.open()
            val js = page.javaScriptExecutor
            // JavaScript joins the arguments, so "a" + 1 gives "a1".
            Assert.areEqual("a1", js.executeScript<String>("return arguments[0] + arguments[1]", "a", 1), "скрипт")
            // The async script's callback is its last argument; calling it with 42 ends the
            // script, and the number comes back as a Long.
            Assert.areEqual(42L, js.executeScriptAsync<Long>("arguments[arguments.length - 1](42)"), "асинхронный скрипт")
            // pinScript returns an id that executeScript accepts in place of source text; the
            // script is unpinned afterwards.
            val id = js.pinScript("return document.title")
            Assert.areEqual("Анкета", js.executeScript<String>(id), "закреплённый скрипт")
            js.unpinScript(id)
            // Actions needs the raw WebElement, and !! throws if toWebElement gives null.
            page.performActions("ввод в поле") { it.sendKeys(page.name.toWebElement()!!, "Ира").perform() }
            Assert.areEqual("Ира", page.name.getDomProperty("value"), "Actions")
            // The name field keeps focus after the Actions typing.
            Assert.areEqual("name", page.activeElement.getDomAttribute("id"), "активный элемент")
            // A DevTools session must exist before send.
            page.devTools.createSessionIfThereIsNotOne()
            Assert.contains("Chrome", page.devTools.send(DevToolsBrowser.getVersion()).product, "DevTools")
        }

        @Test
        fun download() {
            // The download is expected to carry the browser's cookies, so the server returns the
            // expected report text.
            val file = FormPage(base).open().reportLink.download()
            Assert.areEqual(TestSite.expectedReport, file.readText(), "файл, полученный с cookie браузера")
        }
    }

    class WithBiDi : OdkFixture() {
        /**
         * Replaces the default driver with one that has BiDi enabled.
         */
        override fun configure(builder: BaseHelper.Builder) = builder.setWebDriverCallable(Chromium.withBiDi)

        @Test
        fun biDi() {
            val page = FormPage(base).open()
            // Passes when the session is ready or reports a non-empty message, so it checks that
            // the status can be read, not that BiDi is ready.
            Assert.isTrue(page.biDi.bidiSessionStatus.isReady || page.biDi.bidiSessionStatus.message.isNotEmpty(), "BiDi")
        }
    }

    @Test
    fun testPageObjectNavigation() {
        val result = Fixtures.passed(Fixtures.run(Navigation::class.java), "pages")
        assertEquals("passed", Fixtures.step(result, "Переход на страницу")["status"].asText())
        assertEquals("passed", Fixtures.step(result, "Переход на предыдущую страницу")["status"].asText())
    }

    @Test
    fun testElementsAndTheirErrors() {
        val results = Fixtures.run(Elements::class.java)
        val elements = Fixtures.passed(results, "locatorsActionsAndReads")
        // The list step records its element count, 3, as a parameter.
        assertEquals("3", Fixtures.parameter(Fixtures.step(elements, "Получение списка элементов"), "Количество"))
        Fixtures.passed(results, "scrolling")

        // A missing element fails its step, with a screenshot of the registered browser.
        val missing = Fixtures.result(results, "missingElement")
        assertEquals("failed", missing["status"].asText())
        assertTrue(missing["statusDetails"]["message"].asText().contains("Ошибка поиска элемента"))
        val step = Fixtures.step(missing, "Клик по элементу")
        assertEquals("failed", step["status"].asText())
        assertTrue(step["attachments"].any { it["name"].asText().startsWith("Скриншот") })
        // A hidden element is not found unless it is declared hidden.
        assertEquals("failed", Fixtures.result(results, "hiddenElement")["status"].asText())
    }

    @Test
    fun testDropDowns() {
        Fixtures.passed(Fixtures.run(DropDowns::class.java), "select")
    }

    @Test
    fun testAlertsCookiesFramesWindowsJavaScriptAndDownload() {
        val results = Fixtures.run(BrowserParts::class.java)
        val parts = Fixtures.passed(results, "alertsCookiesFramesWindows")
        // The PDF from savePageAsPdfFile must be attached to some step of the test.
        assertTrue(Fixtures.steps(parts).any { step -> step["attachments"].any { it["name"].asText().endsWith(".pdf") } })
        val js = Fixtures.passed(results, "javaScriptAndDriver")
        assertTrue(Fixtures.attachment(js, "Лог автотеста").contains("Настройка драйвера: таймаут загрузки"))
        Fixtures.passed(results, "download")
        // WithBiDi runs on its own because it configures a different driver.
        Fixtures.passed(Fixtures.run(WithBiDi::class.java), "biDi")
    }
}
