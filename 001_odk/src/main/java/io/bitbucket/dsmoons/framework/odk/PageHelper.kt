/*
 * Builds page objects by reflectively calling the page class's public constructor that takes a
 * BaseHelper, passing in the stored helper.
 */
package io.bitbucket.dsmoons.framework.odk

open class PageHelper(private val base: BaseHelper) {

    /**
     * Создание страницы через её конструктор с параметром BaseHelper
     */
    protected fun <T : PageBase<T>> getPage(cls: Class<T>): T {
        @Suppress("TooGenericExceptionCaught")
        return try {
            val constructor = cls.getConstructor(BaseHelper::class.java)
            constructor.newInstance(base)
        } catch (e: Exception) {
            val cause = e.cause
            // An Error thrown inside the constructor arrives wrapped by newInstance, so it is
            // unwrapped and rethrown as it is.
            if (cause is Error) {
                throw cause
            } else {
                Assert.handleException(e, "Не удалось создать страницу ${cls.name}")
            }
        }
    }

    protected inline fun <reified T : PageBase<T>> getPage(): T {
        return getPage(T::class.java)
    }
}
