/*
 * Wraps JUnit and AssertJ checks so that each assert method opens an Allure step, writes a log
 * line and closes the step as passed or failed, while the fail, skip and handleException methods
 * close steps as failed, skipped or broken. Two pieces of per-instance state tie the methods
 * together: the errors list, which every recording path appends to, and errorCount, which only
 * throwing paths raise. A failure's screenshot is numbered from the size of errors, so it is taken
 * after the message is added, and it is saved only once setBrowser has supplied a browser and a
 * name. Throwing paths report the whole errors list once it holds more than one entry.
 * Accumulating paths return normally and leave it to logErrorCount, called when a test ends, to
 * fail the test if nothing was thrown.
 */
package io.bitbucket.dsmoons.framework.odk

import io.bitbucket.dsmoons.framework.odk.wrappers.Browser
import java.util.concurrent.Callable
import org.junit.jupiter.api.Assertions
import org.opentest4j.TestAbortedException

/**
 * Records each check as an Allure step and a log line. Methods without "AndAccumulate" throw on
 * failure. The "AndAccumulate" ones record the failure and return, so the test keeps running and
 * logErrorCount fails it at the end.
 */
class AssertHelper {
    /**
     * Holds every failure message in order, from both throwing and accumulating checks. Once it
     * holds more than one entry, a throwing check reports the whole list, so earlier accumulated
     * failures still show in the final error.
     */
    private val errors: ArrayList<String> = ArrayList()
    /**
     * Counts only failures that were thrown; accumulating methods never change it. logErrorCount
     * treats zero here as "nothing has failed the test yet".
     */
    private var errorCount = 0

    /**
     * Read once when the helper is created; changing the setting later has no effect on this
     * instance.
     */
    private val maxTextLengthForLog: Int = SettingsHelper.assertMaxTextLengthForLog
    /**
     * Null until setBrowser is called; takeScreenshot does nothing while it is null.
     */
    private var browser: Browser? = null
    /**
     * Read only by takeScreenshot, inside the argument of a safe call on browser; Kotlin skips
     * evaluating that argument while browser is null, so name is used only after setBrowser has
     * assigned both fields together.
     */
    private var name: String? = null

    /**
     * Fails immediately when condition is false. message serves both as the JUnit message and as
     * the entry added to errors.
     */
    internal fun assertIsTrue(condition: Boolean, message: String) {
        // The id returned here is the handle for every later Allure call in this method. Each path
        // below ends the step with stopStep or stopStepAsFailedById; a step left open would only
        // be closed by stopAllSteps in logErrorCount.
        val id = AllureHelper.startStep("* Проверка истинности условия *")
        Logger.info("* Проверка истинности условия *")
        try {
            // On a false condition JUnit throws AssertionFailedError, a subclass of
            // AssertionError, which the catch below takes; on true, control falls through and the
            // step closes as passed.
            Assertions.assertTrue(condition, message)
            // Reached only when the assertion passed, so a passing check adds nothing to errors,
            // raises nothing and takes no screenshot.
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            // Set while the step is still open, so the parameter is attached to this step.
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            // Added before takeScreenshot so the screenshot number matches this failure.
            errors.add(message)
            this.takeScreenshot()
            // Counted before throwing, so logErrorCount knows the test has already failed and does
            // not assert a second time.
            ++errorCount
            // The step is closed before the throw, so it shows as failed in the report even though
            // the test stops here.
            AllureHelper.stopStepAsFailedById(id)
            // If this is the only recorded failure, the JUnit error is rethrown unchanged.
            // Otherwise the message lists every failure. For example, an accumulated "A" followed
            // by this "B" fails the test with "[A, B]" and this error as cause.
            if (errors.size == 1) {
                throw e
            }
            // The list is rendered with its own toString: entries in brackets, separated by a
            // comma and a space, with no escaping, so a message that itself contains ", " reads
            // like two entries in the combined text.
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * Same as the overload above, with description shown in the step title and log line.
     */
    internal fun assertIsTrue(condition: Boolean, description: String, message: String) {
        // The description changes only the step title and the log text; the catch repeats the
        // two-argument overload's sequence step for step, including errors.add before
        // takeScreenshot.
        val id = AllureHelper.startStep("* Проверка истинности условия ($description) *")
        Logger.info("* Проверка истинности условия ($description) *")
        try {
            Assertions.assertTrue(condition, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            ++errorCount
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * Records a false condition and returns normally, so the test keeps running.
     */
    internal fun assertIsTrueAndAccumulate(condition: Boolean, message: String) {
        // The step is opened exactly as in the throwing overload, so the two forms look the same
        // in the report until a failure; the difference is all in the catch, which neither counts
        // nor throws.
        val id = AllureHelper.startStep("* Проверка истинности условия *")
        Logger.info("* Проверка истинности условия *")
        try {
            Assertions.assertTrue(condition, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            // This failure is not counted in errorCount. It surfaces either in the message of the
            // next throwing check or in logErrorCount.
            errors.add(message)
            this.takeScreenshot()
            // Closing the step is the last action; the method then returns normally, so the
            // caller's next statement runs even though the check failed.
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * Accumulating form with description in the step title and log; a false condition adds message
     * to errors, takes a screenshot when a browser is set, closes the step as failed and returns.
     */
    internal fun assertIsTrueAndAccumulate(condition: Boolean, description: String, message: String) {
        val id = AllureHelper.startStep("* Проверка истинности условия ($description) *")
        Logger.info("* Проверка истинности условия ($description) *")
        try {
            Assertions.assertTrue(condition, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * The callable runs after the step has started, so its own log lines follow this header.
     */
    internal fun assertIsTrue(condition: Callable<Boolean>, message: String) {
        val id = AllureHelper.startStep("* Проверка истинности условия *")
        Logger.info("* Проверка истинности условия *${System.lineSeparator()}Выполнение переданной функции:")

        val cond: Boolean? = try {
            // call() runs the callable exactly once per check, and its result is not stored
            // anywhere, so repeating the check runs the callable again, with any side effects it
            // has.
            condition.call()
        } catch (e: AssertionError) {
            AllureHelper.stopStepAsFailedById(id)
            // An AssertionError from the callable leaves unchanged: the step closes as failed, but
            // nothing is added to errors here and errorCount is not raised. If it came from a
            // throwing check of this helper, that check has already recorded and counted the
            // failure; a plain JUnit assertion inside the callable is not recorded in errors at
            // all.
            throw e
        } catch (e: Exception) {
            // Any other exception goes to fail(stepId, exception), which records it and always
            // throws an AssertionError carrying the full errors list, so the method ends here.
            fail(id, e)
            // fail is declared to return Unit rather than Nothing, so the compiler needs a
            // Boolean? value for this branch; at run time the line is never reached because fail
            // always throws.
            null
        }

        // cond is null only when call() returned null, which a Java Callable may do.
        if (cond != null) {
            try {
                // cond is smart-cast to Boolean inside this branch. From here the failure sequence
                // matches the plain-Boolean overload, so only a false result from the callable
                // reaches the catch.
                Assertions.assertTrue(cond, message)
                AllureHelper.stopStep(id)
                // The end line is written on the passing path and on the null path; the failing
                // path leaves with a throw before reaching it.
                Logger.info("* Окончание проверки *")
            } catch (e: AssertionError) {
                AllureHelper.setParameter(id, "error", message)
                Logger.error(message, e)
                errors.add(message)
                this.takeScreenshot()
                // Raised only on this false path; a null result and a passing result leave
                // errorCount as it was.
                ++errorCount
                AllureHelper.stopStepAsFailedById(id)
                if (errors.size == 1) {
                    throw e
                }
                throw AssertionError(errors.toString(), e)
            }
        } else {
            // A null result shows as a failed step but is not added to errors, so logErrorCount
            // does not count it.
            AllureHelper.stopStepAsFailedById(id)
            Logger.info("* Окончание проверки *")
        }
    }

    /**
     * Same as the callable overload above, with description in the step title and log line.
     */
    internal fun assertIsTrue(condition: Callable<Boolean>, description: String, message: String) {
        val id = AllureHelper.startStep("* Проверка истинности условия ($description) *")
        Logger.info("* Проверка истинности условия ($description) *${System.lineSeparator()}Выполнение переданной функции:")

        val cond: Boolean? = try {
            condition.call()
        } catch (e: AssertionError) {
            AllureHelper.stopStepAsFailedById(id)
            throw e
        } catch (e: Exception) {
            // fail(id, e) throws an AssertionError whose message is the whole errors list even
            // when this exception is the only entry, e.g. "[Connection refused]", with the
            // exception as cause.
            fail(id, e)
            null
        }

        if (cond != null) {
            try {
                Assertions.assertTrue(cond, message)
                AllureHelper.stopStep(id)
                Logger.info("* Окончание проверки *")
            } catch (e: AssertionError) {
                AllureHelper.setParameter(id, "error", message)
                Logger.error(message, e)
                errors.add(message)
                this.takeScreenshot()
                ++errorCount
                AllureHelper.stopStepAsFailedById(id)
                if (errors.size == 1) {
                    throw e
                }
                throw AssertionError(errors.toString(), e)
            }
        } else {
            AllureHelper.stopStepAsFailedById(id)
            Logger.info("* Окончание проверки *")
        }
    }

    /**
     * Accumulating form of the callable check: neither a false result nor an exception (other than
     * AssertionError) stops the test.
     */
    internal fun assertIsTrueAndAccumulate(condition: Callable<Boolean>, message: String) {
        val id = AllureHelper.startStep("* Проверка истинности условия *")
        Logger.info("* Проверка истинности условия *${System.lineSeparator()}Выполнение переданной функции:")

        val cond: Boolean? = try {
            condition.call()
        } catch (e: AssertionError) {
            // Even the accumulating form lets an AssertionError from the callable escape, so a
            // throwing check used inside the callable still stops the test at once.
            AllureHelper.stopStepAsFailedById(id)
            throw e
        } catch (e: Exception) {
            // failAndAccumulate records the exception, takes a screenshot and closes the step as
            // failed; cond becomes null and the method returns normally.
            failAndAccumulate(id, e)
            null
        }

        if (cond != null) {
            try {
                Assertions.assertTrue(cond, message)
                AllureHelper.stopStep(id)
                Logger.info("* Окончание проверки *")
            } catch (e: AssertionError) {
                AllureHelper.setParameter(id, "error", message)
                Logger.error(message, e)
                errors.add(message)
                this.takeScreenshot()
                // A false result is recorded but not counted; if no check throws before the end,
                // logErrorCount turns it into the test failure, otherwise it appears in the
                // combined message of the next throw.
                AllureHelper.stopStepAsFailedById(id)
            }
        } else {
            // Reached after an accumulated exception or a null result. Only the exception case is
            // in errors.
            AllureHelper.stopStepAsFailedById(id)
            Logger.info("* Окончание проверки *")
        }
    }

    /**
     * Accumulating callable check with description in the title and header; an exception other
     * than AssertionError, a false result and a null result all close the step as failed and let
     * the test go on.
     */
    internal fun assertIsTrueAndAccumulate(condition: Callable<Boolean>, description: String, message: String) {
        val id = AllureHelper.startStep("* Проверка истинности условия ($description) *")
        Logger.info("* Проверка истинности условия ($description) *${System.lineSeparator()}Выполнение переданной функции:")

        val cond: Boolean? = try {
            condition.call()
        } catch (e: AssertionError) {
            AllureHelper.stopStepAsFailedById(id)
            throw e
        } catch (e: Exception) {
            // As in the overload above, the exception is recorded and the method returns without
            // throwing.
            failAndAccumulate(id, e)
            null
        }

        if (cond != null) {
            try {
                Assertions.assertTrue(cond, message)
                AllureHelper.stopStep(id)
                Logger.info("* Окончание проверки *")
            } catch (e: AssertionError) {
                AllureHelper.setParameter(id, "error", message)
                Logger.error(message, e)
                errors.add(message)
                this.takeScreenshot()
                AllureHelper.stopStepAsFailedById(id)
            }
        } else {
            AllureHelper.stopStepAsFailedById(id)
            Logger.info("* Окончание проверки *")
        }
    }

    /**
     * Uses compareTo through ">", so equal values fail: 5 vs 5 fails, 6 vs 5 passes.
     */
    internal fun <T : Comparable<T>> assertIsGreater(value1: T, value2: T, message: String) {
        // value1 and value2 are handed to startStep as the objects themselves, not rendered
        // through objectToString as in the object and list checks.
        val id = AllureHelper.startStep(
            "* Проверка: первое значение больше второго *",
            "value1", value1,
            "value2", value2
        )
        Logger.info("* Проверка: '$value1' больше '$value2' *")
        try {
            // With String values this is the lexicographic order of compareTo, so "9" > "10"
            // passes and "10" > "9" fails, because the character 1 sorts before 9.
            Assertions.assertTrue(value1 > value2, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            ++errorCount
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * Strict greater-than with description in the step title and log; equal values fail and the
     * failure is thrown, combined with earlier failures when errors already holds any.
     */
    internal fun <T : Comparable<T>> assertIsGreater(value1: T, value2: T, description: String, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка: первое значение больше второго ($description) *",
            "value1", value1,
            "value2", value2
        )
        Logger.info("* Проверка: '$value1' больше '$value2' ($description) *")
        try {
            Assertions.assertTrue(value1 > value2, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            ++errorCount
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * Same strict comparison as assertIsGreater, but records the failure and continues.
     */
    internal fun <T : Comparable<T>> assertIsGreaterAndAccumulate(value1: T, value2: T, message: String) {
        // A failure here only lands in errors; the next throwing check includes it, e.g. this
        // check's "A" followed by a failing assertAreEqual with "B" throws "[A, B]".
        val id = AllureHelper.startStep(
            "* Проверка: первое значение больше второго *",
            "value1", value1,
            "value2", value2
        )
        Logger.info("* Проверка: '$value1' больше '$value2' *")
        try {
            Assertions.assertTrue(value1 > value2, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * Accumulating strict greater-than with description; a failure is recorded, photographed when
     * a browser is set, and the test goes on.
     */
    internal fun <T : Comparable<T>> assertIsGreaterAndAccumulate(value1: T, value2: T, description: String, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка: первое значение больше второго ($description) *",
            "value1", value1,
            "value2", value2
        )
        Logger.info("* Проверка: '$value1' больше '$value2' ($description) *")
        try {
            Assertions.assertTrue(value1 > value2, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * Passes when compareTo returns zero or a positive value: 5 vs 5 passes, 4 vs 5 fails.
     */
    internal fun <T : Comparable<T>> assertIsGreaterOrEqual(value1: T, value2: T, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка: первое значение больше или равно второму *",
            "value1", value1,
            "value2", value2
        )
        Logger.info("* Проверка: '$value1' больше или равно '$value2' *")
        try {
            // For a generic T, >= calls compareTo, so boxed Double follows Double.compareTo: NaN
            // >= NaN passes, 0.0 >= -0.0 passes and -0.0 >= 0.0 fails.
            Assertions.assertTrue(value1 >= value2, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            ++errorCount
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * Greater-or-equal with description in the step title and log; a failure is thrown, combined
     * with earlier failures when errors already holds any.
     */
    internal fun <T : Comparable<T>> assertIsGreaterOrEqual(value1: T, value2: T, description: String, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка: первое значение больше или равно второму ($description) *",
            "value1", value1,
            "value2", value2
        )
        Logger.info("* Проверка: '$value1' больше или равно '$value2' ($description) *")
        try {
            Assertions.assertTrue(value1 >= value2, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            ++errorCount
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * Same comparison as assertIsGreaterOrEqual, but records the failure and continues.
     */
    internal fun <T : Comparable<T>> assertIsGreaterOrEqualAndAccumulate(value1: T, value2: T, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка: первое значение больше или равно второму *",
            "value1", value1,
            "value2", value2
        )
        Logger.info("* Проверка: '$value1' больше или равно '$value2' *")
        try {
            // The same compareTo rule applies to strings, so "b" >= "abc" passes, since the first
            // differing character decides and length does not.
            Assertions.assertTrue(value1 >= value2, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * Accumulating greater-or-equal with description; a failure adds message to errors and the
     * method returns.
     */
    internal fun <T : Comparable<T>> assertIsGreaterOrEqualAndAccumulate(value1: T, value2: T, description: String, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка: первое значение больше или равно второму ($description) *",
            "value1", value1,
            "value2", value2
        )
        Logger.info("* Проверка: '$value1' больше или равно '$value2' ($description) *")
        try {
            Assertions.assertTrue(value1 >= value2, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * Uses equals through JUnit. Values that compare equal but are not equal, such as BigDecimal
     * 1.0 and 1.00, fail here; assertAreEqualByCompare accepts them.
     */
    internal fun <T> assertAreEqual(expected: T, actual: T, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка равенства *",
            "expected", expected,
            "actual", actual
        )
        Logger.info("* Проверка: '$expected' равно '$actual' *")
        try {
            // T is unconstrained, so this resolves to JUnit's Object overload: two nulls pass, and
            // Int 5 against Long 5 fails because the boxed values have different classes and
            // Integer.equals returns false for a Long.
            Assertions.assertEquals(expected, actual, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            // Logs e.toString(), so the log line holds JUnit's own text with the expected and
            // actual values, not just the caller's message.
            Logger.error(e.toString())
            // Only the caller's message goes into errors, so the combined message of a later throw
            // lacks the expected and actual values that the log line carries.
            errors.add(message)
            this.takeScreenshot()
            ++errorCount
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * Equality by equals with description in the step title and log; a mismatch is logged with
     * JUnit's own text and then thrown.
     */
    internal fun <T> assertAreEqual(expected: T, actual: T, description: String, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка равенства ($description) *",
            "expected", expected,
            "actual", actual
        )
        Logger.info("* Проверка: '$expected' равно '$actual' ($description) *")
        try {
            Assertions.assertEquals(expected, actual, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(e.toString())
            errors.add(message)
            this.takeScreenshot()
            ++errorCount
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * Records an equals mismatch and continues; the log keeps JUnit's expected/actual text.
     */
    internal fun <T> assertAreEqualAndAccumulate(expected: T, actual: T, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка равенства *",
            "expected", expected,
            "actual", actual
        )
        Logger.info("* Проверка: '$expected' равно '$actual' *")
        try {
            Assertions.assertEquals(expected, actual, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(e.toString())
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * Accumulating equals check with description; a mismatch is logged with JUnit's text, recorded
     * under the caller's message, and the test continues.
     */
    internal fun <T> assertAreEqualAndAccumulate(expected: T, actual: T, description: String, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка равенства ($description) *",
            "expected", expected,
            "actual", actual
        )
        Logger.info("* Проверка: '$expected' равно '$actual' ($description) *")
        try {
            Assertions.assertEquals(expected, actual, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(e.toString())
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * Passes when compareTo returns 0. For example, BigDecimal 1.0 and 1.00 match here, although
     * equals would reject them.
     */
    internal fun <T : Comparable<T>> assertAreEqualByCompare(expected: T, actual: T, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка соответствия: сравнение двух значений *",
            "expected", expected,
            "actual", actual
        )
        Logger.info("* Проверка соответствия: сравнение '$expected' с '$actual' *")
        try {
            // compareTo may return any negative or positive number, not only -1 or 1, and JUnit
            // reports that raw number; for example, strings "a" and "c" give "expected: <0> but
            // was: <-2>" after the message.
            Assertions.assertEquals(0, expected.compareTo(actual), message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            ++errorCount
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * compareTo-equality with description in the step title and log; a non-zero result fails and
     * is thrown.
     */
    internal fun <T : Comparable<T>> assertAreEqualByCompare(expected: T, actual: T, description: String, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка соответствия: сравнение двух значений ($description) *",
            "expected", expected,
            "actual", actual
        )
        Logger.info("* Проверка соответствия: сравнение '$expected' с '$actual' ($description) *")
        try {
            Assertions.assertEquals(0, expected.compareTo(actual), message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            ++errorCount
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * Accumulating compareTo-equality; a non-zero result is recorded in errors and the method
     * returns, leaving errorCount as it was.
     */
    internal fun <T : Comparable<T>> assertAreEqualByCompareAndAccumulate(expected: T, actual: T, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка соответствия: сравнение двух значений *",
            "expected", expected,
            "actual", actual
        )
        Logger.info("* Проверка соответствия: сравнение '$expected' с '$actual' *")
        try {
            Assertions.assertEquals(0, expected.compareTo(actual), message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * Accumulating compareTo-equality with description in the step title and log; a non-zero
     * result is recorded and the test goes on.
     */
    internal fun <T : Comparable<T>> assertAreEqualByCompareAndAccumulate(expected: T, actual: T, description: String, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка соответствия: сравнение двух значений ($description) *",
            "expected", expected,
            "actual", actual
        )
        Logger.info("* Проверка соответствия: сравнение '$expected' с '$actual' ($description) *")
        try {
            Assertions.assertEquals(0, expected.compareTo(actual), message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * Compares field by field through AssertJ's recursive comparison rather than equals, ignoring
     * collection order. For example, lists [1, 2] and [2, 1] match.
     */
    internal fun <T> assertAreEqualObjects(expected: T, actual: T, message: String) {
        // Both objects are rendered before startStep is called, so if objectToString throws, no
        // step is opened and nothing is added to errors; that exception leaves the method as it
        // is.
        val id = AllureHelper.startStep(
            "* Проверка равенства объектов *",
            "expected", expected.objectToString(),
            "actual", actual.objectToString()
        )
        // objectToString is called again here rather than reusing the values above, so each object
        // is rendered twice per check, once for the step and once for the log.
        Logger.info(
            "* Проверка равенства объектов *"
                    + System.lineSeparator()
                    + "expected object: "
                    + expected.objectToString()
                    + System.lineSeparator()
                    + "  actual object: "
                    + actual.objectToString()
        )
        try {
            // expected is passed to assertThat, so in AssertJ's own report the roles are swapped:
            // it calls expected "actual".
            org.assertj.core.api.Assertions.assertThat(expected)
                .usingRecursiveComparison()
                .ignoringCollectionOrder()
                .isEqualTo(actual)
            // Reached only when AssertJ finds every field equal under the order-ignoring rule.
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            // The thrown error carries only the caller's message. The AssertJ field report goes to
            // the log line alone.
            val e2 = AssertionError(message)
            AllureHelper.setParameter(id, "error", message)
            // e.message is appended with no separator, so the log line reads
            // "java.lang.AssertionError: " plus the caller's message, followed directly by
            // AssertJ's field report.
            Logger.error(e2.toString() + e.message)
            errors.add(message)
            this.takeScreenshot()
            ++errorCount
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e2
            }
            // With earlier failures present, the cause is e2, which has no cause of its own, so
            // the AssertJ field report is not in the thrown chain either and can only be found in
            // the log.
            throw AssertionError(errors.toString(), e2)
        }
    }

    /**
     * Same recursive comparison as above, with description in the step title and log line.
     */
    internal fun <T> assertAreEqualObjects(expected: T, actual: T, description: String, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка равенства объектов ($description) *",
            "expected", expected.objectToString(),
            "actual", actual.objectToString()
        )
        Logger.info(
            "* Проверка равенства объектов ($description) *"
                    + System.lineSeparator()
                    + "expected object: "
                    + expected.objectToString()
                    + System.lineSeparator()
                    + "  actual object: "
                    + actual.objectToString()
        )
        try {
            org.assertj.core.api.Assertions.assertThat(expected)
                .usingRecursiveComparison()
                .ignoringCollectionOrder()
                .isEqualTo(actual)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            val e2 = AssertionError(message)
            AllureHelper.setParameter(id, "error", message)
            Logger.error(e2.toString() + e.message)
            errors.add(message)
            this.takeScreenshot()
            ++errorCount
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e2
            }
            throw AssertionError(errors.toString(), e2)
        }
    }

    /**
     * Records a recursive-comparison mismatch and continues.
     */
    internal fun <T> assertAreEqualObjectsAndAccumulate(expected: T, actual: T, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка равенства объектов *",
            "expected", expected.objectToString(),
            "actual", actual.objectToString()
        )
        Logger.info(
            "* Проверка равенства объектов *"
                    + System.lineSeparator()
                    + "expected object: "
                    + expected.objectToString()
                    + System.lineSeparator()
                    + "  actual object: "
                    + actual.objectToString()
        )
        try {
            org.assertj.core.api.Assertions.assertThat(expected)
                .usingRecursiveComparison()
                .ignoringCollectionOrder()
                .isEqualTo(actual)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            // The AssertJ field report is logged together with the message; the test continues.
            val e2 = AssertionError(message)
            AllureHelper.setParameter(id, "error", message)
            Logger.error(e2.toString() + e.message)
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * Accumulating recursive comparison with description; a mismatch logs the AssertJ report,
     * records the caller's message and returns.
     */
    internal fun <T> assertAreEqualObjectsAndAccumulate(expected: T, actual: T, description: String, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка равенства объектов ($description) *",
            "expected", expected.objectToString(),
            "actual", actual.objectToString()
        )
        Logger.info(
            "* Проверка равенства объектов ($description) *"
                    + System.lineSeparator()
                    + "expected object: "
                    + expected.objectToString()
                    + System.lineSeparator()
                    + "  actual object: "
                    + actual.objectToString()
        )
        try {
            org.assertj.core.api.Assertions.assertThat(expected)
                .usingRecursiveComparison()
                .ignoringCollectionOrder()
                .isEqualTo(actual)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            val e2 = AssertionError(message)
            AllureHelper.setParameter(id, "error", message)
            Logger.error(e2.toString() + e.message)
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * Passes when equals is false. Two nulls count as equal and fail.
     */
    internal fun <T> assertAreNotEqual(unexpected: T, actual: T, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка неравенства *",
            "unexpected", unexpected,
            "actual", actual
        )
        Logger.info("* Проверка: '$unexpected' не равно '$actual' *")
        try {
            // Passes whenever equals returns false, so Int 5 against Long 5 passes even though
            // both print as 5.
            Assertions.assertNotEquals(unexpected, actual, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            Logger.error(message, e)
            AllureHelper.setParameter(id, "error", message)
            errors.add(message)
            this.takeScreenshot()
            ++errorCount
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * Inequality by equals with description in the step title and log; a match is thrown as a
     * failure.
     */
    internal fun <T> assertAreNotEqual(unexpected: T, actual: T, description: String, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка неравенства ($description) *",
            "unexpected", unexpected,
            "actual", actual
        )
        Logger.info("* Проверка: '$unexpected' не равно '$actual' ($description) *")
        try {
            Assertions.assertNotEquals(unexpected, actual, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            Logger.error(message, e)
            AllureHelper.setParameter(id, "error", message)
            errors.add(message)
            this.takeScreenshot()
            ++errorCount
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * Records a match as a failure and continues.
     */
    internal fun <T> assertAreNotEqualAndAccumulate(unexpected: T, actual: T, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка неравенства *",
            "unexpected", unexpected,
            "actual", actual
        )
        Logger.info("* Проверка: '$unexpected' не равно '$actual' *")
        try {
            Assertions.assertNotEquals(unexpected, actual, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * Accumulating inequality with description; a match is recorded and the test goes on.
     */
    internal fun <T> assertAreNotEqualAndAccumulate(unexpected: T, actual: T, description: String, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка неравенства ($description) *",
            "unexpected", unexpected,
            "actual", actual
        )
        Logger.info("* Проверка: '$unexpected' не равно '$actual' ($description) *")
        try {
            Assertions.assertNotEquals(unexpected, actual, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * Fails only when compareTo returns 0. For example, BigDecimal 1.0 and 1.00 fail here.
     */
    internal fun <T : Comparable<T>> assertAreNotEqualByCompare(value1: T, value2: T, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка несоответствия: сравнение двух значений *",
            "value1", value1,
            "value2", value2
        )
        Logger.info("* Проверка несоответствия: сравнение '$value1' с '$value2' *")
        try {
            // Passes for any non-zero compareTo result, negative or positive, so the order of the
            // arguments does not matter: 3 against 5 and 5 against 3 both pass.
            Assertions.assertNotEquals(0, value1.compareTo(value2), message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            ++errorCount
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * Inequality by compareTo with description; a result of 0 fails and is thrown.
     */
    internal fun <T : Comparable<T>> assertAreNotEqualByCompare(value1: T, value2: T, description: String, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка несоответствия: сравнение двух значений ($description) *",
            "value1", value1,
            "value2", value2
        )
        Logger.info("* Проверка несоответствия: сравнение '$value1' с '$value2' ($description) *")
        try {
            Assertions.assertNotEquals(0, value1.compareTo(value2), message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            ++errorCount
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * Records a compareTo result of 0 as a failure and continues.
     */
    internal fun <T : Comparable<T>> assertAreNotEqualByCompareAndAccumulate(value1: T, value2: T, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка несоответствия: сравнение двух значений *",
            "value1", value1,
            "value2", value2
        )
        Logger.info("* Проверка несоответствия: сравнение '$value1' с '$value2' *")
        try {
            Assertions.assertNotEquals(0, value1.compareTo(value2), message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * Accumulating inequality by compareTo with description in the step title and log; a result of
     * 0 is recorded and the method returns.
     */
    internal fun <T : Comparable<T>> assertAreNotEqualByCompareAndAccumulate(value1: T, value2: T, description: String, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка несоответствия: сравнение двух значений ($description) *",
            "value1", value1,
            "value2", value2
        )
        Logger.info("* Проверка несоответствия: сравнение '$value1' с '$value2' ($description) *")
        try {
            Assertions.assertNotEquals(0, value1.compareTo(value2), message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * A plain substring check. An empty containsText is contained in any text, so the check always
     * passes for it.
     */
    internal fun assertContains(containsText: String, text: String, message: String) {
        // Truncation applies only to the log line; the Allure step below gets the full texts. For
        // example, with a limit of 100 and a 250-character text, the log shows the first 100
        // characters followed by the note. substring runs only when the text is longer than the
        // limit, so it stays within bounds.
        val containsTextForLog = if (containsText.length > maxTextLengthForLog)
            // The cut keeps exactly maxTextLengthForLog characters and then adds the note, so the
            // logged text is longer than the limit; with a limit of 0, any non-empty text is
            // logged as the note alone.
            containsText.substring(0, maxTextLengthForLog) + "... (выводятся первые " + maxTextLengthForLog + " символов)"
        else
            containsText
        // The searched text is cut by the same rule but independently, so one of the two may
        // appear cut while the other is shown whole.
        val textForLog = if (text.length > this.maxTextLengthForLog)
            text.substring(0, maxTextLengthForLog) + "... (выводятся первые " + maxTextLengthForLog + " символов)"
        else
            text

        // Full, untruncated texts go into the step parameters.
        val id = AllureHelper.startStep(
            "* Проверка содержания одного текста в другом *",
            "containsText", containsText,
            "text", text
        )
        Logger.info("* Проверка содержания текста '$containsTextForLog' в тексте '$textForLog' *")
        try {
            // Kotlin's String.contains is case-sensitive by default, so "Error" is not found in
            // "error occurred" and the check fails.
            Assertions.assertTrue(text.contains(containsText), message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            ++errorCount
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * Substring check with description; the log texts are cut to maxTextLengthForLog while the
     * step keeps the full texts, and a missing substring is thrown.
     */
    internal fun assertContains(containsText: String, text: String, description: String, message: String) {
        val containsTextForLog = if (containsText.length > maxTextLengthForLog)
            containsText.substring(0, maxTextLengthForLog) + "... (выводятся первые " + maxTextLengthForLog + " символов)"
        else
            containsText
        val textForLog = if (text.length > maxTextLengthForLog)
            text.substring(0, maxTextLengthForLog) + "... (выводятся первые " + maxTextLengthForLog + " символов)"
        else
            text

        val id = AllureHelper.startStep("* Проверка содержания одного текста в другом ($description) *",
            "containsText", containsText,
            "text", text)
        Logger.info("* Проверка содержания текста '$containsTextForLog' в тексте '$textForLog' ($description) *")
        try {
            Assertions.assertTrue(text.contains(containsText), message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            ++errorCount
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * Same truncation rule as assertContains; a missing substring is recorded and the test
     * continues.
     */
    internal fun assertContainsAndAccumulate(containsText: String, text: String, message: String) {
        val containsTextForLog = if (containsText.length > maxTextLengthForLog)
            containsText.substring(0, maxTextLengthForLog) + "... (выводятся первые " + maxTextLengthForLog + " символов)"
        else
            containsText
        val textForLog = if (text.length > this.maxTextLengthForLog)
            text.substring(0, maxTextLengthForLog) + "... (выводятся первые " + maxTextLengthForLog + " символов)"
        else
            text

        val id = AllureHelper.startStep(
            "* Проверка содержания одного текста в другом *",
            "containsText", containsText,
            "text", text
        )
        Logger.info("* Проверка содержания текста '$containsTextForLog' в тексте '$textForLog' *")
        try {
            Assertions.assertTrue(text.contains(containsText), message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * Accumulating substring check with description; same cutting of the log texts, and a missing
     * substring is recorded without throwing.
     */
    internal fun assertContainsAndAccumulate(containsText: String, text: String, description: String, message: String) {
        val containsTextForLog = if (containsText.length > maxTextLengthForLog)
            containsText.substring(0, maxTextLengthForLog) + "... (выводятся первые " + maxTextLengthForLog + " символов)"
        else
            containsText
        val textForLog = if (text.length > maxTextLengthForLog)
            text.substring(0, maxTextLengthForLog) + "... (выводятся первые " + maxTextLengthForLog + " символов)"
        else
            text

        val id = AllureHelper.startStep("* Проверка содержания одного текста в другом ($description) *",
            "containsText", containsText,
            "text", text)
        Logger.info("* Проверка содержания текста '$containsTextForLog' в тексте '$textForLog' ($description) *")
        try {
            Assertions.assertTrue(text.contains(containsText), message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * An empty notContainsText is found in any text, so this check always fails for it.
     */
    internal fun assertNotContains(notContainsText: String, text: String, message: String) {
        val notContainsTextForLog = if (notContainsText.length > maxTextLengthForLog)
            notContainsText.substring(0, maxTextLengthForLog) + "... (выводятся первые " + maxTextLengthForLog + " символов)"
        else
            notContainsText
        val textForLog = if (text.length > this.maxTextLengthForLog)
            text.substring(0, this.maxTextLengthForLog) + "... (выводятся первые " + this.maxTextLengthForLog + " символов)"
        else
            text

        // The parameter is named "containsText" although it holds the text that must be absent.
        val id = AllureHelper.startStep(
            "* Проверка отсутствия одного текста в другом *",
            "containsText", notContainsText,
            "text", text
        )
        Logger.info("* Проверка отсутствия текста '$notContainsTextForLog' в тексте '$textForLog' *")
        try {
            // assertFalse turns the check around, so finding the text is the failure: "ERR" inside
            // "NO ERRORS" fails, while "err" in the same text passes because the match is
            // case-sensitive.
            Assertions.assertFalse(text.contains(notContainsText), message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            ++errorCount
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * Absence check with description; a found substring is thrown as a failure, cut in the log but
     * shown whole in the step.
     */
    internal fun assertNotContains(notContainsText: String, text: String, description: String, message: String) {
        val notContainsTextForLog = if (notContainsText.length > maxTextLengthForLog)
            notContainsText.substring(0, maxTextLengthForLog) + "... (выводятся первые " + maxTextLengthForLog + " символов)"
        else
            notContainsText
        val textForLog = if (text.length > maxTextLengthForLog)
            text.substring(0, maxTextLengthForLog) + "... (выводятся первые " + maxTextLengthForLog + " символов)"
        else
            text

        val id = AllureHelper.startStep("* Проверка отсутствия одного текста в другом ($description) *",
            "containsText", notContainsText,
            "text", text)
        Logger.info("* Проверка отсутствия текста '$notContainsTextForLog' в тексте '$textForLog' ($description) *")
        try {
            Assertions.assertFalse(text.contains(notContainsText), message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            ++errorCount
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * Records a found substring as a failure and continues.
     */
    internal fun assertNotContainsAndAccumulate(notContainsText: String, text: String, message: String) {
        val notContainsTextForLog = if (notContainsText.length > maxTextLengthForLog)
            notContainsText.substring(0, maxTextLengthForLog) + "... (выводятся первые " + maxTextLengthForLog + " символов)"
        else
            notContainsText
        val textForLog = if (text.length > maxTextLengthForLog)
            text.substring(0, maxTextLengthForLog) + "... (выводятся первые " + maxTextLengthForLog + " символов)"
        else
            text

        val id = AllureHelper.startStep(
            "* Проверка отсутствия одного текста в другом *",
            "containsText", notContainsText,
            "text", text
        )
        Logger.info("* Проверка отсутствия текста '$notContainsTextForLog' в тексте '$textForLog' *")
        try {
            Assertions.assertFalse(text.contains(notContainsText), message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * Accumulating absence check with description; a found substring is recorded and the method
     * returns.
     */
    internal fun assertNotContainsAndAccumulate(notContainsText: String, text: String, description: String, message: String) {
        val notContainsTextForLog = if (notContainsText.length > maxTextLengthForLog)
            notContainsText.substring(0, maxTextLengthForLog) + "... (выводятся первые " + maxTextLengthForLog + " символов)"
        else
            notContainsText
        val textForLog = if (text.length > maxTextLengthForLog)
            text.substring(0, maxTextLengthForLog) + "... (выводятся первые " + maxTextLengthForLog + " символов)"
        else
            text

        val id = AllureHelper.startStep("* Проверка отсутствия одного текста в другом ($description) *",
            "containsText", notContainsText,
            "text", text)
        Logger.info("* Проверка отсутствия текста '$notContainsTextForLog' в тексте '$textForLog' ($description) *")
        try {
            Assertions.assertFalse(text.contains(notContainsText), message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * Membership uses the list's contains, i.e. equals on the elements. A null object passes only
     * if the list holds null. Both values are rendered in full, without the length limit used for
     * text checks.
     */
    internal fun <T> assertContains(`object`: T?, list: List<T>, message: String) {
        // Rendered once and reused for both the step and the log line, unlike the object-equality
        // checks, which render each value twice.
        val objectText = `object`.objectToString()
        val listText = list.objectToString()
        val id = AllureHelper.startStep(
            "* Проверка содержания объекта в списке *",
            "object", objectText,
            "list", listText
        )
        val logMessage =
            "* Проверка содержания объекта '$objectText'" + System.lineSeparator() + "в списке '" + listText + "' *"
        Logger.info(logMessage)
        try {
            // contains compares with equals, so an element that is a different instance but equal
            // still matches when its class defines equals; a class without its own equals matches
            // only the same instance.
            Assertions.assertTrue(list.contains(`object`), message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            ++errorCount
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * Membership check with description in the step title and log; a missing element is thrown as
     * a failure.
     */
    internal fun <T> assertContains(`object`: T?, list: List<T>, description: String, message: String) {
        val objectText = `object`.objectToString()
        val listText = list.objectToString()
        val id = AllureHelper.startStep(
            "* Проверка содержания объекта в списке ($description) *",
            "object", objectText,
            "list", listText
        )
        val logMessage =
            "* Проверка содержания объекта '$objectText'" + System.lineSeparator() + "в списке '" + listText + "' ($description) *"
        Logger.info(logMessage)
        try {
            Assertions.assertTrue(list.contains(`object`), message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            ++errorCount
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * Records a missing element and continues.
     */
    internal fun <T> assertContainsAndAccumulate(`object`: T?, list: List<T>, message: String) {
        val objectText = `object`.objectToString()
        val listText = list.objectToString()
        val id = AllureHelper.startStep(
            "* Проверка содержания объекта в списке *",
            "object", objectText,
            "list", listText
        )
        val logMessage =
            "* Проверка содержания объекта '$objectText'" + System.lineSeparator() + "в списке '" + listText + "' *"
        Logger.info(logMessage)
        try {
            Assertions.assertTrue(list.contains(`object`), message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * Accumulating membership check with description; a missing element is recorded and the test
     * goes on.
     */
    internal fun <T> assertContainsAndAccumulate(`object`: T?, list: List<T>, description: String, message: String) {
        val objectText = `object`.objectToString()
        val listText = list.objectToString()
        val id = AllureHelper.startStep(
            "* Проверка содержания объекта в списке ($description) *",
            "object", objectText,
            "list", listText
        )
        val logMessage =
            "* Проверка содержания объекта '$objectText'" + System.lineSeparator() + "в списке '" + listText + "' ($description) *"
        Logger.info(logMessage)
        try {
            Assertions.assertTrue(list.contains(`object`), message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * Fails when any element equals the object.
     */
    internal fun <T> assertNotContains(`object`: T?, list: List<T>, message: String) {
        val objectText = `object`.objectToString()
        val listText = list.objectToString()
        val id = AllureHelper.startStep(
            "* Проверка отсутствия объекта в списке *",
            "object", objectText,
            "list", listText
        )
        val logMessage =
            "* Проверка отсутствия объекта '$objectText'" + System.lineSeparator() + "в списке '" + listText + "' *"
        Logger.info(logMessage)
        try {
            // An empty list contains nothing, so this passes for any object, null included.
            Assertions.assertFalse(list.contains(`object`), message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            ++errorCount
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * Absence-from-list check with description; a present element is thrown as a failure.
     */
    internal fun <T> assertNotContains(`object`: T?, list: List<T>, description: String, message: String) {
        val objectText = `object`.objectToString()
        val listText = list.objectToString()
        val id = AllureHelper.startStep(
            "* Проверка отсутствия объекта в списке ($description) *",
            "object", objectText,
            "list", listText
        )
        val logMessage =
            "* Проверка отсутствия объекта '$objectText'" + System.lineSeparator() + "в списке '" + listText + "' ($description) *"
        Logger.info(logMessage)
        try {
            Assertions.assertFalse(list.contains(`object`), message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            ++errorCount
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * Records a present element and continues.
     */
    internal fun <T> assertNotContainsAndAccumulate(`object`: T?, list: List<T>, message: String) {
        val objectText = `object`.objectToString()
        val listText = list.objectToString()
        val id = AllureHelper.startStep(
            "* Проверка отсутствия объекта в списке *",
            "object", objectText,
            "list", listText
        )
        val logMessage =
            "* Проверка отсутствия объекта '$objectText'" + System.lineSeparator() + "в списке '" + listText + "' *"
        Logger.info(logMessage)
        try {
            Assertions.assertFalse(list.contains(`object`), message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * Accumulating absence-from-list check with description; a present element is recorded and the
     * method returns.
     */
    internal fun <T> assertNotContainsAndAccumulate(`object`: T?, list: List<T>, description: String, message: String) {
        val objectText = `object`.objectToString()
        val listText = list.objectToString()
        val id = AllureHelper.startStep(
            "* Проверка отсутствия объекта в списке ($description) *",
            "object", objectText,
            "list", listText
        )
        val logMessage =
            "* Проверка отсутствия объекта '$objectText'" + System.lineSeparator() + "в списке '" + listText + "' ($description) *"
        Logger.info(logMessage)
        try {
            Assertions.assertFalse(list.contains(`object`), message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * Passes only for null; the rendered object is logged either way.
     */
    internal fun assertIsNull(`object`: Any?, message: String) {
        // objectToString runs twice here, for the step and for the log, on every call whether the
        // check passes or not.
        val id = AllureHelper.startStep(
            "* Проверка: объект равен null *",
            "object", `object`.objectToString()
        )
        Logger.info("* Проверка: объект равен null *${System.lineSeparator()}object: ${`object`.objectToString()}")
        try {
            // assertNull accepts only the null reference; an empty string, an empty list or the
            // text "null" is not null and fails.
            Assertions.assertNull(`object`, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            ++errorCount
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * Null check with description in the step title and log; a non-null value is thrown as a
     * failure.
     */
    internal fun assertIsNull(`object`: Any?, description: String, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка: объект равен null ($description) *",
            "object", `object`.objectToString()
        )
        Logger.info("* Проверка: объект равен null ($description) *${System.lineSeparator()}object: ${`object`.objectToString()}")
        try {
            Assertions.assertNull(`object`, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            ++errorCount
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * Records a non-null value and continues.
     */
    internal fun assertIsNullAndAccumulate(`object`: Any?, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка: объект равен null *",
            "object", `object`.objectToString()
        )
        Logger.info("* Проверка: объект равен null *${System.lineSeparator()}object: ${`object`.objectToString()}")
        try {
            Assertions.assertNull(`object`, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * Accumulating null check with description; a non-null value is recorded and the test
     * continues.
     */
    internal fun assertIsNullAndAccumulate(`object`: Any?, description: String, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка: объект равен null ($description) *",
            "object", `object`.objectToString()
        )
        Logger.info("* Проверка: объект равен null ($description) *${System.lineSeparator()}object: ${`object`.objectToString()}")
        try {
            Assertions.assertNull(`object`, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * Passes for any non-null value.
     */
    internal fun assertIsNotNull(`object`: Any?, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка: объект не равен null *",
            "object", `object`.objectToString()
        )
        Logger.info("* Проверка: объект не равен null *${System.lineSeparator()}object: ${`object`.objectToString()}")
        try {
            Assertions.assertNotNull(`object`, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            // Counted before the screenshot here, unlike most checks; the screenshot name depends
            // only on errors.size, which was raised just above, so this order has no effect on it.
            ++errorCount
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * Non-null check with description in the step title and log; a null value is thrown as a
     * failure.
     */
    internal fun assertIsNotNull(`object`: Any?, description: String, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка: объект не равен null ($description) *",
            "object", `object`.objectToString()
        )
        Logger.info("* Проверка: объект не равен null ($description) *${System.lineSeparator()}object: ${`object`.objectToString()}")
        try {
            Assertions.assertNotNull(`object`, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            ++errorCount
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * Records a null value and continues.
     */
    internal fun assertIsNotNullAndAccumulate(`object`: Any?, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка: объект не равен null *",
            "object", `object`.objectToString()
        )
        Logger.info("* Проверка: объект не равен null *${System.lineSeparator()}object: ${`object`.objectToString()}")
        try {
            Assertions.assertNotNull(`object`, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * Accumulating non-null check with description; a null value is recorded and the method
     * returns.
     */
    internal fun assertIsNotNullAndAccumulate(`object`: Any?, description: String, message: String) {
        val id = AllureHelper.startStep(
            "* Проверка: объект не равен null ($description) *",
            "object", `object`.objectToString()
        )
        Logger.info("* Проверка: объект не равен null ($description) *${System.lineSeparator()}object: ${`object`.objectToString()}")
        try {
            Assertions.assertNotNull(`object`, message)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(id, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * Assertions.fail always throws, so control always reaches the catch and the step is always
     * closed as failed.
     */
    internal fun fail(message: String): Unit {
        // The message goes into the step title and the "error" parameter from the start, so,
        // unlike the checks, the catch below does not set that parameter.
        val id = AllureHelper.startStep("* Ошибка: $message *", "error", message)
        try {
            Assertions.fail<Unit>(message)
            // Never reached, since Assertions.fail always throws; the try/catch keeps the failure
            // path the same as in the checks.
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            ++errorCount
            AllureHelper.stopStepAsFailedById(id)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * Records the message as a failure without stopping the test.
     */
    internal fun failAndAccumulate(errorMessage: String) {
        val id = AllureHelper.startStep("* Ошибка: $errorMessage *", "error", errorMessage)
        try {
            Assertions.fail<Unit>(errorMessage)
            AllureHelper.stopStep(id)
        } catch (e: AssertionError) {
            Logger.error(errorMessage, e)
            // Not counted, so if no later check throws, logErrorCount fails the test with this
            // entry in its summary; a single accumulated "X" ends as "Количество ошибок: 1. [X]".
            errors.add(errorMessage)
            this.takeScreenshot()
            AllureHelper.stopStepAsFailedById(id)
        }
    }

    /**
     * Uses a step opened by the caller instead of starting a new one. The step always ends as
     * failed.
     */
    internal fun fail(stepId: String, message: String): Unit {
        // No step is opened here; stepId must name a step that is still open, because this method
        // only sets a parameter on it and closes it as failed.
        try {
            Assertions.fail<Unit>(message)
            AllureHelper.stopStep(stepId)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(stepId, "error", message)
            Logger.error(message, e)
            errors.add(message)
            this.takeScreenshot()
            ++errorCount
            AllureHelper.stopStepAsFailedById(stepId)
            if (errors.size == 1) {
                throw e
            }
            throw AssertionError(errors.toString(), e)
        }
    }

    /**
     * With takesScreenshot set to false, no screenshot is taken. The failure still counts in
     * errors, so the next screenshot's number includes it.
     */
    internal fun failAndAccumulate(stepId: String, errorMessage: String, takesScreenshot: Boolean = true) {
        // As in fail(stepId, message), the caller's step is used and ends as failed, but the
        // method then returns normally.
        try {
            Assertions.fail<Unit>(errorMessage)
            AllureHelper.stopStep(stepId)
        } catch (e: AssertionError) {
            AllureHelper.setParameter(stepId, "error", errorMessage)
            Logger.error(errorMessage, e)
            errors.add(errorMessage)
            if (takesScreenshot) {
                this.takeScreenshot()
            }
            AllureHelper.stopStepAsFailedById(stepId)
        }
    }

    /**
     * Always throws, and always wraps: even for the first failure, the message is the whole errors
     * list, e.g. "[timeout]", with the exception as cause.
     */
    internal fun fail(exception: Throwable, errorMessage: String? = null) {
        // errorMessage takes precedence over the exception's own message. If both are null, the
        // step title reads "null" and the errors entry falls back to exception.toString().
        val message = errorMessage ?: exception.message
        val id = AllureHelper.startStep("* Ошибка: $message *")
        // A null message skips the "error" parameter, while the "exception" parameter below is
        // always set, so the step still carries the exception.
        message?.let { AllureHelper.setParameter(id, "error", it) }
        AllureHelper.setParameter(id, "exception", exception)
        if (errorMessage != null)
            // With errorMessage, both the text and the exception go to the log; without it, the
            // one-argument form receives only the exception.
            Logger.error(errorMessage, exception)
        else
            Logger.error(exception)
        // Falling back to toString keeps each entry in errors non-null, e.g.
        // "java.lang.IllegalStateException" for an exception created with no message.
        errors.add(message ?: exception.toString())
        ++errorCount
        this.takeScreenshot()
        AllureHelper.stopStepAsFailedById(id)
        // errorCount is already incremented, so logErrorCount will not assert again for this test.
        throw AssertionError(errors.toString(), exception)
    }

    /**
     * Records the exception in a new step and returns; the message fallback matches
     * fail(exception), but errorCount is left alone, so logErrorCount fails the test later unless
     * a throw comes first.
     */
    internal fun failAndAccumulate(exception: Throwable, errorMessage: String? = null) {
        val message = errorMessage ?: exception.message
        val id = AllureHelper.startStep("* Ошибка: $message *")
        message?.let { AllureHelper.setParameter(id, "error", it) }
        AllureHelper.setParameter(id, "exception", exception)
        if (errorMessage != null)
            Logger.error(errorMessage, exception)
        else
            Logger.error(exception)
        errors.add(message ?: exception.toString())
        this.takeScreenshot()
        // The step ends as failed, not broken, which is what separates this from
        // handleExceptionAndAccumulate.
        AllureHelper.stopStepAsFailedById(id)
    }

    /**
     * Same as fail(exception) but closes the step the caller opened. The callable checks use it.
     */
    internal fun fail(stepId: String, exception: Throwable, errorMessage: String? = null) {
        // Unlike fail(exception), no step is opened and no title is written; the message reaches
        // the caller's step only as the "error" parameter.
        val message = errorMessage ?: exception.message
        message?.let { AllureHelper.setParameter(stepId, "error", it) }
        AllureHelper.setParameter(stepId, "exception", exception)
        if (errorMessage != null)
            Logger.error(errorMessage, exception)
        else
            Logger.error(exception)
        errors.add(message ?: exception.toString())
        ++errorCount
        this.takeScreenshot()
        AllureHelper.stopStepAsFailedById(stepId)
        // Thrown even when this is the only recorded failure, unlike the assertion methods, which
        // rethrow the JUnit error in that case.
        throw AssertionError(errors.toString(), exception)
    }

    /**
     * Records the exception on an existing step and returns; errorCount is untouched, so
     * logErrorCount fails the test later.
     */
    internal fun failAndAccumulate(stepId: String, exception: Throwable, errorMessage: String? = null) {
        val message = errorMessage ?: exception.message
        message?.let { AllureHelper.setParameter(stepId, "error", it) }
        AllureHelper.setParameter(stepId, "exception", exception)
        if (errorMessage != null)
            Logger.error(errorMessage, exception)
        else
            Logger.error(exception)
        errors.add(message ?: exception.toString())
        this.takeScreenshot()
        // Failed rather than broken, and with a screenshot; handleExceptionAndAccumulate with a
        // step id does neither.
        AllureHelper.stopStepAsFailedById(stepId)
    }

    /**
     * Aborts rather than fails: JUnit reports TestAbortedException as skipped. errors and
     * errorCount are left as they are, and no screenshot is taken.
     */
    internal fun skip(message: String) {
        // The step is opened and closed as skipped before the throw, so it appears in the report
        // even though the test stops here.
        val id = AllureHelper.startStep(
            "Тест прерван",
            "message", message
        )
        val message2 = "Тест прерван: $message"
        // The same exception object is logged and then thrown, so the stack trace in the log
        // matches the one JUnit reports.
        val exception = TestAbortedException(message2)
        Logger.warn(message2, exception)
        AllureHelper.stopStepAsSkippedById(id)
        throw exception
    }

    /**
     * Throws Error, not AssertionError, so the catch blocks for AssertionError in this class do
     * not intercept it, and the step is closed as broken rather than failed.
     */
    internal fun handleException(exception: Throwable, errorMessage: String? = null) {
        val message = errorMessage ?: exception.message
        val id = AllureHelper.startStep("* Ошибка: $message *")
        message?.let { AllureHelper.setParameter(id, "error", it) }
        AllureHelper.setParameter(id, "exception", exception)
        // If logging itself throws, the message and exception still reach standard output, and the
        // error is still recorded and thrown.
        try {
            if (errorMessage != null)
                Logger.error(errorMessage, exception)
            else
                Logger.error(exception)
        } catch (_: Exception) {
            // println prints "null" for a null errorMessage, so this fallback always writes two
            // lines.
            println(errorMessage)
            println(exception)
        }
        // Recorded after the logging attempt, so even a failed log call does not keep the failure
        // out of errors or the thrown message.
        errors.add(message ?: exception.toString())
        ++errorCount
        // Closed as broken, not failed, and no screenshot is taken on this path, yet errors still
        // grows, so the next screenshot number skips this entry.
        AllureHelper.stopStepAsBrokenById(id)
        // errorCount was raised above, so logErrorCount will not add a second failure for this
        // test; the whole errors list goes into the message, with the exception as cause.
        throw Error(errors.toString(), exception)
    }

    /**
     * Same as handleException but for a step the caller opened; always throws Error with the full
     * errors list.
     */
    internal fun handleException(stepId: String, exception: Throwable, errorMessage: String? = null) {
        val message = errorMessage ?: exception.message
        message?.let { AllureHelper.setParameter(stepId, "error", it) }
        AllureHelper.setParameter(stepId, "exception", exception)
        if (errorMessage != null)
            Logger.error(errorMessage, exception)
        else
            Logger.error(exception)
        errors.add(message ?: exception.toString())
        ++errorCount
        // Broken rather than failed, on the caller's step; errorCount is raised first, so
        // logErrorCount stays quiet afterwards.
        AllureHelper.stopStepAsBrokenById(stepId)
        throw Error(errors.toString(), exception)
    }

    /**
     * Records the exception as a broken step and returns; errorCount is untouched.
     */
    internal fun handleExceptionAndAccumulate(exception: Throwable, errorMessage: String? = null) {
        val message = errorMessage ?: exception.message
        val id = AllureHelper.startStep("* Ошибка: $message *")
        message?.let { AllureHelper.setParameter(id, "error", it) }
        AllureHelper.setParameter(id, "exception", exception)
        if (errorMessage != null)
            Logger.error(errorMessage, exception)
        else
            Logger.error(exception)
        // No screenshot is taken here, yet errors grows, so screenshot numbers skip: after
        // "main-1.jpg", this entry takes number 2 and the next failing check saves "main-3.jpg".
        errors.add(message ?: exception.toString())
        AllureHelper.stopStepAsBrokenById(id)
    }

    /**
     * Same as above for a step the caller opened.
     */
    internal fun handleExceptionAndAccumulate(stepId: String, exception: Throwable, errorMessage: String? = null) {
        val message = errorMessage ?: exception.message
        message?.let { AllureHelper.setParameter(stepId, "error", it) }
        AllureHelper.setParameter(stepId, "exception", exception)
        if (errorMessage != null)
            Logger.error(errorMessage, exception)
        else
            Logger.error(exception)
        errors.add(message ?: exception.toString())
        // Ends the caller's step as broken and returns; the entry counts toward logErrorCount's
        // summary like any accumulated failure.
        AllureHelper.stopStepAsBrokenById(stepId)
    }

    /**
     * Intended to run once when a test ends. It closes any steps still open before writing the
     * summary, logs the error count and attaches the test log.
     */
    internal fun logErrorCount() {
        // Closes every step still open, such as one left when a callable throws an Error that is
        // neither an AssertionError nor an Exception and so escapes both catch blocks.
        AllureHelper.stopAllSteps()
        // For example, two errors give "Количество ошибок: 2. [A, B]". With no errors the list is
        // left out.
        val message = "Количество ошибок: " + errors.size + if (errors.size > 0) ". $errors" else ""
        // The summary is logged even with no errors, e.g. "Количество ошибок: 0". When the final
        // assertion below fires, JUnit appends its own text, giving "Количество ошибок: 2. [A, B]
        // ==> expected: <0> but was: <2>". Nothing is cleared, so a second call on the same
        // instance would report the same list again.
        Logger.info(message)
        // The log is attached only when getStringLog returns a value.
        Logger.getStringLog()?.let { AllureHelper.addAttachment("Лог автотеста", "text/plain", it, "log") }
        // Accumulated errors fail the test here only if no error has been thrown already
        if (errorCount == 0 && errors.size > 0) {
            // errors.size is above zero in this branch, so this assertion always fails; it throws
            // the summary message as the test failure.
            Assertions.assertEquals(0, errors.size, message)
        }
    }

    /**
     * name becomes the prefix of every screenshot file. Both values are set together, so a browser
     * never has a missing name.
     */
    internal fun setBrowser(browser: Browser, name: String) {
        // Can be called again to switch browsers; later screenshots use the new browser and name,
        // while the number keeps following the size of errors.
        this.browser = browser
        this.name = name
    }

    /**
     * Called from failing paths of the checks and of fail and failAndAccumulate; skip and the
     * handleException methods never call it, so their entries leave gaps in the screenshot
     * numbers.
     */
    private fun takeScreenshot() {
        // Runs after errors.add, so the suffix is the 1-based number of the failure. For example,
        // the third recorded failure with name "main" saves "main-3.jpg". Calling it before the
        // add would reuse the previous number and overwrite that file.
        browser?.saveScreenshot("$name-${errors.size}.jpg")
    }
}
