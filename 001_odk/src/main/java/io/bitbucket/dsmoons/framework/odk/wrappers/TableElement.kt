/*
 * Wraps an existing Element as a table element, and reports a CSS-selector locator as unsupported
 * through Assert.handleException during construction.
 */
package io.bitbucket.dsmoons.framework.odk.wrappers

import io.bitbucket.dsmoons.framework.odk.Assert
import io.bitbucket.dsmoons.framework.odk.ElementHelper

open class TableElement : Element {

  constructor(element: Element) : super(element) {
    // This check runs only after the base Element constructor has finished with the wrapped
    // element.
    if (elementHelper.locatorType === ElementHelper.LocatorType.CssSelector) {
      val message =
        "Css-локатор элемента $elementHelper не поддерживается. " +
        "Используйте другой тип локатора для создания объекта TableElement"
      Assert.handleException(Exception(message))
    }
  }
}
