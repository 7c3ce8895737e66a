package io.bitbucket.dsmoons.framework.odk

import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import java.util.function.Predicate
import org.awaitility.Awaitility

/**
 * Polls conditions through Awaitility and reports them as steps and log lines.
 */
class WaitHelper {

    /**
     * Ожидание выполнение условия.
     * @param supplier действие, результат которого сравнивается.
     * @param predicate условие выполнения.
     * @param needFail выполнять ли фэйл теста, если условие не выполнится в заданное время.
     * @param timeoutInSeconds время ожидания выполнения, в секундах.
     * @param pollingIntervalInMilliseconds периодичность (интервал) проверки условия, в милисекундах.
     * @param errorMessage текстовое описание ошибки. Используется при выброске исключения.
     * @param needLog выбрасывается ли лог в стандартный поток вывода.
     */
    internal fun <T>waitFor(supplier: Callable<T>, predicate: Predicate<in T>, needFail: Boolean, timeoutInSeconds: Int,
                    pollingIntervalInMilliseconds: Int, errorMessage: String?, needLog: Boolean = true, stepId: String? = null): T? {
        // Set only when logging and no stepId was given; a step passed in by the caller is neither
        // started, stopped nor handed to Assert.fail here.
        var stId: String? = null

        if (needLog) {
            val info = getMessage(timeoutInSeconds, pollingIntervalInMilliseconds)
            if (stepId == null) {
                stId = AllureHelper.startStep(info)
            }
            Logger.info(info)
        }
        var retVal: T? = null
        try {
            // Zero poll delay checks at once, before the first interval; pollInSameThread runs
            // supplier on the calling thread.
            retVal = Awaitility.await()
                .atMost(timeoutInSeconds.toLong(), TimeUnit.SECONDS)
                .pollInterval(pollingIntervalInMilliseconds.toLong(), TimeUnit.MILLISECONDS)
                .pollDelay(0, TimeUnit.MILLISECONDS)
                .pollInSameThread()
                .until(supplier, predicate)
        } catch (exception: Exception) {
            // Reached on timeout and on exceptions thrown by supplier or predicate; with needFail
            // false it is swallowed and null is returned.
            val info = "\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u0436\u0438\u0434\u0430\u043d\u0438\u044f \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f \u0443\u0441\u043b\u043e\u0432\u0438\u044f \u0432 \u0442\u0435\u0447\u0435\u043d\u0438\u0435 " + timeoutInSeconds + " \u0441: " + errorMessage
            if (needFail) {
                if (stId != null) {
                    Assert.fail(stId, exception, info)
                } else {
                    Assert.fail(exception, info)
                }
            }
        }
        if (stId != null) {
            AllureHelper.stopStepAsPassed(stId)
        }
        // Also null when the accepted supplier value is itself null.
        return retVal
    }

    /**
     * Ожидание выполнение условия.
     * @param conditionEvaluator условие выполнения.
     * @param needFail выполнять ли фэйл теста, если условие не выполнится в заданное время.
     * @param timeoutInSeconds время ожидания выполнения, в секундах.
     * @param pollingIntervalInMilliseconds периодичность (интервал) проверки условия, в милисекундах.
     * @param errorMessage текстовое описание ошибки. Используется при выброске исключения.
     * @param needLog выбрасывается ли лог в стандартный поток вывода.
     */
	internal fun waitFor(conditionEvaluator: Callable<Boolean>, needFail: Boolean, timeoutInSeconds: Int,
                           pollingIntervalInMilliseconds: Int, errorMessage: String?, needLog: Boolean = true, stepId: String? = null) {
		var stId: String? = null

		if (needLog) {
			val info = getMessage(timeoutInSeconds, pollingIntervalInMilliseconds)
            if (stepId == null) {
                stId = AllureHelper.startStep(info)
            }
			Logger.info(info)
		}
		try {
			Awaitility.await().atMost(timeoutInSeconds.toLong(), TimeUnit.SECONDS)
				.pollInterval(pollingIntervalInMilliseconds.toLong(), TimeUnit.MILLISECONDS)
				.pollDelay(0, TimeUnit.MILLISECONDS)
				.pollInSameThread()
				.until(conditionEvaluator)
        } catch (exception: Exception) {
			// Failure is raised only when needFail is true; otherwise the wait simply returns.
			val info = "\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u0436\u0438\u0434\u0430\u043d\u0438\u044f \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f \u0443\u0441\u043b\u043e\u0432\u0438\u044f \u0432 \u0442\u0435\u0447\u0435\u043d\u0438\u0435 " + timeoutInSeconds + " \u0441: " + errorMessage
            if (needFail) {
				if (stId != null) {
					Assert.fail(stId, exception, info)
				} else {
					Assert.fail(exception, info)
				}
            }
		}
		if (stId != null) {
			AllureHelper.stopStepAsPassed(stId)
		}
	}

	/**
	 * Whole multiples of 1000 ms are printed in seconds, except 1000 itself: 3000 gives 3, while
	 * 1000 and 1500 are printed as given. 0 also takes the seconds branch and gives 0.
	 */
	private fun getMessage(timeout: Int, interval: Int): String {

		return "\u041e\u0436\u0438\u0434\u0430\u043d\u0438\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f \u0443\u0441\u043b\u043e\u0432\u0438\u044f \u0432 \u0442\u0435\u0447\u0435\u043d\u0438\u0435 " + timeout +
                " \u0441 (\u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043a\u0430\u0436\u0434\u044b\u0435 " + (if (interval % 1000 == 0 && interval != 1000)
            "" + interval / 1000 + " \u0441)" else "" + interval + " \u043c\u0441)")
	}
}
