/*
 * Repeatedly calls a supplied function until a predicate accepts its result, with the number of
 * calls bounded either by elapsed time or by a fixed number of attempts. Each call is recorded as
 * a nested Allure step and logged. Callers get a Waits from byDuration or byAttemptsCount, can
 * chain the configuration methods, and finish with a public waitFor, which hands the instance's
 * own settings to the internal waitFor loop. sleep pauses the current thread inside its own step.
 */
package io.bitbucket.dsmoons.framework.odk

import io.bitbucket.dsmoons.framework.odk.AllureHelper.runStep
import io.bitbucket.dsmoons.framework.odk.AllureHelper.setParameterToStep
import io.bitbucket.dsmoons.framework.odk.AllureHelper.startStep
import io.bitbucket.dsmoons.framework.odk.AllureHelper.stopStepAsPassed
import io.bitbucket.dsmoons.framework.odk.ContentHelper.durationToString
import io.bitbucket.dsmoons.framework.odk.ContentHelper.eol
import io.bitbucket.dsmoons.framework.odk.ContentHelper.tryWithIgnoreException
import io.bitbucket.dsmoons.framework.odk.Logger.debug
import io.bitbucket.dsmoons.framework.odk.Logger.info
import io.bitbucket.dsmoons.framework.odk.Logger.warn
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.TimeoutException
import java.util.function.Predicate
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.toJavaDuration
import org.apache.commons.lang3.time.StopWatch

object Wait {
    private const val stepMessage = "Вызов переданной функции"
    private const val waitMessage = "Ожидание выполнения условия в течение"
    private const val errMessage = "Ошибка ожидания выполнения условия"
    private const val resMessage = "Результат выполнения переданной функции"
    private const val endMessage = "- Окончание ожидания -"

    @JvmStatic
    fun sleep(duration: Duration): Unit {
        runStep(info("Пауза в ${duration.durationToString()}")) {
            try {
                // A negative duration makes Thread.sleep throw IllegalArgumentException, which is
                // swallowed, so no pause happens; any other exception, including interruption, is
                // only logged.
                Thread.sleep(duration.toMillis())
            } catch (ignored: IllegalArgumentException) {
                // ignored
            } catch (exception: Exception) {
                debug("0_o", exception)
            }
        }
    }

    /**
     * Пауза на [Duration]
     */
    fun sleep(duration: kotlin.time.Duration): Unit =
        sleep(duration.toJavaDuration())

    /**
     * Every configuration method changes this same instance and returns it, so one Waits carries
     * all chained settings into the terminal waitFor call.
     */
    class Waits {

        companion object {
            const val attempt = "Attempt"
            const val duration = "Duration"
            /**
             * Default polling interval, in milliseconds, used by the factory functions when none
             * is given.
             */
            const val millis = 500L
        }

        /**
         * -- свойства --
         */

        private var waitType: String

        private var attemptsCount = 0

        private var waitingTime: Duration = Duration.ZERO

        private var pollingInterval: Duration = Duration.ZERO

        private var message = ""

        private var innerMessage = ""
        private var errorMessage: String? = null
        private var needFailOnTimeout = false
        private var needFailOnException = false
        private var stopCallable: Callable<Boolean>? = null
        private var afterCheckAction: Runnable? = null

        /**
         * -- конструкторы --
         */

        constructor(attemptsCount: Int, pollingInterval: Duration) {
            this.attemptsCount = attemptsCount
            this.pollingInterval = pollingInterval
            // waitType picks the attempt-counting branch in the internal waitFor; waitingTime
            // stays ZERO here.
            this.waitType = attempt
        }

        constructor(waitingTime: Duration, pollingInterval: Duration) {
            this.waitingTime = waitingTime
            this.pollingInterval = pollingInterval
            // waitType picks the timer-driven branch in the internal waitFor; attemptsCount stays
            // 0 here.
            this.waitType = duration
        }

        /**
         * -- функции --
         */

        @JvmOverloads
        fun description(message: String, innerMessage: String = ""): Waits {
            // Blank or whitespace-only text keeps the earlier value. Stored text gets a ": "
            // prefix so it can be appended straight to step titles, e.g. "  login  " becomes ":
            // login".
            if (message.trim() != "") this.message = ": ${message.trim()}"
            if (innerMessage.trim() != "") this.innerMessage = ": ${innerMessage.trim()}"
            return this
        }

        // errorMessage is also passed to Assert.fail by executeException when failOnException is
        // set.
        fun needFailWithMessage(errorMessage: String): Waits {
            this.needFailOnTimeout = true
            this.errorMessage = errorMessage
            return this
        }

        fun failOnException(): Waits {
            this.needFailOnException = true
            return this
        }

        fun stopIf(stopCallable: Callable<Boolean>): Waits {
            this.stopCallable = stopCallable
            return this
        }

        fun afterCheckAction(action: Runnable): Waits {
            this.afterCheckAction = action
            return this
        }

        /**
         * -- оконечные функции --
         */

        fun <T> waitFor(supplier: Callable<T>, predicate: Predicate<T>): T? {
            // stepId = null makes the internal waitFor open its own parent step and close it at
            // the end.
            return waitFor(
                callable = supplier,
                predicate = predicate,
                needFail = needFailOnTimeout,
                waitingTime,
                pollingInterval,
                errorMessage,
                stepId = null
            )
        }

        // The predicate passes the Boolean through unchanged; "== true" turns a null result, such
        // as when every call threw, into false.
        fun waitFor(supplier: Callable<Boolean>): Boolean {
            return waitFor<Boolean>(
                callable = supplier,
                predicate = { aBoolean: Boolean -> aBoolean },
                needFail = needFailOnTimeout,
                waitingTime,
                pollingInterval,
                errorMessage,
                stepId = null
            ) == true
        }

        /**
         * -- внутренняя функция --
         */

        internal fun <T> waitFor(
            callable: Callable<T>,
            predicate: Predicate<T>,
            needFail: Boolean,
            waitingTime: Duration,
            poll: Duration,
            errMsg: String?,
            stepId: String?
        ): T? {
            val time: String = waitingTime.durationToString()
            val id = stepId ?: startStep("$waitMessage $time${message}").also {
                info("- $waitMessage $time${message} -")
            }

            setParameterToStep("Время ожидания", time, id)
                .setParameterToStep("Частота проверки", poll.durationToString(), id)

            // result keeps the last value a call returned; a later call that throws leaves the
            // earlier value in place.
            var result: T? = null
            var conditionState = false

            when (waitType) {
                duration -> {
                    val timer = StopWatch()
                    timer.start()
                    // The deadline is checked only before each call, so the last call and its
                    // sleep can run past it. With 1 s and 500 ms polling, calls start near 0 s and
                    // 0.5 s, then the loop exits after the second sleep.
                    while (waitingTime > timer.duration) {
                        val id = startStep("$stepMessage${innerMessage}")
                        info("-- $stepMessage${innerMessage} --")
                        try {
                            result = callable.call()
                            // The unchecked cast lets a null from the callable reach the predicate
                            // as is.
                            conditionState = predicate.test(result as T)
                            info("-- $resMessage: $result --")
                            setParameterToStep("Результат", result, id)
                        } catch (exception: Exception) {
                            executeException(id, exception)
                        }
                        // On success the iteration step is closed and the loop exits without the
                        // poll sleep.
                        if (conditionState) {
                            stopStepAsPassed(id)
                            break
                        }
                        // checkStop closes the iteration step itself when it returns true, which
                        // is why the break skips the stopStepAsPassed below.
                        if (checkStop(id)) break
                        afterCheckActionRun()
                        // The pause also follows a failed final attempt. For example, 3 attempts
                        // at 500 ms spend about 1.5 s sleeping when the condition never holds.
                        Thread.sleep(poll.toMillis())
                        stopStepAsPassed(id)
                    }
                    timer.stop()
                }
                attempt -> {
                    // A count of 0 or less runs no calls, so the result is null and the condition
                    // stays false.
                    for (i in 1..attemptsCount) {
                        val id = startStep("$stepMessage${innerMessage}")
                        info("-- $stepMessage${innerMessage} --")
                        try {
                            result = callable.call()
                            conditionState = predicate.test(result as T)
                            info("-- $resMessage: $result --")
                            setParameterToStep("Результат", result, id)
                        } catch (exception: Exception) {
                            executeException(id, exception)
                        }
                        if (conditionState) {
                            stopStepAsPassed(id)
                            break
                        }
                        if (checkStop(id)) break
                        afterCheckActionRun()
                        Thread.sleep(poll.toMillis())
                        stopStepAsPassed(id)
                    }
                }
            }
            // Yields "выполнено" or "не выполнено" by prefixing the negation only on failure.
            val conditionStateString = "${if (conditionState) "" else "не "}выполнено"
            info("${endMessage}${eol}Условие $conditionStateString")
            if (stepId == null) setParameterToStep("Условие", conditionStateString, id)
            // Assert.fail is reached only after the loop ends, so it is attached to the parent
            // step id, with errMsg wrapped in a TimeoutException.
            if (needFail && !conditionState) Assert.fail(
                id,
                t = TimeoutException(errMsg),
                errorMessage = "$errMessage: $errMsg"
            )
            if (stepId == null) stopStepAsPassed(id)
            return result
        }

        private fun executeException(id: String, exception: Exception) {
            // errorMessage is null unless needFailWithMessage was called. The warning is logged
            // after Assert.fail returns, and always when failOnException is off.
            if (needFailOnException) Assert.fail(id, exception, errorMessage)
            warn("$exception")
        }

        private fun checkStop(id: String): Boolean {
            stopCallable?.let {
                // A null result and a thrown exception are both treated as "do not stop".
                val stop = try {
                    it.call() ?: false
                } catch (exception: Exception) {
                    false
                }
                info("- Вызов условия прерывания ожидания: $stop -")
                if (stop) {
                    info("-- Ожидание прервано --")
                    stopStepAsPassed(id)
                    return true
                }
            }
            return false
        }

        private fun afterCheckActionRun() {
            afterCheckAction?.let {
                // Runs the action through tryWithIgnoreException after each unsuccessful check
                // that was not stopped, just before the poll sleep.
                it.tryWithIgnoreException { afterCheckAction -> afterCheckAction.run() }
            }
        }


    }

    /**
     * -- статические функции --
     */

    @JvmStatic
    @JvmOverloads
    fun byAttemptsCount(count: Int, pollInterval: Duration = Duration.ofMillis(Waits.millis)) =
        Waits(count, pollInterval)

    /**
     * Ожидание выполнения условия
     * [count] раз;
     * [pollInterval] - частота проверки
     */
    fun byAttemptsCount(
        count: Int,
        pollInterval: kotlin.time.Duration = Waits.millis.milliseconds
    ): Waits = byAttemptsCount(
        count, pollInterval.toJavaDuration()
    )

    @JvmStatic
    @JvmOverloads
    fun byDuration(waitingTime: Duration, pollInterval: Duration = Duration.ofMillis(Waits.millis)) =
        Waits(waitingTime, pollInterval)

    /**
     * Ожидание выполнения условия
     * в течение [waitingTime];
     * [pollInterval] - частота проверки
     */
    fun byDuration(
        waitingTime: kotlin.time.Duration,
        pollInterval: kotlin.time.Duration = Waits.millis.milliseconds
    ): Waits = byDuration(
        waitingTime.toJavaDuration(),
        pollInterval.toJavaDuration()
    )

}
