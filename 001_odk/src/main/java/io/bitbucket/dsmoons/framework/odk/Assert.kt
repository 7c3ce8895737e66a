package io.bitbucket.dsmoons.framework.odk

import io.bitbucket.dsmoons.framework.odk.ContentHelper.getFirstSymbols
import io.bitbucket.dsmoons.framework.odk.ContentHelper.objectToString
import io.bitbucket.dsmoons.framework.odk.wrappers.Browser
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.exception.ExceptionUtils
import org.jetbrains.annotations.Contract
import org.opentest4j.TestAbortedException

/**
 * Класс с методами для создания проверок, используется в тестах и кастомных реализациях методов [PageObject] с проверками.
 *
 * Особенности методов [Assert]:
 * + Все проверки логируются в файле лога - информация о проверяемом условии и результат проверки
 * + Все проверки логируются в отчете в виде шагов - краткая информация о проверяемом условии и результат проверки,
 * в случае неудачной проверки выводится та же информация, что и в логе.
 * + В каждом методе есть возможность сделать мягкую проверку: фиксируются проверяемое условие и ошибка,
 * указанные в методе, но тест продолжает дальнейшее выполнение.
 * Позволяет проверить разные условия, зафиксировать все ошибки и только в конце теста они будут объявлены.
 */
object Assert {
  /**
   * Позволяет произвести проверку простого условия.
   * Служит, в основном, для проверки кастомных условий или условий, которые нельзя проверить стандартными методами ODK.
   * @param condition проверяемое условие
   * @param errorMessage сообщение с ошибкой, используется как при логировании, так и в случае возникновения исключения [AssertionError]
   */
  @JvmStatic
  @Contract(value = "false, _ -> fail", pure = true)
  fun isTrue(condition: Boolean, errorMessage: String) {
    // The contract tells IntelliJ's analysis that the call does not return when condition is
    // false. The AndAccumulate variants carry no contract because they return on failure.
    getAssert().isTrue(condition, null, errorMessage, false)
  }

  /**
   * Позволяет произвести проверку простого условия.
   * @param condition проверяемое условие
   * @param description описание проверяемого условия, используется как при логировании, так и в случае возникновения исключения [AssertionError]
   * @param errorMessage сообщение с ошибкой, используется как при логировании, так и в случае возникновения исключения [AssertionError]
   */
  @JvmStatic
  @Contract(value = "false, _, _ -> fail", pure = true)
  fun isTrue(condition: Boolean, description: String, errorMessage: String) {
    getAssert().isTrue(condition, description, errorMessage, false)
  }

  /**
   * Позволяет произвести мягкую проверку простого условия.
   * Служит, в основном, для проверки кастомных условий или условий, которые нельзя проверить стандартными методами ODK.
   * @param condition проверяемое условие
   * @param errorMessage сообщение с ошибкой, используется для логирования и аккумулирования
   */
  @JvmStatic
  fun isTrueAndAccumulate(condition: Boolean, errorMessage: String) {
    // The soft variant records the failure, takes screenshots and returns. The error surfaces only
    // when the function returned by logErrorCountAndDelete is invoked.
    getAssert().isTrue(condition, null, errorMessage, true)
  }

  /**
   * Позволяет произвести мягкую проверку простого условия.
   * @param condition проверяемое условие
   * @param description описание проверяемого условия, используется как при логировании, так и при аккумулировании
   * @param errorMessage сообщение с ошибкой, используется для логирования и аккумулирования
   */
  @JvmStatic
  fun isTrueAndAccumulate(condition: Boolean, description: String, errorMessage: String) {
    getAssert().isTrue(condition, description, errorMessage, true)
  }

  /**
   * Позволяет произвести проверку простого условия, которое оформлено в виде callable-объекта, возвращающего boolean.
   * Служит, в основном, для проверки кастомных условий или условий, которые нельзя проверить стандартными методами ODK.
   * @param condition проверяемое условие
   * @param errorMessage сообщение с ошибкой, используется для логирования и возникновения исключения
   */
  @JvmStatic
  fun isTrue(condition: Callable<Boolean>, errorMessage: String) {
    getAssert().isTrue(condition, null, errorMessage, false)
  }

  /**
   * Позволяет произвести проверку простого условия, которое оформлено в виде callable-объекта.
   * @param condition проверяемое условие
   * @param description описание проверяемого условия, используется как при логировании, так и в случае возникновения исключения [AssertionError]
   * @param errorMessage сообщение с ошибкой о ложности условия, используется для логирования и возникновения исключения
   */
  @JvmStatic
  fun isTrue(condition: Callable<Boolean>, description: String, errorMessage: String) {
    getAssert().isTrue(condition, description, errorMessage, false)
  }

  /**
   * Позволяет произвести мягкую проверку простого условия, которое оформлено в виде callable-объекта, возвращающего boolean.
   * Служит, в основном, для проверки кастомных условий или условий, которые нельзя проверить стандартными методами ODK.
   * @param condition проверяемое условие
   * @param errorMessage сообщение с ошибкой, используется для логирования и аккумулирования
   */
  @JvmStatic
  fun isTrueAndAccumulate(condition: Callable<Boolean>, errorMessage: String) {
    getAssert().isTrue(condition, null, errorMessage, true)
  }

  /**
   * Позволяет произвести мягкую проверку простого условия, которое оформлено в виде callable-объекта, возвращающего boolean.
   * @param condition проверяемое условие
   * @param description описание проверяемого условия, используется как при логировании, так и в случае аккумулирования
   * @param errorMessage сообщение с ошибкой, используется для логирования и аккумулирования
   */
  @JvmStatic
  fun isTrueAndAccumulate(condition: Callable<Boolean>, description: String, errorMessage: String) {
    getAssert().isTrue(condition, description, errorMessage, true)
  }

  /**
   * Позволяет проверить, что первое значение строго больше второго.
   * @param value1 первое значение
   * @param value2 второе значение
   * @param errorMessage сообщение об ошибке, если первое значение не больше второго
   */
  @JvmStatic
  fun <T : Comparable<T>> isGreater(value1: T, value2: T, errorMessage: String) {
    getAssert().isGreater(value1, value2, null, errorMessage, false)
  }

  /**
   * Позволяет проверить, что первое значение строго больше второго
   * @param value1 первое значение
   * @param value2 второе значение
   * @param description описание проверяемого условия, используется как при логировании, так и в случае возникновения исключения [AssertionError]
   * @param errorMessage сообщение об ошибке, если первое значение не больше второго
   */
  @JvmStatic
  fun <T : Comparable<T>> isGreater(value1: T, value2: T, description: String, errorMessage: String) {
    getAssert().isGreater(value1, value2, description, errorMessage, false)
  }

  /**
   * Позволяет произвести мягкую проверку того, что первое значение строго больше второго.
   * @param value1 первое значение
   * @param value2 второе значение
   * @param errorMessage сообщение об ошибке, если первое значение не больше второго
   */
  @JvmStatic
  fun <T : Comparable<T>> isGreaterAndAccumulate(value1: T, value2: T, errorMessage: String) {
    getAssert().isGreater(value1, value2, null, errorMessage, true)
  }

  /**
   * Позволяет произвести мягкую проверку того, что первое значение строго больше второго.
   * @param value1 первое значение
   * @param value2 второе значение
   * @param description описание проверяемого условия, используется как при логировании, так и в случае аккумулирования
   * @param errorMessage сообщение об ошибке, если первое значение не больше второго
   */
  @JvmStatic
  fun <T : Comparable<T>> isGreaterAndAccumulate(value1: T, value2: T, description: String, errorMessage: String) {
    getAssert().isGreater(value1, value2, description, errorMessage, true)
  }

  /**
   * Позволяет проверить, что первое значение строго больше второго или равно ему.
   * @param value1 первое значение
   * @param value2 второе значение
   * @param errorMessage сообщение об ошибке, если первое значение не больше и не равно второму
   */
  @JvmStatic
  fun <T : Comparable<T>> isGreaterOrEqual(value1: T, value2: T, errorMessage: String) {
    getAssert().isGreaterOrEqual(value1, value2, null, errorMessage, false)
  }

  /**
   * Позволяет проверить, что первое значение строго больше второго или равно ему.
   * @param value1 первое значение
   * @param value2 второе значение
   * @param description описание проверяемого условия, используется как при логировании, так и в случае возникновения исключения [AssertionError]
   * @param errorMessage сообщение об ошибке, если первое значение не больше и не равно второму
   */
  @JvmStatic
  fun <T : Comparable<T>> isGreaterOrEqual(value1: T, value2: T, description: String, errorMessage: String) {
    getAssert().isGreaterOrEqual(value1, value2, description, errorMessage, false)
  }

  /**
   * Позволяет произвести мягкую проверку того, что первое значение строго больше второго или равно ему.
   * @param value1 первое значение
   * @param value2 второе значение
   * @param errorMessage сообщение об ошибке, если первое значение не больше и не равно второму
   */
  @JvmStatic
  fun <T : Comparable<T>> isGreaterOrEqualAndAccumulate(value1: T, value2: T, errorMessage: String) {
    getAssert().isGreaterOrEqual(value1, value2, null, errorMessage, true)
  }

  /**
   * Позволяет произвести мягкую проверку того, что первое значение строго больше второго или равно ему.
   * @param value1 первое значение
   * @param value2 второе значение
   * @param description описание проверяемого условия, используется как при логировании, так и в случае аккумулирования
   * @param errorMessage сообщение об ошибке, если первое значение не больше и не равно второму
   */
  @JvmStatic
  fun <T : Comparable<T>> isGreaterOrEqualAndAccumulate(value1: T, value2: T, description: String, errorMessage: String) {
    getAssert().isGreaterOrEqual(value1, value2, description, errorMessage, true)
  }

  /**
   * Позволяет проверить равенство объектов с помощью оператора "==",
   * а так же сценарий, когда объекты равны null.
   *
   * Для нестрогого сравнения строк и различных типов чисел (например Int и Long) следует использовать методы [areEqualByCompare]
   * @param expected ожидаемый объект
   * @param actual фактический объект
   * @param errorMessage сообщение об ошибке, если объекты не равны
   */
  @JvmStatic
  fun <T> areEqual(expected: T?, actual: T?, errorMessage: String) {
    getAssert().areEqual(expected, actual, null, errorMessage, false)
  }

  /**
   * Позволяет проверить равенство объектов с помощью оператора "==",
   * а так же сценарий, когда объекты равны null.
   *
   * Для нестрогого сравнения строк и различных типов чисел (например Int и Long) следует использовать методы [areEqualByCompare].
   * @param expected ожидаемый объект
   * @param actual фактический объект
   * @param description описание проверяемого условия, используется как при логировании, так и в случае возникновения исключения [AssertionError]
   * @param errorMessage сообщение об ошибке, если объекты не равны
   */
  @JvmStatic
  fun <T> areEqual(expected: T?, actual: T?, description: String, errorMessage: String) {
    getAssert().areEqual(expected, actual, description, errorMessage, false)
  }

  /**
   * Позволяет мягким образом проверить равенство объектов с помощью оператора "==",
   * а так же сценарий, когда объекты равны null.
   *
   * Для нестрогого сравнения строк и различных типов чисел (например Int и Long) следует использовать методы [areEqualByCompare].
   * @param expected ожидаемый объект
   * @param actual фактический объект
   * @param errorMessage сообщение об ошибке, если объекты не равны
   */
  @JvmStatic
  fun <T> areEqualAndAccumulate(expected: T?, actual: T?, errorMessage: String) {
    getAssert().areEqual(expected, actual, null, errorMessage, true)
  }

  /**
   * Позволяет мягким образом проверить равенство объектов с помощью оператора "==",
   * а так же сценарий, когда объекты равны null.
   *
   * Для нестрогого сравнения строк и различных типов чисел (например Int и Long) следует использовать методы [areEqualByCompare].
   * @param expected ожидаемый объект
   * @param actual фактический объект
   * @param description описание проверяемого условия, используется как при логировании, так и в случае аккумулирования
   * @param errorMessage сообщение об ошибке, если объекты не равны
   */
  @JvmStatic
  fun <T> areEqualAndAccumulate(expected: T?, actual: T?, description: String, errorMessage: String) {
    getAssert().areEqual(expected, actual, description, errorMessage, true)
  }

  /**
   * Позволяет проверить равенство объектов через сравнение методом compareTo,
   * (для строк, чисел разных типов (например Int и Long))
   *
   * Если один из параметров равен null, происходит ошибка
   * @param expected ожидаемый объект
   * @param actual фактический объект
   * @param errorMessage сообщение об ошибке, если объекты не равны
   */
  @JvmStatic
  fun <T : Comparable<T>> areEqualByCompare(expected: T?, actual: T?, errorMessage: String) {
    getAssert().areEqualByCompare(expected, actual, null, errorMessage, false)
  }

  /**
   * Позволяет проверить равенство объектов через сравнение методом compareTo,
   * (для строк, чисел разных типов (например Int и Long))
   *
   * Если один из параметров равен null, происходит ошибка
   * @param expected ожидаемый объект
   * @param actual фактический объект
   * @param description описание проверяемого условия, используется как при логировании, так и в случае возникновения исключения [AssertionError]
   * @param errorMessage сообщение об ошибке, если объекты не равны
   */
  @JvmStatic
  fun <T : Comparable<T>> areEqualByCompare(expected: T?, actual: T?, description: String, errorMessage: String) {
    getAssert().areEqualByCompare(expected, actual, description, errorMessage, false)
  }

  /**
   * Позволяет произвести мягкую проверку равенства объектов через сравнение методом compareTo,
   * (для строк, чисел разных типов (например Int и Long))
   *
   * Если один из параметров равен null, происходит ошибка
   * @param expected ожидаемый объект
   * @param actual фактический объект
   * @param errorMessage сообщение об ошибке, если объекты не равны
   */
  @JvmStatic
  fun <T : Comparable<T>> areEqualByCompareAndAccumulate(expected: T?, actual: T?, errorMessage: String) {
    getAssert().areEqualByCompare(expected, actual, null, errorMessage, true)
  }

  /**
   * Позволяет произвести мягкую проверку равенства объектов через сравнение методом compareTo,
   * (для строк, чисел разных типов (например Int и Long))
   *
   * Если один из параметров равен null, происходит ошибка
   * @param expected ожидаемый объект
   * @param actual фактический объект
   * @param description описание проверяемого условия, используется как при логировании, так и в случае аккумулирования
   * @param errorMessage сообщение об ошибке, если объекты не равны
   */
  @JvmStatic
  fun <T : Comparable<T>> areEqualByCompareAndAccumulate(expected: T?, actual: T?, description: String, errorMessage: String) {
    getAssert().areEqualByCompare(expected, actual, description, errorMessage, true)
  }

  /**
   * Позволяет проверить равенство объектов по их полям.
   *
   * @param expected ожидаемый объект
   * @param actual фактический объект
   * @param errorMessage сообщение об ошибке, если объекты не равны
   */
  @JvmStatic
  fun <T> areEqualObjects(expected: T?, actual: T?, errorMessage: String) {
    getAssert().areEqualObjects(expected, actual, null, errorMessage, false)
  }

  /**
   * Позволяет проверить равенство объектов по их полям.
   *
   * @param expected ожидаемый объект
   * @param actual фактический объект
   * @param description описание проверяемого условия, используется как при логировании, так и в случае возникновения исключения [AssertionError]
   * @param errorMessage сообщение об ошибке, если объекты не равны
   */
  @JvmStatic
  fun <T> areEqualObjects(expected: T?, actual: T?, description: String, errorMessage: String) {
    getAssert().areEqualObjects(expected, actual, description, errorMessage, false)
  }

  /**
   * Позволяет произвести мягкую проверку равенства объектов по их полям.
   *
   * @param expected ожидаемый объект
   * @param actual фактический объект
   * @param errorMessage сообщение об ошибке, если объекты не равны
   */
  @JvmStatic
  fun <T> areEqualObjectsAndAccumulate(expected: T?, actual: T?, errorMessage: String) {
    getAssert().areEqualObjects(expected, actual, null, errorMessage, true)
  }

  /**
   * Позволяет произвести мягкую проверку равенства объектов по их полям.
   *
   * @param expected ожидаемый объект
   * @param actual фактический объект
   * @param description описание проверяемого условия, используется как при логировании, так и в случае аккумулирования
   * @param errorMessage сообщение об ошибке, если объекты не равны
   */
  @JvmStatic
  fun <T> areEqualObjectsAndAccumulate(expected: T?, actual: T?, description: String, errorMessage: String) {
    getAssert().areEqualObjects(expected, actual, description, errorMessage, true)
  }

  /**
   * Позволяет проверить, что объекты не равны оператором "!="
   *
   * Если нужно сравнить объекты по их полям, то следует воспользоваться методами [areNotEqualObjects]
   * @param unexpected первый объект
   * @param actual второй объект
   * @param errorMessage сообщение об ошибке, если объекты равны
   */
  @JvmStatic
  fun <T> areNotEqual(unexpected: T?, actual: T?, errorMessage: String) {
    getAssert().areNotEqual(unexpected, actual, null, errorMessage, false)
  }

  /**
   * Позволяет проверить, что объекты не равны оператором "!=".
   *
   * Если нужно сравнить объекты по их полям, то следует воспользоваться методами [areNotEqualObjects]
   * @param unexpected первый объект
   * @param actual второй объект
   * @param description описание проверяемого условия, используется как при логировании, так и в случае возникновения исключения [AssertionError]
   * @param errorMessage сообщение об ошибке, если объекты равны
   */
  @JvmStatic
  fun <T> areNotEqual(unexpected: T?, actual: T?, description: String, errorMessage: String) {
    getAssert().areNotEqual(unexpected, actual, description, errorMessage, false)
  }

  /**
   * Позволяет произвести мягкую проверку того, что объекты не равны оператором "!="
   *
   * Если нужно сравнить объекты по их полям, то следует воспользоваться методами [areNotEqualObjects]
   * @param unexpected первый объект
   * @param actual второй объект
   * @param errorMessage сообщение об ошибке, если объекты равны
   */
  @JvmStatic
  fun <T> areNotEqualAndAccumulate(unexpected: T?, actual: T?, errorMessage: String) {
    getAssert().areNotEqual(unexpected, actual, null, errorMessage, true)
  }

  /**
   * Позволяет произвести мягкую проверку того, что объекты не равны оператором "!=".
   *
   * Если нужно сравнить объекты по их полям, то следует воспользоваться методами [areNotEqualObjects]
   * @param unexpected первый объект
   * @param actual второй объект
   * @param description описание проверяемого условия, используется как при логировании, так и в случае аккумулирования
   * @param errorMessage сообщение об ошибке, если объекты равны
   */
  @JvmStatic
  fun <T> areNotEqualAndAccumulate(unexpected: T?, actual: T?, description: String, errorMessage: String) {
    getAssert().areNotEqual(unexpected, actual, description, errorMessage, true)
  }

  /**
   * Позволяет проверить, что объекты не равны через сравнение методом compareTo, (для строк, и других [Comparable]).
   *
   * @param value1 первый объект
   * @param value2 второй объект
   * @param errorMessage сообщение об ошибке, если объекты равны
   */
  @JvmStatic
  fun <T : Comparable<T>> areNotEqualByCompare(value1: T, value2: T, errorMessage: String) {
    getAssert().areNotEqualByCompare(value1, value2, null, errorMessage, false)
  }

  /**
   * Позволяет проверить, что объекты не равны через сравнение методом compareTo, (для строк, и других [Comparable]).
   *
   * @param value1 первый объект
   * @param value2 второй объект
   * @param description описание проверяемого условия, используется как при логировании, так и в случае возникновения исключения [AssertionError]
   * @param errorMessage сообщение об ошибке, если объекты равны
   */
  @JvmStatic
  fun <T : Comparable<T>> areNotEqualByCompare(value1: T, value2: T, description: String, errorMessage: String) {
    getAssert().areNotEqualByCompare(value1, value2, description, errorMessage, false)
  }

  /**
   * Позволяет произвести мягкую проверку того, что объекты не равны через сравнение методом compareTo,
   * (для строк, и других [Comparable]).
   *
   * @param value1 первый объект
   * @param value2 второй объект
   * @param errorMessage сообщение об ошибке, если объекты равны
   */
  @JvmStatic
  fun <T : Comparable<T>> areNotEqualByCompareAndAccumulate(value1: T, value2: T, errorMessage: String) {
    getAssert().areNotEqualByCompare(value1, value2, null, errorMessage, true)
  }

  /**
   * Позволяет произвести мягкую проверку того, что объекты не равны через сравнение методом compareTo,
   * (для строк, и других [Comparable]).
   *
   * @param value1 первый объект
   * @param value2 второй объект
   * @param description описание проверяемого условия, используется как при логировании, так и в случае аккумулирования
   * @param errorMessage сообщение об ошибке, если объекты равны
   */
  @JvmStatic
  fun <T : Comparable<T>> areNotEqualByCompareAndAccumulate(value1: T, value2: T, description: String, errorMessage: String) {
    getAssert().areNotEqualByCompare(value1, value2, description, errorMessage, true)
  }

  /**
   * Позволяет проверить, что объекты не равны.
   *
   * Если нужно проверить через ==, то следует воспользоваться методами [areNotEqual]
   * @param expected ожидаемый объект
   * @param actual фактический объект
   * @param errorMessage сообщение об ошибке, если объекты равны
   */
  @JvmStatic
  fun <T> areNotEqualObjects(expected: T, actual: T, errorMessage: String) {
    getAssert().areNotEqualObjects(expected, actual, null, errorMessage, false)
  }

  /**
   * Позволяет проверить, что объекты не равны.
   *
   * Если нужно проверить через ==, то следует воспользоваться методами [areNotEqual]
   * @param expected ожидаемый объект
   * @param actual фактический объект
   * @param description описание проверяемого условия, используется как при логировании, так и в случае возникновения исключения [AssertionError]
   * @param errorMessage сообщение об ошибке, если объекты равны
   */
  @JvmStatic
  fun <T> areNotEqualObjects(expected: T, actual: T, description: String, errorMessage: String) {
    getAssert().areNotEqualObjects(expected, actual, description, errorMessage, false)
  }

  /**
   * Позволяет произвести мягкую проверку того, что объекты не равны.
   *
   * Если нужно проверить через ==, то следует воспользоваться методами [areNotEqual]
   * @param expected ожидаемый объект
   * @param actual фактический объект
   * @param errorMessage сообщение об ошибке, если объекты равны
   */
  @JvmStatic
  fun <T> areNotEqualObjectsAndAccumulate(expected: T, actual: T, errorMessage: String) {
    getAssert().areNotEqualObjects(expected, actual, null, errorMessage, true)
  }

  /**
   * Позволяет произвести мягкую проверку того, что объекты не равны.
   *
   * Если нужно проверить через ==, то следует воспользоваться методами [areNotEqual]
   * @param expected ожидаемый объект
   * @param actual фактический объект
   * @param description описание проверяемого условия, используется как при логировании, так и в случае аккумулирования
   * @param errorMessage сообщение об ошибке, если объекты равны
   */
  @JvmStatic
  fun <T> areNotEqualObjectsAndAccumulate(expected: T, actual: T, description: String, errorMessage: String) {
    getAssert().areNotEqualObjects(expected, actual, description, errorMessage, true)
  }

  /**
   * Позволяет проверить, что одна строка содержит другую.
   *
   * Если одна строка или обе равны null, возникнет ошибка.
   * @param substring искомая подстрока
   * @param string строка
   * @param errorMessage сообщение об ошибке, если строка не содержит подстроки
   */
  @JvmStatic
  fun contains(substring: String, string: String, errorMessage: String) {
    getAssert().contains(substring, string, null, errorMessage, false)
  }

  /**
   * Позволяет проверить, что одна строка содержит другую.
   *
   * Если одна строка или обе равны null, возникнет ошибка.
   * @param substring искомая подстрока
   * @param string строка
   * @param description описание проверяемого условия, используется как при логировании, так и в случае возникновения исключения [AssertionError]
   * @param errorMessage сообщение об ошибке, если строка не содержит подстроки
   */
  @JvmStatic
  fun contains(substring: String, string: String, description: String, errorMessage: String) {
    getAssert().contains(substring, string, description, errorMessage, false)
  }

  /**
   * Позволяет мягким образом проверить, что одна строка содержит другую.
   *
   * Если одна строка или обе равны null, возникнет ошибка.
   * @param substring искомая подстрока
   * @param string строка
   * @param errorMessage сообщение об ошибке, если строка не содержит подстроки
   */
  @JvmStatic
  fun containsAndAccumulate(substring: String, string: String, errorMessage: String) {
    getAssert().contains(substring, string, null, errorMessage, true)
  }

  /**
   * Позволяет мягким образом проверить, что одна строка содержит другую.
   *
   * Если одна строка или обе равны null, возникнет ошибка.
   * @param substring искомая подстрока
   * @param string строка
   * @param description описание проверяемого условия, используется как при логировании, так и в случае аккумулирования
   * @param errorMessage сообщение об ошибке, если строка не содержит подстроки
   */
  @JvmStatic
  fun containsAndAccumulate(substring: String, string: String, description: String, errorMessage: String) {
    getAssert().contains(substring, string, description, errorMessage, true)
  }

  /**
   * Позволяет проверить, что одна строка не содержит другую.
   *
   * Если одна строка или обе равны null, возникнет ошибка.
   * @param substring искомая подстрока
   * @param string строка
   * @param errorMessage сообщение об ошибке, если строка содержит подстроку
   */
  @JvmStatic
  fun notContains(substring: String, string: String, errorMessage: String) {
    getAssert().notContains(substring, string, null, errorMessage, false)
  }

  /**
   * Позволяет проверить, что одна строка не содержит другую.
   *
   * Если одна строка или обе равны null, возникнет ошибка.
   * @param substring искомая подстрока
   * @param string строка
   * @param description описание проверяемого условия, используется как при логировании, так и в случае возникновения исключения [AssertionError]
   * @param errorMessage сообщение об ошибке, если строка содержит подстроки
   */
  @JvmStatic
  fun notContains(substring: String, string: String, description: String, errorMessage: String) {
    getAssert().notContains(substring, string, description, errorMessage, false)
  }

  /**
   * Позволяет мягким образом проверить, что одна строка не содержит другую.
   *
   * Если одна строка или обе равны null, возникнет ошибка.
   * @param substring искомая подстрока
   * @param string строка
   * @param errorMessage сообщение об ошибке, если строка содержит подстроки
   */
  @JvmStatic
  fun notContainsAndAccumulate(substring: String, string: String, errorMessage: String) {
    getAssert().notContains(substring, string, null, errorMessage, true)
  }

  /**
   * Позволяет мягким образом проверить, что одна строка не содержит другую.
   *
   * Если одна строка или обе равны null, возникнет ошибка.
   * @param substring искомая подстрока
   * @param string строка
   * @param description описание проверяемого условия, используется как при логировании, так и в случае аккумулирования
   * @param errorMessage сообщение об ошибке, если строка содержит подстроки
   */
  @JvmStatic
  fun notContainsAndAccumulate(substring: String, string: String, description: String, errorMessage: String) {
    getAssert().notContains(substring, string, description, errorMessage, true)
  }

  /**
   * Позволяет проверить, что коллекция содержит объект (с помощью метода equals).
   *
   * @param `object` искомый объект
   * @param collection коллекция
   * @param errorMessage сообщение об ошибке, если коллекция не содержит объекта
   */
  @JvmStatic
  fun <T> contains(`object`: T?, collection: Collection<T>, errorMessage: String) {
    getAssert().contains(`object`, collection, null, errorMessage, false)
  }

  /**
   * Позволяет проверить, что коллекция содержит объект (с помощью метода equals).
   *
   * @param `object` искомый объект
   * @param collection коллекция
   * @param description описание проверяемого условия, используется как при логировании, так и в случае возникновения исключения [AssertionError]
   * @param errorMessage сообщение об ошибке, если коллекция не содержит объекта
   */
  @JvmStatic
  fun <T> contains(`object`: T?, collection: Collection<T>, description: String, errorMessage: String) {
    getAssert().contains(`object`, collection, description, errorMessage, false)
  }

  /**
   * Позволяет мягким образом проверить, что коллекция содержит объект (с помощью метода equals).
   *
   * @param `object` искомый объект
   * @param collection коллекция
   * @param errorMessage сообщение об ошибке, если коллекция не содержит объекта
   */
  @JvmStatic
  fun <T> containsAndAccumulate(`object`: T?, collection: Collection<T>, errorMessage: String) {
    getAssert().contains(`object`, collection, null, errorMessage, true)
  }

  /**
   * Позволяет мягким образом проверить, что коллекция содержит объект (с помощью метода equals).
   *
   * @param `object` искомый объект
   * @param collection коллекция
   * @param description описание проверяемого условия, используется как при логировании, так и в случае аккумулирования
   * @param errorMessage сообщение об ошибке, если коллекция не содержит объекта
   */
  @JvmStatic
  fun <T> containsAndAccumulate(`object`: T?, collection: Collection<T>, description: String, errorMessage: String) {
    getAssert().contains(`object`, collection, description, errorMessage, true)
  }

  /**
   * Позволяет проверить, что коллекция не содержит объект (с помощью метода equals).
   *
   * @param `object` искомый объект
   * @param collection коллекция
   * @param errorMessage сообщение об ошибке, если коллекция содержит объект
   */
  @JvmStatic
  fun <T> notContains(`object`: T?, collection: Collection<T>, errorMessage: String) {
    getAssert().notContains(`object`, collection, null, errorMessage, false)
  }

  /**
   * Позволяет проверить, что коллекция не содержит объект (с помощью метода equals).
   *
   * @param `object` искомый объект
   * @param collection коллекция
   * @param description описание проверяемого условия, используется как при логировании, так и в случае возникновения исключения [AssertionError]
   * @param errorMessage сообщение об ошибке, если коллекция содержит объект
   */
  @JvmStatic
  fun <T> notContains(`object`: T?, collection: Collection<T>, description: String, errorMessage: String) {
    getAssert().notContains(`object`, collection, description, errorMessage, false)
  }

  /**
   * Позволяет мягким образом проверить, что коллекция не содержит объект (с помощью метода equals).
   *
   * @param `object` искомый объект
   * @param collection коллекция
   * @param errorMessage сообщение об ошибке, если коллекция содержит объект
   */
  @JvmStatic
  fun <T> notContainsAndAccumulate(`object`: T?, collection: Collection<T>, errorMessage: String) {
    getAssert().notContains(`object`, collection, null, errorMessage, true)
  }

  /**
   * Позволяет мягким образом проверить, что коллекция не содержит объект (с помощью метода equals).
   *
   * @param `object` искомый объект
   * @param collection коллекция
   * @param description описание проверяемого условия, используется как при логировании, так и в случае аккумулирования
   * @param errorMessage сообщение об ошибке, если коллекция содержит объект
   */
  @JvmStatic
  fun <T> notContainsAndAccumulate(`object`: T?, collection: Collection<T>, description: String, errorMessage: String) {
    getAssert().notContains(`object`, collection, description, errorMessage, true)
  }

  /**
   * Позволяет проверить, что массив содержит объект (с помощью метода equals)
   *
   * @param `object` искомый объект
   * @param array массив
   * @param errorMessage сообщение об ошибке, если массив не содержит объект
   */
  @JvmStatic
  fun <T> contains(`object`: T?, array: Array<T>, errorMessage: String) {
    getAssert().contains(`object`, array, null, errorMessage, false)
  }

  /**
   * Позволяет проверить, что массив содержит объект (с помощью метода equals)
   *
   * @param `object` искомый объект
   * @param array массив
   * @param description описание проверяемого условия, используется как при логировании, так и в случае возникновения исключения [AssertionError]
   * @param errorMessage сообщение об ошибке, если массив не содержит объект
   */
  @JvmStatic
  fun <T> contains(`object`: T?, array: Array<T>, description: String, errorMessage: String) {
    getAssert().contains(`object`, array, description, errorMessage, false)
  }

  /**
   * Позволяет мягким образом проверить, что массив содержит объект (с помощью метода equals)
   *
   * @param `object` искомый объект
   * @param array массив
   * @param errorMessage сообщение об ошибке, если массив не содержит объект
   */
  @JvmStatic
  fun <T> containsAndAccumulate(`object`: T?, array: Array<T>, errorMessage: String) {
    getAssert().contains(`object`, array, null, errorMessage, true)
  }

  /**
   * Позволяет мягким образом проверить, что массив содержит объект (с помощью метода equals)
   *
   * @param `object` искомый объект
   * @param array массив
   * @param description описание проверяемого условия, используется как при логировании, так и в случае аккумулирования
   * @param errorMessage сообщение об ошибке, если массив не содержит объект
   */
  @JvmStatic
  fun <T> containsAndAccumulate(`object`: T?, array: Array<T>, description: String, errorMessage: String) {
    getAssert().contains(`object`, array, description, errorMessage, true)
  }

  /**
   * Позволяет проверить, что массив не содержит объект (с помощью метода equals)
   *
   * @param `object` искомый объект
   * @param array массив
   * @param errorMessage сообщение об ошибке, если массив содержит объект
   */
  @JvmStatic
  fun <T> notContains(`object`: T?, array: Array<T>, errorMessage: String) {
    getAssert().notContains(`object`, array, null, errorMessage, false)
  }

  /**
   * Позволяет проверить, что массив не содержит объект (с помощью метода equals)
   *
   * @param `object` искомый объект
   * @param array массив
   * @param description описание проверяемого условия, используется как при логировании, так и в случае возникновения исключения [AssertionError]
   * @param errorMessage сообщение об ошибке, если массив содержит объект
   */
  @JvmStatic
  fun <T> notContains(`object`: T?, array: Array<T>, description: String, errorMessage: String) {
    getAssert().notContains(`object`, array, description, errorMessage, false)
  }

  /**
   * Позволяет мягким образом проверить, что массив не содержит объект (с помощью метода equals)
   *
   * @param `object` искомый объект
   * @param array массив
   * @param errorMessage сообщение об ошибке, если массив содержит объект
   */
  @JvmStatic
  fun <T> notContainsAndAccumulate(`object`: T?, array: Array<T>, errorMessage: String) {
    getAssert().notContains(`object`, array, null, errorMessage, true)
  }

  /**
   * Позволяет мягким образом проверить, что массив не содержит объект (с помощью метода equals)
   *
   * @param `object` искомый объект
   * @param array массив
   * @param description описание проверяемого условия, используется как при логировании, так и в случае аккумулирования
   * @param errorMessage сообщение об ошибке, если массив содержит объект
   */
  @JvmStatic
  fun <T> notContainsAndAccumulate(`object`: T?, array: Array<T>, description: String, errorMessage: String) {
    getAssert().notContains(`object`, array, description, errorMessage, true)
  }

  /**
   * Позволяет проверить, что объект равен null.
   *
   * @param `object` проверяемый объект
   * @param errorMessage сообщение об ошибке, если объекта не равен null
   */
  @JvmStatic
  @Contract(value = "!null, _ -> fail", pure = true)
  fun isNull(`object`: Any?, errorMessage: String) {
    getAssert().isNull(`object`, null, errorMessage, false)
  }

  /**
   * Позволяет проверить, что объект равен null.
   *
   * @param `object` проверяемый объект
   * @param description описание проверяемого условия, используется как при логировании, так и в случае возникновения исключения [AssertionError]
   * @param errorMessage сообщение об ошибке, если объекта не равен null
   */
  @JvmStatic
  @Contract(value = "!null, _, _ -> fail", pure = true)
  fun isNull(`object`: Any?, description: String, errorMessage: String) {
      getAssert().isNull(`object`, description, errorMessage, false)
  }

  /**
   * Позволяет мягким образом проверить, что объект равен null.
   *
   * @param `object` проверяемый объект
   * @param errorMessage сообщение об ошибке, если объекта не равен null
   */
  @JvmStatic
  fun isNullAndAccumulate(`object`: Any?, errorMessage: String) {
    getAssert().isNull(`object`, null, errorMessage, true)
  }

  /**
   * Позволяет мягким образом проверить, что объект равен null.
   *
   * @param `object` проверяемый объект
   * @param description описание проверяемого условия, используется как при логировании, так и в случае аккумулирования
   * @param errorMessage сообщение об ошибке, если объекта не равен null
   */
  @JvmStatic
  fun isNullAndAccumulate(`object`: Any?, description: String, errorMessage: String) {
    getAssert().isNull(`object`, description, errorMessage, true)
  }

  /**
   * Позволяет проверить, что объект не равен null.
   *
   * @param `object` проверяемый объект
   * @param errorMessage сообщение об ошибке, если объект равен null
   */
  @JvmStatic
  @Contract(value = "null, _ -> fail", pure = true)
  fun isNotNull(`object`: Any?, errorMessage: String) {
    // The contract lets the IDE treat the object as non-null after this call.
    getAssert().isNotNull(`object`, null, errorMessage, false)
  }

  /**
   * Позволяет проверить, что объект не равен null.
   *
   * @param `object` проверяемый объект
   * @param description описание проверяемого условия, используется как при логировании, так и в случае возникновения исключения [AssertionError]
   * @param errorMessage сообщение об ошибке, если объект равен null
   */
  @JvmStatic
  @Contract(value = "null, _, _ -> fail", pure = true)
  fun isNotNull(`object`: Any?, description: String, errorMessage: String) {
    getAssert().isNotNull(`object`, description, errorMessage, false)
  }

  /**
   * Позволяет мягким образом проверить, что объект не равен null.
   *
   * @param `object` проверяемый объект
   * @param errorMessage сообщение об ошибке, если объект равен null
   */
  @JvmStatic
  fun isNotNullAndAccumulate(`object`: Any?, errorMessage: String) {
    getAssert().isNotNull(`object`, null, errorMessage, true)
  }

  /**
   * Позволяет мягким образом проверить, что объект не равен null.
   *
   * @param `object` проверяемый объект
   * @param description описание проверяемого условия, используется как при логировании, так и в случае аккумулирования
   * @param errorMessage сообщение об ошибке, если объект равен null
   */
  @JvmStatic
  fun isNotNullAndAccumulate(`object`: Any?, description: String, errorMessage: String) {
    getAssert().isNotNull(`object`, description, errorMessage, true)
  }

  /**
   * Позволяет проверить, что коллекция не равна null и содержит хотя бы один элемент.
   *
   * @param collection проверяемая коллекция
   * @param errorMessage сообщение об ошибке, если коллекция равна null или не содержит элементов
   */
  @JvmStatic
  @Contract(value = "null, _ -> fail", pure = true)
  fun <T> isNotNullAndNotEmpty(collection: Collection<T>?, errorMessage: String) {
    getAssert().isNotNullAndNotEmpty(collection, null, errorMessage, false)
  }

  /**
   * Позволяет проверить, что коллекция не равна null и содержит хотя бы один элемент.
   *
   * @param collection проверяемая коллекция
   * @param description описание проверяемого условия, используется как при логировании, так и в случае возникновения исключения [AssertionError]
   * @param errorMessage сообщение об ошибке, если коллекция равна null или не содержит элементов
   */
  @JvmStatic
  @Contract(value = "null, _, _ -> fail", pure = true)
  fun <T> isNotNullAndNotEmpty(collection: Collection<T>?, description: String, errorMessage: String) {
    getAssert().isNotNullAndNotEmpty(collection, description, errorMessage, false)
  }

  /**
   * Позволяет мягким образом проверить, что коллекция не равна null и содержит хотя бы один элемент.
   *
   * @param collection проверяемая коллекция
   * @param errorMessage сообщение об ошибке, если коллекция равна null или не содержит элементов
   */
  @JvmStatic
  fun <T> isNotNullAndNotEmptyAndAccumulate(collection: Collection<T>?, errorMessage: String) {
    getAssert().isNotNullAndNotEmpty(collection, null, errorMessage, true)
  }

  /**
   * Позволяет мягким образом проверить, что коллекция не равна null и содержит хотя бы один элемент.
   *
   * @param collection проверяемая коллекция
   * @param description описание проверяемого условия, используется как при логировании, так и в случае аккумулирования
   * @param errorMessage сообщение об ошибке, если коллекция равна null или не содержит элементов
   */
  @JvmStatic
  fun <T> isNotNullAndNotEmptyAndAccumulate(collection: Collection<T>?, description: String, errorMessage: String) {
    getAssert().isNotNullAndNotEmpty(collection, description, errorMessage, true)
  }

  /**
   * Позволяет проверить, что словарь не равен null и содержит хотя бы один элемент.
   *
   * @param map проверяемый словарь
   * @param errorMessage сообщение об ошибке, если словарь равен null или не содержит элементов
   */
  @JvmStatic
  @Contract(value = "null, _ -> fail", pure = true)
  fun <K, V> isNotNullAndNotEmpty(map: Map<K, V>?, errorMessage: String) {
    getAssert().isNotNullAndNotEmpty(map, null, errorMessage, false)
  }

  /**
   * Позволяет проверить, что словарь не равен null и содержит хотя бы один элемент.
   *
   * @param map проверяемый словарь
   * @param description описание проверяемого условия, используется как при логировании, так и в случае возникновения исключения [AssertionError]
   * @param errorMessage сообщение об ошибке, если словарь равен null или не содержит элементов
   */
  @JvmStatic
  @Contract(value = "null, _, _ -> fail", pure = true)
  fun <K, V> isNotNullAndNotEmpty(map: Map<K, V>?, description: String, errorMessage: String) {
    getAssert().isNotNullAndNotEmpty(map, description, errorMessage, false)
  }

  /**
   * Позволяет мягким образом проверить, что словарь не равен null и содержит хотя бы один элемент.
   *
   * @param map проверяемый словарь
   * @param errorMessage сообщение об ошибке, если словарь равен null или не содержит элементов
   */
  @JvmStatic
  fun <K, V> isNotNullAndNotEmptyAndAccumulate(map: Map<K, V>?, errorMessage: String) {
    getAssert().isNotNullAndNotEmpty(map, null, errorMessage, true)
  }

  /**
   * Позволяет мягким образом проверить, что словарь не равен null и содержит хотя бы один элемент.
   *
   * @param map проверяемый словарь
   * @param description описание проверяемого условия, используется как при логировании, так и в случае аккумулирования
   * @param errorMessage сообщение об ошибке, если словарь равен null или не содержит элементов
   */
  @JvmStatic
  fun <K, V> isNotNullAndNotEmptyAndAccumulate(map: Map<K, V>?, description: String, errorMessage: String) {
    getAssert().isNotNullAndNotEmpty(map, description, errorMessage, true)
  }

  /**
   * Позволяет проверить, что массив не равен null и содержит хотя бы один элемент.
   *
   * @param array проверяемый массив
   * @param errorMessage сообщение об ошибке, если массив равен null или не содержит элементов
   */
  @JvmStatic
  @Contract(value = "null, _ -> fail", pure = true)
  fun <T> isNotNullAndNotEmpty(array: Array<T>?, errorMessage: String) {
    getAssert().isNotNullAndNotEmpty(array, null, errorMessage, false)
  }

  /**
   * Позволяет проверить, что массив не равен null и содержит хотя бы один элемент.
   *
   * @param array проверяемый массив
   * @param description описание проверяемого условия, используется как при логировании, так и в случае возникновения исключения [AssertionError]
   * @param errorMessage сообщение об ошибке, если массив равен null или не содержит элементов
   */
  @JvmStatic
  @Contract(value = "null, _, _ -> fail", pure = true)
  fun <T> isNotNullAndNotEmpty(array: Array<T>?, description: String, errorMessage: String) {
    getAssert().isNotNullAndNotEmpty(array, description, errorMessage, false)
  }

  /**
   * Позволяет мягким образом проверить, что массив не равен null и содержит хотя бы один элемент.
   *
   * @param array проверяемый массив
   * @param errorMessage сообщение об ошибке, если массив равен null или не содержит элементов
   */
  @JvmStatic
  fun <T> isNotNullAndNotEmptyAndAccumulate(array: Array<T>?, errorMessage: String) {
    getAssert().isNotNullAndNotEmpty(array, null, errorMessage, true)
  }

  /**
   * Позволяет мягким образом проверить, что массив не равен null и содержит хотя бы один элемент.
   *
   * @param array проверяемый массив
   * @param description описание проверяемого условия, используется как при логировании, так и в случае аккумулирования
   * @param errorMessage сообщение об ошибке, если массив равен null или не содержит элементов
   */
  @JvmStatic
  fun <T> isNotNullAndNotEmptyAndAccumulate(array: Array<T>?, description: String, errorMessage: String) {
    getAssert().isNotNullAndNotEmpty(array, description, errorMessage, true)
  }

  /**
   * Позволяет проверить, что строка не равна null и не пуста.
   *
   * @param str проверяемая строка
   * @param errorMessage сообщение об ошибке, если строка равна null или пуста
   */
  @JvmStatic
  @Contract(value = "null, _ -> fail", pure = true)
  fun isNotNullAndNotEmpty(str: String?, errorMessage: String) {
    getAssert().isNotNullAndNotEmpty(str, null, errorMessage, false)
  }

  /**
   * Позволяет проверить, что строка не равна null и не пуста.
   *
   * @param str проверяемая строка
   * @param description описание проверяемого условия, используется как при логировании, так и в случае возникновения исключения [AssertionError]
   * @param errorMessage сообщение об ошибке, если строка равна null или пуста
   */
  @JvmStatic
  @Contract(value = "null, _, _ -> fail", pure = true)
  fun isNotNullAndNotEmpty(str: String?, description: String, errorMessage: String) {
    getAssert().isNotNullAndNotEmpty(str, description, errorMessage, false)
  }

  /**
   * Позволяет мягким образом проверить, что строка не равна null и не пуста.
   *
   * @param str проверяемая строка
   * @param errorMessage сообщение об ошибке, если строка равна null или пуста
   */
  @JvmStatic
  fun isNotNullAndNotEmptyAndAccumulate(str: String?, errorMessage: String) {
    getAssert().isNotNullAndNotEmpty(str, null, errorMessage, true)
  }

  /**
   * Позволяет мягким образом проверить, что строка не равна null и не пуста.
   *
   * @param str проверяемая строка
   * @param description описание проверяемого условия, используется как при логировании, так и в случае аккумулирования
   * @param errorMessage сообщение об ошибке, если строка равна null или пуста
   */
  @JvmStatic
  fun isNotNullAndNotEmptyAndAccumulate(str: String?, description: String, errorMessage: String) {
    getAssert().isNotNullAndNotEmpty(str, description, errorMessage, true)
  }

  /**
   * Позволяет произвести ошибку с описанием проверки и завершить шаг.
   * @param errorMessage сообщение об ошибке, используется как при логировании, так и в случае возникновения исключения [AssertionError]
   */
  @JvmStatic
  @Contract(value = "_ -> fail", pure = true)
  @Throws(AssertionError::class)
  fun fail(errorMessage: String): Nothing {
    // With accumulate false the inner fail always throws from throwError, so the caller receives
    // that error: the full error count as AssertionError, or as Error if an exception was handled
    // as broken earlier. The throw below gives the method its Nothing type.
    getAssert().fail(null, errorMessage, false)
    throw AssertionError(errorMessage)
  }

  /**
   * Позволяет произвести мягкую ошибку с описанием проверки и завершить шаг.
   * @param errorMessage сообщение об ошибке, используется для логирования и аккумулирования
   */
  @JvmStatic
  fun failAndAccumulate(errorMessage: String) {
    getAssert().fail(null, errorMessage, true)
  }

  /**
   * Позволяет зафиксировать ошибку, выброшенную в результате исключения, и завершить шаг.
   * @param exception исключение, описание которого логируется и добавляется в отчет
   */
  @JvmStatic
  @Contract(value = "_ -> fail", pure = true)
  @Throws(AssertionError::class)
  fun fail(exception: Throwable): Nothing {
    // The inner call logs the stack trace, attaches the exception to a new step and throws the
    // count message. The AssertionError below only provides the Nothing type.
    getAssert().fail(null, exception, null, false)
    throw AssertionError(exception)
  }

  /**
   * Позволяет произвести ошибку с исключением и дополнительным сообщением, и завершить шаг.
   * @param exception исключение, описание которого логируется и добавляется в отчет
   * @param errorMessage сообщение об ошибке, логируется перед сообщением с исключением
   */
  @JvmStatic
  @Contract(value = "_, _ -> fail", pure = true)
  @Throws(AssertionError::class)
  fun fail(exception: Throwable, errorMessage: String?): Nothing {
    // errorMessage goes before the stack trace in the log and is recorded in place of the
    // exception text. As above, the inner call throws before the AssertionError line.
    getAssert().fail(null, exception, errorMessage, false)
    throw AssertionError(errorMessage)
  }

  /**
   * Позволяет мягким образом произвести ошибку с исключением и дополнительным сообщением, и завершить шаг.
   * @param exception исключение, описание которого логируется и добавляется в отчет
   * @param errorMessage сообщение об ошибке, логируется перед сообщением с исключением
   */
  @JvmStatic
  @JvmOverloads
  fun failAndAccumulate(exception: Throwable, errorMessage: String? = null) {
    // JvmOverloads adds a Java overload without errorMessage. A null message makes the step title
    // and the error list fall back to the exception text.
    getAssert().fail(null, exception, errorMessage, true)
  }

  /**
   * Прерывает тест с указанным сообщением.
   * @param message причина прерывания теста
   */
  @JvmStatic
  fun skip(message: String) {
    // Always ends in TestAbortedException even though the declared type is Unit, so statements
    // after a skip never run.
    getAssert().skip(message)
  }

  /**
   * Позволяет обработать исключение как поломку теста и завершить шаг.
   * @param exception исключение, описание которого логируется и добавляется в отчет
   */
  @JvmStatic
  @Contract(value = "_ -> fail", pure = true)
  @Throws(Error::class)
  fun handleException(exception: Throwable): Nothing {
    // The inner call marks this instance broken, so the Error it throws carries the full error
    // count. The step is closed as broken, and no screenshot is taken.
    getAssert().handleException(null, exception, null, false)
    throw Error(exception)
  }

  /**
   * Позволяет обработать исключение с дополнительным сообщением как поломку теста и завершить шаг.
   * @param exception исключение, описание которого логируется и добавляется в отчет
   * @param errorMessage сообщение об ошибке, логируется перед сообщением с исключением
   */
  @JvmStatic
  @Contract(value = "_, _ -> fail", pure = true)
  @Throws(Error::class)
  fun handleException(exception: Throwable, errorMessage: String?): Nothing {
    getAssert().handleException(null, exception, errorMessage, false)
    throw Error(exception)
  }

  /**
   * Позволяет мягким образом обработать исключение с дополнительным сообщением и завершить шаг.
   * @param exception исключение, описание которого логируется и добавляется в отчет
   * @param errorMessage сообщение об ошибке, логируется перед сообщением с исключением
   */
  @JvmStatic
  @JvmOverloads
  fun handleExceptionAndAccumulate(exception: Throwable, errorMessage: String? = null) {
    getAssert().handleException(null, exception, errorMessage, true)
  }

  /**
   * One Asserts per thread, and after clone several keys can share one instance. An entry stays
   * until logErrorCountAndDelete runs on that same thread.
   */
  private val assertsMap = ConcurrentHashMap<Long, Asserts>()

  @Contract(value = "_, _ -> fail", pure = true)
  internal fun fail(id: String, errorMessage: String): Nothing {
    // Takes the caller's open step id, so the failure lands on that step instead of a new one. The
    // inner call throws before the Error below.
    getAssert().fail(id, errorMessage, false)
    throw Error(errorMessage)
  }

  internal fun failAndAccumulate(id: String, errorMessage: String) {
    getAssert().fail(id, errorMessage, true)
  }

  @Contract(value = "_, _, _ -> fail", pure = true)
  internal fun fail(id: String?, t: Throwable, errorMessage: String? = null): Nothing {
    getAssert().fail(id, t, errorMessage, false)
    // Keeps the Nothing type. The inner fail with accumulate false throws its count message first,
    // so t itself is not rethrown from here.
    throw t
  }

  internal fun failAndAccumulate(id: String?, t: Throwable, errorMessage: String? = null) {
    getAssert().fail(id, t, errorMessage, true)
  }

  internal fun failAndAccumulate(id: String?, errorMessage: String, takeScreenshot: Boolean) {
    // The only path that records a failure without a screenshot.
    getAssert().fail(id, errorMessage, true, takeScreenshot)
  }

  @Contract(value = "_, _, _, _ -> fail", pure = true)
  internal fun fail(id: String?, t: Throwable, errorMessage: String, logThrowable: Boolean): Nothing {
    // With logThrowable false only errorMessage is logged, not the stack trace. The exception is
    // still attached to the report step.
    getAssert().fail(id, t, errorMessage, false, logThrowable)
    throw t
  }

  @Contract(value = "_, _, _ -> fail", pure = true)
  internal fun handleException(id: String?, t: Throwable, errorMessage: String? = null): Nothing {
    // Marks the instance broken, so the thrown Error carries the error count. The step given by id
    // is closed as broken.
    getAssert().handleException(id, t, errorMessage, false)
    throw Error(t)
  }

  internal fun handleExceptionAndAccumulate(id: String?, t: Throwable, errorMessage: String? = null) {
    getAssert().handleException(id, t, errorMessage, true)
  }

  internal fun logErrorCountAndDelete(): (() -> Unit)? {
    // The result is taken before delete, so the returned function still holds the removed
    // instance. The caller can drop the thread binding first and throw the accumulated errors
    // later.
    val res = getAssert().logErrorCountAndAssert()
    delete()
    return res
  }

  /**
   * Внутренний класс, используется для аккумулирования ошибок проверок через методы класса Assert, класс экземпляра привязывается к потоку.
   */
  private class Asserts(val name: String) {
    /**
     * Holds messages in the order they were recorded, for hard and soft failures, handled
     * exceptions and skips alike. Its size drives the count message and the screenshot numbering.
     * Synchronized, as threads bound to one instance through clone add to it at the same time.
     */
    private val errors: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * These flags decide what logErrorCountAndAssert returns and which type throwError throws.
     * None of them is reset during the life of an instance.
     */
    private var hardAsserted = false
    private var broken = false
    private var skipped = false
    /**
     * Логирует количество ошибок и прикладывает лог автотеста к отчету.
     * @return null, если тест пропущен, уже была выброшена ошибка или ошибок нет,
     * иначе функцию, выбрасывающую исключение [AssertionError] либо [Error] (если было обработано исключение)
     */
    fun logErrorCountAndAssert(): (() -> Unit)? {
      // The count line is logged even when it is zero. It is logged before the log text is read,
      // so it ends up in the attachment. No attachment is added when the log is empty.
      Logger.info(getErrorCountMessage())
      val log = Logger.stringLog.let { if (it.isNotEmpty()) it else null }
      log?.let {
        AllureHelper.addAttachment("Лог автотеста", "text/plain", it.toByteArray(), SettingsHelper.logFileExtension)
      }
      // A throwing function is returned only for soft failures that were never reported. A skip
      // suppresses it, and so does a hard failure that already threw. With zero errors there is
      // nothing to throw. The bound reference keeps this instance reachable after it leaves the
      // map.
      return if (!skipped && !hardAsserted && errors.size > 0) ::throwError else null
    }

    /**
     * Every registered browser is photographed on each failure. Browsers are never removed from an
     * instance.
     */
    fun setBrowser(browser: Browser) { browsers.add(browser) }

    /**
     * Проверка условия на истинность
     */
    fun isTrue(condition: Boolean, desc: String?, errorMsg: String, accumulate: Boolean) {
      val id = ContentHelper.createStepAndLogIt("* Проверка истинности условия ${getDescription(desc)}*")
      // The Boolean overload gets the condition already evaluated by the caller, so the
      // condition's own side effects happen before this step opens.
      if (condition) {
        AllureHelper.stopStepAsPassed(id)
      }
      else {
        processError(id, errorMsg, "Условие ложно", accumulate)
      }
    }

    fun isTrue(condition: Callable<Boolean>, desc: String?, errorMsg: String, accumulate: Boolean) {
      val id = ContentHelper.createStepAndLogIt("* Проверка истинности условия ${getDescription(desc)}*")
      var res: Boolean? = null
      try {
        // The Callable runs after the step is opened, so anything it logs or reports falls inside
        // this step.
        res = condition.call()
      }
      catch (e: AssertionError) {
        AllureHelper.stopStepAsFailed(id)
        throw e
      }
      catch (e: java.lang.Error) {
        AllureHelper.stopStepAsBroken(id)
        throw e
      }
      catch (e: Exception) {
        // Checked and runtime exceptions from the condition are recorded as a failure with a
        // screenshot and the stack trace. With accumulate false this call throws. With accumulate
        // true it returns, and res stays null.
        fail(id, e, null, accumulate)
      }
      // res is null only when the condition threw in soft mode. The step is already closed as
      // failed then, so neither branch may run, or the step would be closed twice.
      res?.let {
        if (it) {
          AllureHelper.stopStepAsPassed(id)
        }
        else {
          processError(id, errorMsg, "Условие ложно", accumulate)
        }
      }
      // Reached after a pass, a soft failure or a soft exception. A hard failure throws before
      // this line.
      Logger.info("* Окончание проверки *")
    }

    fun <T : Comparable<T>> isGreater(v1: T, v2: T, d: String?, errorMsg: String, accumulate: Boolean) {
      val id = AllureHelper.startStep(
        "* Проверка: первое значение больше второго ${getDescription(d)}*",
        "Первое значение", v1, "Второе значение", v2)
      Logger.info("* Проверка: '" + v1 + "' больше '" + v2 + "' " + getDescription(d) + '*')
      if (v1 > v2) {
        AllureHelper.stopStepAsPassed(id)
      } else {
        // Only v1 <= v2 reaches this branch. The text tells the two cases apart: 3 against 5
        // reports that the first is less, and 5 against 5 reports that they are equal.
        val error = if (v1 < v2) "Первое значение меньше второго" else "Первое значение равно второму"
        processError(id, errorMsg, error, accumulate)
      }
    }

    fun <T : Comparable<T>> isGreaterOrEqual(v1: T, v2: T, d: String?, errorMsg: String, accumulate: Boolean) {
      val id = AllureHelper.startStep(
        "* Проверка: первое значение больше или равно второму ${getDescription(d)}*",
        "Первое значение", v1, "Второе значение", v2)
      Logger.info("* Проверка: '" + v1 + "' больше или равно '" + v2 + "' " + getDescription(d) + '*')
      // 5 against 5 passes, so only v1 < v2 can fail, and one fixed failure text is enough.
      if (v1 >= v2) {
        AllureHelper.stopStepAsPassed(id)
      } else {
        processError(id, errorMsg, "Первое значение меньше второго", accumulate)
      }
    }

    fun areEqual(v1: Any?, v2: Any?, d: String?, errorMsg: String, accumulate: Boolean) {
      val id = AllureHelper.startStep(
        "* Проверка равенства ${getDescription(d)}*",
        "Ожидаемое значение", v1, "Фактическое значение", v2)
      Logger.info("* Проверка: '" + v1 + "' равно '" + v2 + "' " + getDescription(d) + '*')
      // Uses equals, so boxed values of different types never match: expected 1 as Int and actual
      // 1L as Long fail here. Two nulls pass.
      if (v1 == v2) {
        AllureHelper.stopStepAsPassed(id)
      } else {
        processError(id, errorMsg, "Значения не совпадают", accumulate)
      }
    }

    fun areNotEqual(v1: Any?, v2: Any?, d: String?, errorMsg: String, accumulate: Boolean) {
      val id = AllureHelper.startStep(
        "* Проверка неравенства ${getDescription(d)}*",
        "Ожидаемое значение", v1, "Фактическое значение", v2)
      Logger.info("* Проверка: '" + v1 + "' не равно '" + v2 + "' " + getDescription(d) + '*')
      if (v1 != v2) {
        AllureHelper.stopStepAsPassed(id)
      } else {
        processError(id, errorMsg, "Значения совпадают", accumulate)
      }
    }

    fun <T : Comparable<T>> areEqualByCompare(v1: T?, v2: T?, d: String?, errorMsg: String, accumulate: Boolean) {
      val id = AllureHelper.startStep(
        "* Проверка соответствия: сравнение двух значений ${getDescription(d)}*",
        "Ожидаемое значение", v1, "Фактическое значение", v2)
      Logger.info("* Проверка соответствия: сравнение '" + v1 + "' с '" + v2 + "' " + getDescription(d) + '*')

      // A null on either side fails, including both null, because compareTo is never reached.
      // areEqual, by contrast, passes two nulls.
      if (v1 != null && v2 != null && v1.compareTo(v2) == 0) {
        AllureHelper.stopStepAsPassed(id)
      } else {
        processError(id, errorMsg, "Значения не совпадают", accumulate)
      }
    }

    fun <T : Comparable<T>> areNotEqualByCompare(v1: T?, v2: T?, d: String?, errorMsg: String, accumulate: Boolean) {
      val id = AllureHelper.startStep(
        "* Проверка несоответствия: сравнение двух значений ${getDescription(d)}*",
        "Ожидаемое значение", v1, "Фактическое значение", v2)
      Logger.info("* Проверка несоответствия: сравнение '" + v1 + "' с '" + v2 + "' " + getDescription(d) + '*')
      // Mirror of areEqualByCompare. A null on either side, or both null, counts as not equal and
      // passes.
      if (v1 != null && v2 != null && v1.compareTo(v2) == 0) {
        processError(id, errorMsg, "Значения совпадают", accumulate)
      } else {
        AllureHelper.stopStepAsPassed(id)
      }
    }

    fun areEqualObjects(v1: Any?, v2: Any?, d: String?, errorMsg: String, accumulate: Boolean) {
      val logMessage = "* Проверка равенства объектов ${getDescription(d)}*"
      // Each object is turned into text once and reused for both the report step and the log.
      val v1s = v1.objectToString()
      val v2s = v2.objectToString()
      val id = AllureHelper.startStep(logMessage,
        "Ожидаемый объект", v1s, "Фактический объект", v2s)
      Logger.info(logMessage + ContentHelper.eol +
        "  Ожидаемый объект: " + v1s + ContentHelper.eol +
        "Фактический объект: " + v2s)
      // These arguments skip transient fields and compare the fields of every superclass.
      // Non-primitive fields are compared by reflection recursively instead of through their own
      // equals. Two nulls are equal, and null against a non-null object is not.
      if (EqualsBuilder.reflectionEquals(v1, v2, false, null, true)) {
        AllureHelper.stopStepAsPassed(id)
      } else {
        processError(id, errorMsg, "Объекты не совпадают", accumulate)
      }
    }

    fun areNotEqualObjects(v1: Any?, v2: Any?, d: String?, errorMsg: String, accumulate: Boolean) {
      val logMessage = "* Проверка неравенства объектов ${getDescription(d)}*"
      val v1s = v1.objectToString()
      val v2s = v2.objectToString()
      val id = AllureHelper.startStep(logMessage,
        "Ожидаемый объект", v1s, "Фактический объект", v2s)
      Logger.info(logMessage + ContentHelper.eol +
        "  Ожидаемый объект: " + v1s + ContentHelper.eol +
        "Фактический объект: " + v2s)
      // Uses the same reflection rules as areEqualObjects, so the two checks always give opposite
      // results for the same pair.
      if (!EqualsBuilder.reflectionEquals(v1, v2, false, null, true)) {
        AllureHelper.stopStepAsPassed(id)
      } else {
        processError(id, errorMsg, "Объекты совпадают", accumulate)
      }
    }

    fun contains(substring: String, str: String, d: String?, errorMsg: String, accumulate: Boolean) {
      val id = AllureHelper.startStep("* Проверка наличия подстроки в строке ${getDescription(d)}*",
        "Подстрока", substring, "Строка", str)
      Logger.info("* Проверка содержания подстроки '" + getText(substring) + "' в строке '" + getText(str) +
        "' " + getDescription(d) + '*')
      // An empty substring is contained in every string, so this check always passes for "", and
      // notContains always fails for it. Matching is case-sensitive.
      if (str.contains(substring)) {
        AllureHelper.stopStepAsPassed(id)
      } else {
        processError(id, errorMsg, "Строка не содержит подстроку", accumulate)
      }
    }

    fun notContains(substring: String, str: String, d: String?, errorMsg: String, accumulate: Boolean) {
      val id = AllureHelper.startStep("* Проверка отсутствия подстроки в строке ${getDescription(d)}*",
        "Подстрока", substring, "Строка", str)
      Logger.info("* Проверка отсутствия подстроки '" + getText(substring) + "' в строке '" + getText(str) +
        "' " + getDescription(d) + '*')
      if (!str.contains(substring)) {
        AllureHelper.stopStepAsPassed(id)
      } else {
        processError(id, errorMsg, "Строка содержит подстроку", accumulate)
      }
    }

    fun contains(t: Any?, coll: Collection<Any?>, d: String?, errorMsg: String, accumulate: Boolean) {
      val objectText = t.objectToString()
      val collectionText = coll.objectToString()
      val id = AllureHelper.startStep("* Проверка содержания объекта в коллекции ${getDescription(d)}*",
        "Объект", objectText, "Коллекция", collectionText)
      Logger.info("* Проверка содержания объекта '" + objectText + '\'' + ContentHelper.eol +
        "в коллекции '" + collectionText + "' " + getDescription(d) + '*')
      // Membership follows the collection's own contains. A null object is looked up like any
      // other value and matches a null element.
      if (coll.contains(t)) {
        AllureHelper.stopStepAsPassed(id)
      } else {
        processError(id, errorMsg, "Коллекция не содержит объект", accumulate)
      }
    }

    fun contains(t: Any?, array: Array<out Any?>, d: String?, errorMsg: String, accumulate: Boolean) {
      val objectText = t.objectToString()
      val arrayText = array.objectToString()
      val id = AllureHelper.startStep("* Проверка содержания объекта в массиве ${getDescription(d)}*",
        "Объект", objectText, "Массив", arrayText)
      Logger.info("* Проверка содержания объекта '" + objectText + '\'' + ContentHelper.eol +
        "в массиве '"+ arrayText + "' " + getDescription(d) + '*')
      // Compares with equals element by element. A null object matches a null element.
      if (array.contains(t)) {
        AllureHelper.stopStepAsPassed(id)
      } else {
        processError(id, errorMsg, "Массив не содержит объект", accumulate)
      }
    }

    fun notContains(t: Any?, coll: Collection<Any?>, d: String?, errorMsg: String, accumulate: Boolean) {
      val objectText = t.objectToString()
      val collectionText = coll.objectToString()
      val id = AllureHelper.startStep("* Проверка отсутствия объекта в коллекции ${getDescription(d)}*",
        "Объект", objectText, "Коллекция", collectionText)
      Logger.info("* Проверка отсутствия объекта '" + objectText + '\'' + ContentHelper.eol +
        "в коллекции '"+ collectionText + "' " + getDescription(d) + '*')
      if (!coll.contains(t)) {
        AllureHelper.stopStepAsPassed(id)
      } else {
        processError(id, errorMsg, "Коллекция содержит объект", accumulate)
      }
    }

    fun notContains(t: Any?, array: Array<out Any?>, d: String?, errorMsg: String, accumulate: Boolean) {
      val objectText = t.objectToString()
      val arrayText = array.objectToString()
      val id = AllureHelper.startStep("* Проверка отсутствия объекта в массиве ${getDescription(d)}*",
        "Объект", objectText, "Массив", arrayText)
      Logger.info("* Проверка отсутствия объекта '" + objectText + '\'' + ContentHelper.eol +
        "в массиве '"+ arrayText + "' " + getDescription(d) + '*')
      if (!array.contains(t)) {
        AllureHelper.stopStepAsPassed(id)
      } else {
        processError(id, errorMsg, "Массив содержит объект", accumulate)
      }
    }

    fun isNull(`object`: Any?, d: String?, errorMsg: String, accumulate: Boolean) {
      val logMessage = "* Проверка: объект равен null ${getDescription(d)}*"
      val id = AllureHelper.startStep(logMessage,
        "Объект", `object`.objectToString())
      Logger.info(logMessage + ContentHelper.eol + "Объект: " + getText(`object`.objectToString()))
      if (`object` == null) {
        AllureHelper.stopStepAsPassed(id)
      } else {
        processError(id, errorMsg, "Объект не равен null", accumulate)
      }
    }

    fun isNotNull(`object`: Any?, d: String?, errorMsg: String, accumulate: Boolean) {
      val logMessage = "* Проверка: объект не равен null ${getDescription(d)}*"
      val id = AllureHelper.startStep(logMessage,
        "Объект", `object`.objectToString())
      Logger.info(logMessage + ContentHelper.eol + "Объект: " + getText(`object`.objectToString()))
      if (`object` != null) {
        AllureHelper.stopStepAsPassed(id)
      } else {
        processError(id, errorMsg, "Объект равен null", accumulate)
      }
    }

    fun isNotNullAndNotEmpty(coll: Collection<*>?, d: String?, errorMsg: String, accumulate: Boolean) {
      val logMessage = "* Проверка: коллекция не равна null и содержит элементы ${getDescription(d)}*"
      val id = AllureHelper.startStep(logMessage,
        "Коллекция", coll.objectToString())
      Logger.info(logMessage + ContentHelper.eol + "Коллекция: " + getText(coll.objectToString()))
      // The size parameter is added only for a non-null collection. An empty one shows 0, while
      // null shows no count at all.
      if (coll != null) {
        AllureHelper.setParameterToStep("Количество элементов", coll.size, id)
      }
      if (coll != null && !coll.isEmpty()) {
        AllureHelper.stopStepAsPassed(id)
      } else {
        val error = if (coll == null) "Коллекция равна null" else "Коллекция не содержит элементы"
        processError(id, errorMsg, error, accumulate)
      }
    }

    fun isNotNullAndNotEmpty(map: Map<*, *>?, d: String?, errorMsg: String, accumulate: Boolean) {
      val logMessage = "* Проверка: словарь не равен null и содержит элементы ${getDescription(d)}*"
      val id = AllureHelper.startStep(logMessage,
        "Словарь", map.objectToString())
      Logger.info(logMessage + ContentHelper.eol + "Словарь: " + getText(map.objectToString()))
      if (map != null) {
        AllureHelper.setParameterToStep("Количество элементов", map.size, id)
      }
      if (map != null && !map.isEmpty()) {
        AllureHelper.stopStepAsPassed(id)
      } else {
        val error = if (map == null) "Словарь равен null" else "Словарь не содержит элементы"
        processError(id, errorMsg, error, accumulate)
      }
    }

    fun isNotNullAndNotEmpty(array: Array<*>?, d: String?, errorMsg: String, accumulate: Boolean) {
      val logMessage = "* Проверка: массив не равен null и содержит элементы ${getDescription(d)}*"
      val id = AllureHelper.startStep(logMessage,
        "Массив", array.objectToString())
      Logger.info(logMessage + ContentHelper.eol + "Массив: " + getText(array.objectToString()))
      if (array != null) {
        AllureHelper.setParameterToStep("Количество элементов", array.size, id)
      }
      if (array != null && !array.isEmpty()) {
        AllureHelper.stopStepAsPassed(id)
      } else {
        val error = if (array == null) "Массив равен null" else "Массив не содержит элементы"
        processError(id, errorMsg, error, accumulate)
      }
    }

    fun isNotNullAndNotEmpty(str: String?, d: String?, errorMsg: String, accumulate: Boolean) {
      val logMessage = "* Проверка: строка не равна null и не пустая ${getDescription(d)}*"
      val id = AllureHelper.startStep(logMessage,
        "Строка", str)
      Logger.info(logMessage + ContentHelper.eol + "Строка: " + str)
      // Only null and "" fail. A string made only of spaces passes.
      if (str != null && !str.isEmpty()) {
        AllureHelper.stopStepAsPassed(id)
      } else {
        val error = if (str == null) "Срока равна null" else "Срока является пустой"
        processError(id, errorMsg, error, accumulate)
      }
    }

    fun fail(stepId: String?, errorMsg: String, accumulate: Boolean, takeScreenshot: Boolean = true) {
      // With no step id a new step is opened with the message in its title. With an id, the
      // message is added to the caller's already open step as a parameter. The check and its
      // failure then share one report step.
      val id = if (stepId == null) AllureHelper.startStep("* Ошибка: $errorMsg *") else {
        AllureHelper.setParameterToStep("Ошибка", errorMsg, stepId)
        stepId
      }
      Logger.error(errorMsg)
      errors.add(errorMsg)
      // Only failAndAccumulate with takeScreenshot false turns this off. Every other path takes a
      // screenshot from each registered browser.
      if (takeScreenshot) { takeScreenshot() }
      AllureHelper.stopStepAsFailed(id)
      if (!accumulate) {
        // hardAsserted is set before throwing so that logErrorCountAndAssert later returns null.
        // The same errors are then not thrown a second time at the end of the test.
        hardAsserted = true
        throwError()
      }
    }

    fun fail(stepId: String?, t: Throwable, message: String?, accumulate: Boolean, logThrowable: Boolean = true) {
      val id = if (stepId == null) {
        AllureHelper.startStep(
          "* Ошибка: ${message ?: t.message} *",
          "Исключение", t)
      }
      else {
        message?.let { AllureHelper.setParameterToStep("Ошибка", it, stepId) }
        t.let { AllureHelper.setParameterToStep("Исключение", it, stepId) }
        stepId
      }
      // Example: message "Login failed" gives "Login failed", two line ends, then the trimmed
      // stack trace. With no message, only the stack trace is logged. With logThrowable false only
      // the message is logged, and the line is empty when the message is null too.
      val prefix = message?.let { "${it}${ContentHelper.eol}${ContentHelper.eol}" } ?: ""
      val stackTrace = if (logThrowable) ExceptionUtils.getStackTrace(t).trim() else ""
      Logger.error((prefix + stackTrace).trim())
      // The recorded text prefers the caller's message. Without one it is the exception's
      // toString, the class name followed by its message.
      errors.add(message ?: t.toString())
      takeScreenshot()
      AllureHelper.stopStepAsFailed(id, t)
      if (!accumulate) {
        hardAsserted = true
        throwError()
      }
    }

    fun handleException(stepId: String?, t: Throwable, errorMsg: String?, accumulate: Boolean) {
      val id = if (stepId == null) {
        AllureHelper.startStep(
          "* Ошибка: ${errorMsg ?: t.message} *",
          "Исключение", t)
      } else {
        errorMsg?.let { AllureHelper.setParameterToStep("Ошибка", it, stepId) }
        t.let { AllureHelper.setParameterToStep("Исключение", it, stepId) }
        stepId
      }
      val prefix = errorMsg?.let { "${it}${ContentHelper.eol}${ContentHelper.eol}" } ?: ""
      val stackTrace = ExceptionUtils.getStackTrace(t)
      Logger.error(prefix + stackTrace.trim())
      errors.add(errorMsg ?: t.toString())
      // Unlike fail, no screenshot is taken here, and the step is closed as broken rather than
      // failed.
      AllureHelper.stopStepAsBroken(id, t)
      // broken is set even when accumulate is true. The deferred throw from
      // logErrorCountAndAssert, and any later hard failure, then becomes Error rather than
      // AssertionError.
      broken = true
      if (!accumulate) {
        hardAsserted = true
        throwError()
      }
    }

    fun skip(message: String) {
      val id = AllureHelper.startStep("Тест прерван", "Сообщение", message)
      // This prefixed text goes to the log, the error list and TestAbortedException. The report
      // step keeps the raw message.
      val message = "Тест прерван: $message"
      Logger.warn(message)
      errors.add(message)
      // skipped makes logErrorCountAndAssert return null. The text added to errors then shows only
      // in the logged count, never in a deferred throw.
      skipped = true
      AllureHelper.stopStepAsSkipped(id)
      // TestAbortedException is the opentest4j type that JUnit reports as aborted rather than
      // failed. Because of this line, skip never returns normally.
      throw TestAbortedException(message)
    }

    private fun processError(id: String, errorMsg: String, message: String, accumulate: Boolean) {
      AllureHelper.setParameterToStep("Ошибка", errorMsg, id)
      // Example: errorMsg "Cart is empty" with message "Condition is false" is logged as
      // "java.lang.AssertionError: Cart is empty." then a line end and "Condition is false". Only
      // errorMsg enters the error list. The message is only logged.
      Logger.error((AssertionError::class.java.name + ": " + errorMsg + '.' +
          ContentHelper.eol + message).trim())
      errors.add(errorMsg)
      takeScreenshot()
      AllureHelper.stopStepAsFailed(id)
      if (!accumulate) {
        hardAsserted = true
        throwError()
      }
    }

    /**
     * Once any exception was handled as broken, every later throw from this instance is an Error,
     * even for a plain assertion failure, because broken is never reset. The message carries every
     * error collected so far, not only the latest one.
     */
    private fun throwError(): Nothing = throw if (broken) Error(getErrorCountMessage()) else AssertionError(getErrorCountMessage())

    private fun getErrorCountMessage(): String {
      val sb = StringBuilder()
        .append("Количество ошибок: ")
        .append(errors.size)
        .append(
          when (errors.size) {
            // Worked example. With no errors the message ends right after the count 0. One error
            // "A" gives the count 1, then ". A". Errors "A" and "B" give the count 2 and a period,
            // then each error on its own line, because a line separator is put before each.
            0 -> ""
            1 -> ". " + errors[0]
            else -> "." + errors.joinToString(transform = { System.lineSeparator() + it })
          })
      return sb.toString()
    }

    private fun takeScreenshot() {
      // Called after errors.add, so the number in the file name equals this error's position in
      // the list. Example: test name "LoginTest", browser name "Chrome: main", second error gives
      // "LoginTest-Chrome_main-2.jpg". With no browsers registered nothing is saved.
      browsers.forEach { browser -> browser.saveScreenshot("$name-${browser.getWebDriverName().replace(" ", "_").replace(":", "")}-${errors.size}.jpg", true) }
    }

    private fun getText(text: String): String {
      // Example: with the limit at 100, a 250-character text is logged as its first 100 characters
      // plus a note naming the limit. A text of exactly 100 characters is logged whole.
      return if (text.length > SettingsHelper.assertMaxTextLengthForLog)
        text.getFirstSymbols(SettingsHelper.assertMaxTextLengthForLog) +
            " (выводятся первые " + SettingsHelper.assertMaxTextLengthForLog + " символов)"
      else text
    }

    private fun getDescription(description: String?): String {
      // null gives "", and "login" gives "(login) ". The trailing space keeps the closing asterisk
      // apart in titles.
      return description?.let { "($it) " } ?: ""
    }

    /**
     * Declared after the methods but initialized with the other properties at construction, before
     * any method can run.
     */
    private val browsers = mutableListOf<Browser>()
  }

  private fun getAssert(): Asserts {
    return try {
      // The map is keyed by thread id, so every check must run on a thread that went through
      // create or clone first. A missing entry makes !! throw NullPointerException. The catch
      // below turns it into an Error that names the thread id and the method to call.
      assertsMap[Thread.currentThread().id]!!
    } catch (e: Exception) {
      throw Error("Не найден Assert для потока с id ${Thread.currentThread().id}. " +
          "Для создания Assert и других объектов в новом потоке первым действием вызовите метод BaseHelper.ThreadUtil.createObjects", e)
    }
  }

  /**
   * Добавляет браузер к объекту проверок текущего потока.
   */
  internal fun setBrowser(browser: Browser) = getAssert().setBrowser(browser)

  /**
   * Создает объект проверок для текущего потока.
   */
  @Synchronized
  internal fun create(testName: String) {
    // Replaces any earlier binding of this thread without reporting that instance's errors.
    // create, clone and delete are serialized on this object's monitor. getAssert reads the
    // concurrent map without taking that lock.
    assertsMap[Thread.currentThread().id] = Asserts(testName)
  }

  /**
   * Привязывает к текущему потоку объект проверок потока с указанным id.
   */
  @Synchronized
  internal fun clone(id: Long) {
    // Binds the current thread to the very same Asserts instance that thread id uses, not a copy.
    // Checks from both threads add to one error list, one browser list and one final count. The
    // cast fails when thread id has no entry, so a thread can never be bound to nothing.
    assertsMap[Thread.currentThread().id] = assertsMap[id] as Asserts
  }

  /**
   * Removes only the current thread's key. Threads bound through clone keep using the same
   * instance.
   */
  @Synchronized
  private fun delete() = assertsMap.remove(Thread.currentThread().id)

  /**
   * The test name given to create. After clone, this is the source thread's name, which also
   * prefixes its screenshots.
   */
  internal val name: String
    get() = getAssert().name
}
