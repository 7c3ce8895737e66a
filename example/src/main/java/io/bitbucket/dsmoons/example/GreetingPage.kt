/*
 * Page object over greeting.html taken from the classpath; a missing resource fails at
 * construction through !!. greet types the name into the field, clicks the button and returns the
 * page for chaining.
 */
package io.bitbucket.dsmoons.example

import io.bitbucket.dsmoons.framework.odk.BaseHelper
import io.bitbucket.dsmoons.framework.odk.PageBase

/** A page object over greeting.html. */
class GreetingPage(base: BaseHelper) : PageBase<GreetingPage>(base, GreetingPage::class.java.getResource("/greeting.html")!!.toString()) {
    private val name = getElementById("name", "Имя")
    private val button = getElementByXpath("//button[text()='Поздороваться']", "Кнопка приветствия")
    val greeting = getElementById("greeting", "Приветствие")

    fun greet(who: String) = apply {
        name.sendKeys(who)
        button.click()
    }
}
