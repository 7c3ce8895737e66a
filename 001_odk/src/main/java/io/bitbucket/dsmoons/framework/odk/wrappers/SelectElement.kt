/*
 * Offers select-list operations on an existing element by passing its elementHelper to the
 * matching browser call, so the wrapper keeps no select state of its own. Reading methods return
 * the browser result directly. Each selecting or deselecting method returns this, so calls can be
 * chained, such as selectByValue("a").deselectByIndex(0).
 */
package io.bitbucket.dsmoons.framework.odk.wrappers

@Deprecated(message = "Устарело", replaceWith = ReplaceWith("Element"))
class SelectElement(element: Element) : Element(element.browser, element.elementHelper) {

    @Deprecated(message = "Устарело", replaceWith = ReplaceWith("Element.getSelect().isMultiple()"))
    fun isMultiple() = browser.isMultiple(elementHelper)

    @Deprecated(message = "Устарело", replaceWith = ReplaceWith("Element.getSelect().getOptions()"))
    fun getOptions() = browser.getOptions(elementHelper)

    @Deprecated(message = "Устарело", replaceWith = ReplaceWith("Element.getSelect().getAllSelectedOptions()"))
    fun getAllSelectedOptions() = browser.getAllSelectedOptions(elementHelper)

    @Deprecated(message = "Устарело", replaceWith = ReplaceWith("Element.getSelect().getFirstSelectedOption()"))
    fun getFirstSelectedOption() = browser.getFirstSelectedOption(elementHelper)

    @Deprecated(message = "Устарело", replaceWith = ReplaceWith("Element.getSelect().selectByText()"))
    fun selectByText(text: String): SelectElement {
        browser.selectByVisibleText(elementHelper, text)
        return this
    }

    @Deprecated(message = "Устарело", replaceWith = ReplaceWith("Element.getSelect().selectByIndex()"))
    fun selectByIndex(index: Int): SelectElement {
        browser.selectByIndex(elementHelper, index)
        return this
    }

    @Deprecated(message = "Устарело", replaceWith = ReplaceWith("Element.getSelect().selectByValue()"))
    fun selectByValue(value: String): SelectElement {
        browser.selectByValue(elementHelper, value)
        return this
    }

    @Deprecated(message = "Устарело", replaceWith = ReplaceWith("Element.getSelect().deselectAll()"))
    fun deselectAll(): SelectElement {
        browser.deselectAll(elementHelper)
        return this
    }

    @Deprecated(message = "Устарело", replaceWith = ReplaceWith("Element.getSelect().deselectByValue()"))
    fun deselectByValue(value: String): SelectElement {
        browser.deselectByValue(elementHelper, value)
        return this
    }

    @Deprecated(message = "Устарело", replaceWith = ReplaceWith("Element.getSelect().deselectByIndex()"))
    fun deselectByIndex(index: Int): SelectElement {
        browser.deselectByIndex(elementHelper, index)
        return this
    }

    @Deprecated(message = "Устарело", replaceWith = ReplaceWith("Element.getSelect().deselectByText()"))
    fun deselectByText(text: String): SelectElement {
        browser.deselectByVisibleText(elementHelper, text)
        return this
    }
}
