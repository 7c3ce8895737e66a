/*
 * Holds a page element's description and one locator, keeping the raw locator text, its type and
 * the Selenium `By` in step. Each `by*` method sets all three together and returns the same helper
 * for chaining, after which `setParent` can turn an XPath into one relative to the parent element.
 * `locatorToXpath` and `getCalculatedXpath` turn the simple locator types into an equivalent
 * XPath, and `toString` builds a label that also describes each parent. `locatorType` and `by` are
 * `lateinit`, so a `by*` method must run before `setParent`, the XPath methods or `toString`.
 */
package io.bitbucket.dsmoons.framework.odk

import io.bitbucket.dsmoons.framework.odk.wrappers.Element
import javax.xml.xpath.XPathExpressionException
import javax.xml.xpath.XPathFactory
import org.openqa.selenium.By
import org.openqa.selenium.SearchContext
import org.openqa.selenium.WebElement

internal class ElementHelper(description: String, isHidden: Boolean) : Cloneable {
    internal var isHidden = isHidden
    internal var webElement: WebElement? = null
    /**
     * Set in this class only by `setParent`; `toString` follows it to print the parent's own
     * helper.
     */
    internal var parentElement: Element? = null
    internal var generationNumber: Int? = null

    /**
     * Описание
     */
    internal var description: String? = null
    /**
     * Локатор
     */
    internal var locator: String = ""
    /**
     * Тип локатора
     */
    internal lateinit var locatorType: LocatorType
    /**
     * Локатор в формате Selenium
     */
    internal lateinit var by: By
    /**
     * Элемент находится в Shadow Root
     */
    internal var isShadow: Boolean = false

    /**
     * @param description Описание элемента. Непустое и содержащее буквы или цифры
     */
    init {
        // Only letters and digits count, so "Save 2" passes while "  --  " filters to nothing and
        // is reported.
        if (description.filter { it.isLetterOrDigit() }.trim().isEmpty()) {
            // The ": description" suffix is added only when the trimmed text is non-blank, so a
            // whitespace-only description gives the bare message.
            Assert.handleException(Exception("Неправильное описание элемента" + if (description.trim() == "") "" else ": $description" ))
        }
        this.description = description.trim()
    }

    internal fun setParent(parent: Element): ElementHelper {
        this.parentElement = parent
        // Only XPath locators are rewritten, and the leading-dot check keeps a second `setParent`
        // call from adding another dot; for example, "//div" becomes ".//div".
        if (this.locatorType == LocatorType.XPath && this.locator.startsWith(".").not()) {
            this.locator = ".${this.locator}"
            // Для выражения в скобках точка переносится внутрь скобок
            if (this.locator.startsWith(".(")) {
                // For example, "(//div)[1]" first becomes ".(//div)[1]" and then "(.//div)[1]".
                this.locator = "(.${this.locator.drop(2)}"
                // Handles an input that already began "(.": "(.//div)" becomes ".(.//div)", then
                // "(..//div)", and is reduced back to "(.//div)".
                if (this.locator.startsWith("(..")) {
                    this.locator = "(.${this.locator.drop(3)}"
                }
            }
            // `by` must be rebuilt because the locator text changed; for other locator types `by`
            // is left as it was.
            this.by = By.xpath(this.locator)
        }
        return this
    }

    internal fun setIsShadow(isShadow: Boolean): ElementHelper {
        this.isShadow = isShadow
        return this
    }

    @Throws(XPathExpressionException::class)
    internal fun byXpath(xpath: String): ElementHelper {
        // Compiling first makes bad syntax throw `XPathExpressionException` before any field is
        // changed, so a failed call leaves the helper unchanged.
        XPathFactory.newInstance().newXPath().compile(xpath)
        this.by = By.xpath(xpath)
        this.locator = xpath
        this.locatorType = LocatorType.XPath
        return this
    }

    internal fun byId(id: String): ElementHelper {
        this.by = By.id(id)
        this.locator = id
        this.locatorType = LocatorType.Id
        return this
    }

    internal fun byClassName(className: String): ElementHelper {
        this.by = By.className(className)
        this.locator = className
        this.locatorType = LocatorType.ClassName
        return this
    }

    internal fun byCssSelector(cssSelector: String): ElementHelper {
        this.by = By.cssSelector(cssSelector)
        this.locator = cssSelector
        this.locatorType = LocatorType.CssSelector
        return this
    }

    internal fun byLinkText(linkText: String): ElementHelper {
        this.by = By.linkText(linkText)
        this.locator = linkText
        this.locatorType = LocatorType.LinkText
        return this
    }

    internal fun byName(name: String): ElementHelper {
        this.by = By.name(name)
        this.locator = name
        this.locatorType = LocatorType.Name
        return this
    }

    internal fun byPartialLinkText(partialLinkText: String): ElementHelper {
        this.by = By.partialLinkText(partialLinkText)
        this.locator = partialLinkText
        this.locatorType = LocatorType.PartialLinkText
        return this
    }

    internal fun byTagName(tagName: String): ElementHelper {
        this.by = By.tagName(tagName)
        this.locator = tagName
        this.locatorType = LocatorType.TagName
        return this
    }

    internal fun byRelative(locator: By): ElementHelper {
        this.by = locator
        // For relative and custom locators, `locator` holds only the `By` object's text, not a
        // selector.
        this.locator = locator.toString()
        this.locatorType = LocatorType.Relative
        return this
    }

    internal fun byCustom(locator: By): ElementHelper {
        this.by = locator
        this.locator = locator.toString()
        this.locatorType = LocatorType.Custom
        return this
    }

    /**
     * Позволяет получить вычисленный XPath локатора
     * Если это не возможно, например, для локатора типа CssSelector, то возвращается "" без ошибок
     */
    internal fun getCalculatedXpath(): String {
        // Returns early for these types so that no conversion or error handling is attempted.
        return if (listOf(LocatorType.CssSelector, LocatorType.Custom, LocatorType.Relative).contains(locatorType)) {
            ""
        } else {
            locatorToXpath()
        }
    }

    internal fun locatorToXpath(stepId: String? = null): String {
        try {
            val xpath = when (locatorType) {
                LocatorType.TagName -> "//${locator}"
                LocatorType.XPath -> locator
                LocatorType.Id -> "//*[@id='$locator']"
                // Because `contains` is used, "btn" also matches an element whose class is
                // "btn-primary".
                LocatorType.ClassName -> "//*[contains(@class,'$locator')]"
                LocatorType.LinkText -> "//a[text()='$locator']"
                LocatorType.Name -> "//*[@name='$locator']"
                LocatorType.PartialLinkText -> "//a[contains(text(),'$locator')]"
                LocatorType.CssSelector, LocatorType.Custom, LocatorType.Relative -> ""
            }
            XPathFactory.newInstance().newXPath().compile(xpath)
            return xpath
        } catch (exception: Exception) {
            // The function has no return after this call, so this `handleException` overload must
            // be declared to return `Nothing`.
            Assert.handleException(stepId, exception, "Невозможно преобразовать локатор элемента $this в XPath")
        }

    }

    /**
     * Описание элемента, его локатор и родительский элемент
     */
    override fun toString(): String {
        // Строка By без собственного toString, чтобы распознать локаторы без описания
        val byString = object : By() {
            override fun findElements(context: SearchContext): List<WebElement> = emptyList()
        }.toString().let { defaultBy ->
            val bySelenium = by.toString()
            // Custom and relative locators whose class keeps `By`'s default text get a fixed
            // label; all other types print Selenium's own text, such as "By.id: main".
            when (locatorType) {
                LocatorType.Custom -> if (defaultBy == bySelenium) "Пользовательский локатор" else bySelenium
                LocatorType.Relative -> if (defaultBy == bySelenium) "Относительный локатор" else bySelenium
                else -> bySelenium
            }
        }

        // The parent's helper prints its own parent in turn, so the label describes the whole
        // chain of ancestors.
        return "\"$description\" ($byString)${parentElement?.let { " (из элемента ${it.elementHelper})" }.orEmpty()}"
    }

    /**
     * `Object.clone` makes a shallow copy, so the copy shares its `webElement` and `parentElement`
     * references with the original.
     */
    public override fun clone(): ElementHelper {
        return super.clone() as ElementHelper
    }

    /**
     *  Доступные типы локаторов
     */
    internal enum class LocatorType {
        XPath,
        Id,
        ClassName,
        LinkText,
        Name,
        PartialLinkText,
        TagName,
        CssSelector,
        Relative,
        Custom
    }
}
