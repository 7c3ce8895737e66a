/*
 * Page object over form.html from TestSite. It declares elements through every locator getter
 * PageBase offers: id, name, CSS, class, link text, partial link text, tag, XPath, relative and
 * custom locators. Some lookups are nested under another element, some elements are wrapped in
 * SelectElement and TableElement, and a nested page class is reached through getPage.
 */
package io.bitbucket.dsmoons.framework.odk

import io.bitbucket.dsmoons.framework.odk.wrappers.SelectElement
import io.bitbucket.dsmoons.framework.odk.wrappers.TableElement
import org.openqa.selenium.By
import org.openqa.selenium.support.locators.RelativeLocator

/** A page object over site/form.html. */
class FormPage(base: BaseHelper) : PageBase<FormPage>(base, TestSite.url("form.html")) {
    val title = getElementById("title", "Заголовок")
    val form = getElementById("form", "Форма")
    val name = getElementByName("name", "Имя")
    val city = getElementByCssSelector("#city", "Город")
    /**
     * Searched inside form, not the whole page.
     */
    val nameInForm = getElementById(form, "name", "Имя в форме")
    val items = getElementByClassName("item", "Пункт списка")
    val reportLink = getElementByLinkText("Скачать отчёт", "Ссылка на отчёт")
    val reportPartial = getElementByPartialLinkText("Скачать", "Ссылка по части текста")
    val heading = getElementByTagName("h1", "Заголовок h1")
    val goButton = getElementByXpath("//button[@id='go']", "Кнопка отправки")
    /**
     * Finds an input that lies below #title and to the left of #city.
     */
    val belowTitle = getElementByRelativeLocator(RelativeLocator.with(By.tagName("input")).below(By.id("title")).toLeftOf(By.id("city")), "Поле под заголовком")
    val output = getElementByCustomLocator(By.cssSelector("div#out"), "Вывод")
    val color = getElementById("color", "Цвет")
    /**
     * The option elements found inside the color element.
     */
    val colors = getElementByCssSelector(color, "option", "Вариант цвета")
    val tags = SelectElement(getElementById("tags", "Метки"))
    val file = getElementById("file", "Файл")
    val table = TableElement(getElementById("table", "Таблица"))
    /**
     * The leading dot makes the XPath relative, so only cells inside the table element are
     * searched.
     */
    val cells = getElementByXpath(table, ".//td", "Ячейка")
    val hidden = getElementById("hidden", "Скрытый блок")
    /**
     * Same id as hidden, differing only in the third argument, true.
     */
    val hiddenAllowed = getElementById("hidden", "Скрытый блок", true)
    val missing = getElementById("missing", "Несуществующий элемент")
    val drag = getElementById("drag", "Перетаскиваемый блок")
    val drop = getElementById("drop", "Приёмник")
    val ask = getElementById("ask", "Кнопка вопроса")
    val later = getElementById("later", "Кнопка с задержкой")
    val bottom = getElementById("bottom", "Низ страницы")
    val frameElement = getElementByTagName("iframe", "Фрейм")
    val inFrame = getElementById("inframe", "Текст во фрейме")

    /**
     * The page type comes from the return type. SecondPage is built without a URL, unlike
     * FormPage.
     */
    fun second(): SecondPage = getPage()

    /** A page class nested in another class. */
    class SecondPage(base: BaseHelper) : PageBase<SecondPage>(base) {
        val query = getElementById("query", "Строка запроса")
    }
}
