package io.bitbucket.dsmoons.framework.odk

import org.junit.jupiter.api.extension.ExtendWith
import org.junit.jupiter.api.extension.ExtensionContext
import org.junit.jupiter.api.extension.TestExecutionExceptionHandler
import org.opentest4j.TestAbortedException

/**
 * Аннотация, которая регистрирует собственный обработчик исключений [ExceptionHandler]
 * Может применяться к методам и классам (ко всем методам класса)
 * В ОТЛИЧИЕ от [Assert.handleException] обрабатывает только "неожиданные" исключения:
 * не возникшие в Assert, не java.lang.Error и не TestAbortedException.
 * Остальные исключения пробрасываются дальше
 */
@ExtendWith(HandleException.ExceptionHandler::class)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class HandleException {

    class ExceptionHandler private constructor() : TestExecutionExceptionHandler {
        override fun handleTestExecutionException(context: ExtensionContext, throwable: Throwable) {
            // Exceptions with Assert in their stack trace were already reported there. Errors,
            // including AssertionError, and aborted tests pass through unreported.
            if (throwable.stackTrace.contentToString().contains(Assert::class.java.name).not()
                && throwable !is Error
                && throwable !is TestAbortedException) {
                Assert.handleException(
                    throwable,
                    "Перехвачено необработанное исключение: ${throwable.message ?: throwable.javaClass.name}"
                )
            }
            // The exception is always rethrown. The handler only reports, so the test still fails
            // or aborts as before.
            throw throwable
        }
    }
}
