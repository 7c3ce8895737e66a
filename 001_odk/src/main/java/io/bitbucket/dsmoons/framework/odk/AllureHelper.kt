/*
 * Wraps Allure reporting so that each thread records steps, parameters and attachments into the
 * AllureLifecycle registered under its thread id. A thread must call create, or clone with another
 * thread's id, before its calls report anything; without that, lifeCycle is null and every
 * lifecycle call is skipped. A step is opened by startStep, which returns a random UUID. That id
 * is passed to the parameter and rename helpers and finally to one stopStepAs* method, which sets
 * the status and closes the step through stopStepById. stopAllSteps wraps up a test case by
 * labelling it, filling in missing step statuses and closing still-open steps.
 */
package io.bitbucket.dsmoons.framework.odk

import io.bitbucket.dsmoons.framework.odk.Assert.fail
import io.bitbucket.dsmoons.framework.odk.ContentHelper.tryWithIgnoreException
import io.qameta.allure.Allure
import io.qameta.allure.AllureLifecycle
import io.qameta.allure.model.Parameter
import io.qameta.allure.model.Stage.FINISHED
import io.qameta.allure.model.Status.BROKEN
import io.qameta.allure.model.Status.FAILED
import io.qameta.allure.model.Status.PASSED
import io.qameta.allure.model.Status.SKIPPED
import io.qameta.allure.model.StepResult
import io.qameta.allure.util.ResultsUtils
import io.qameta.allure.util.ResultsUtils.getStatusDetails
import org.apache.commons.io.FilenameUtils.getExtension
import java.io.File
import java.io.FileInputStream
import java.util.UUID
import java.util.UUID.randomUUID
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Consumer

object AllureHelper {

    /**
     * Each instance draws its own random UUID, so two steps with the same name still get distinct
     * ids.
     */
    private class StepId(private val name: String) {
        private var id: UUID = randomUUID()
        override fun toString(): String = id.toString()
    }

    // One Allure lifecycle per thread id
    private var allureLifecyclesMap = ConcurrentHashMap<Long, AllureLifecycle>()

    /**
     * If the runnable throws, the step id and exception are handed to Assert.fail. When that call
     * returns, stopStepAsPassed still runs, but it keeps any FAILED, BROKEN or SKIPPED status
     * already set on the step.
     */
    @JvmStatic
    fun runStep(name: String, runnable: Runnable) {
        val id = startStep(name)
        try {
            runnable.run()
        } catch (exception: Exception) {
            fail(id, exception)
        }
        stopStepAsPassed(id)
    }

    /**
     * Returns null when the function throws and Assert.fail returns, and also when the function
     * itself yields null.
     */
    @JvmStatic
    fun <T> runStep(name: String, function: () -> T): T? {
        val id = startStep(name)
        var result: T? = null
        try {
            result = function.invoke()
        } catch (exception: Exception) {
            fail(id, exception)
        }
        stopStepAsPassed(id)
        return result
    }

    @JvmStatic
    fun <T> setParameterToStep(name: String, value: T?): AllureHelper {
        return setParameterToStep(name, value, null)
    }

    /**
     * The MIME type is left null and the extension comes from the file name, so report.html is
     * attached with extension html.
     */
    @JvmStatic
    fun addAttachment(name: String, file: File): AllureHelper {
        lifeCycle?.let { life ->
            life.tryWithIgnoreException {
                it.addAttachment(name, null, getExtension(file.name), FileInputStream(file))
            }
        }
        return this
    }

    @JvmStatic
    fun addAttachment(file: File): AllureHelper {
        return addAttachment(file.name, file)
    }

    /**
     * The string is encoded with Kotlin's default UTF-8 and always stored as text/plain with
     * extension txt.
     */
    @JvmStatic
    fun addAttachment(name: String, content: String): AllureHelper {
        return addAttachment(name, "text/plain", content.toByteArray(), "txt")
    }

    @JvmStatic
    fun addAttachment(name: String, extension: String, body: ByteArray): AllureHelper {
        return addAttachment(name, null, body, extension)
    }

    internal fun addAttachment(name: String, type: String?, body: ByteArray, extension: String): AllureHelper {
        lifeCycle?.let { life ->
            life.tryWithIgnoreException {
                it.addAttachment(name, type, extension, body)
            }
        }
        return this
    }


    internal fun startStep(name: String): String {
        val uuid: String = StepId(name).toString()
        // The uuid is returned even when no lifecycle exists, so callers can pass it on; later
        // updates on it are then skipped as well.
        lifeCycle?.startStep(uuid, StepResult().setName(name))
        return uuid
    }

    internal fun startStep(step: String, paramName: String, paramValue: Any?): String {
        val uuid = startStep(step)
        setParameterToStep(paramName, paramValue, uuid)
        return uuid
    }

    internal fun startStep(step: String, pN1: String, pV1: Any?, pN2: String, pV2: Any?): String {
        val uuid = startStep(step)
        setParameterToStep(pN1, pV1, uuid)
        setParameterToStep(pN2, pV2, uuid)
        return uuid
    }

    /**
     * A null value is recorded as the text "null". A null stepId targets the lifecycle's current
     * step. Parameters are appended, so setting the same name twice leaves two entries.
     */
    internal fun <T> setParameterToStep(name: String, value: T?, stepId: String?): AllureHelper {
        val parameter = Parameter()
            .setName(name)
            .setValue(value?.toString() ?: "null")

        val consumer = Consumer<StepResult> {
            it.parameters.add(parameter)
        }

        lifeCycle?.let { life ->
            if (stepId != null) life.updateStep(stepId, consumer) else life.updateStep(consumer)
        }
        return this
    }

    internal fun updateStepName(id: String, newName: String): AllureHelper {
        lifeCycle?.updateStep(id) {it.setName(newName)}
        return this
    }


    /**
     * A step already marked SKIPPED, for example by a nested call, stays SKIPPED instead of
     * turning PASSED.
     */
    internal fun stopStepAsPassed(id: String) {
        lifeCycle?.updateStep(id) { result ->
            if (!listOf(BROKEN, FAILED, SKIPPED).contains(result.status)) {
                result.status = PASSED
            }
        }

        stopStepById(id)
    }

    /**
     * When t is null or yields no details, statusDetails is cleared to null.
     */
    internal fun stopStepAsFailed(id: String, t: Throwable? = null) {
        lifeCycle?.updateStep(id) { result ->
            result.status = FAILED
            result.statusDetails = getStatusDetails(t).orElse(null)
        }

        stopStepById(id)
    }

    internal fun stopStepAsBroken(id: String, t: Throwable? = null) {
        lifeCycle?.updateStep(id) { result ->
            result.status = BROKEN
            result.statusDetails = getStatusDetails(t).orElse(null)
        }

        stopStepById(id)
    }

    internal fun stopStepAsSkipped(id: String) {
        lifeCycle?.updateStep(id) { it.status = SKIPPED }
        stopStepById(id)
    }

    // Propagates failed or broken inner steps to the step before stopping it
    private fun stopStepById(id: String) {
        // Only direct children are checked. BROKEN is tested after FAILED, so a step with one
        // FAILED and one BROKEN child ends BROKEN, overriding even a PASSED or SKIPPED status set
        // just before.
        lifeCycle?.updateStep(id) { rootStepResult ->
            if (rootStepResult.steps.any { it.status == FAILED }) {
                rootStepResult.status = FAILED
            }
            if (rootStepResult.steps.any { it.status == BROKEN }) {
                rootStepResult.status = BROKEN
            }
        }
        lifeCycle?.stopStep(id)
    }



    internal fun stopAllSteps() {
        val alc = lifeCycle
        alc?.let { life ->
            life.tryWithIgnoreException {
                it.updateTestCase { result ->
                    result.labels.add(ResultsUtils.createFrameworkLabel("ODk Test Framework"))
                }
                // Every step tree is walked so that steps never given a status show up as FAILED
                // in the report.
                it.updateTestCase { testResult -> testResult.steps.forEach { setStatus(it) } }
            }
        }

        // Closes the innermost open step again and again until the current entry is the test case
        // itself. The break leaves the test case open.
        while (alc != null && alc.currentTestCaseOrStep.isPresent) {
            if (alc.currentTestCaseOrStep.filter { it != alc.currentTestCase.get() }.isPresent) {
                alc.tryWithIgnoreException {
                    it.stopStep(it.currentTestCaseOrStep.get())
                }
            } else {
                break
            }
        }
    }

    /**
     * Children are fixed before their parent. Steps that already have a status keep it, together
     * with their own stage and stop time.
     */
    private fun setStatus(result: StepResult) {
        result.steps?.forEach { setStatus(it) }
        if (result.status == null) {
            result.status = FAILED
            result.stage = FINISHED
            result.stop = System.currentTimeMillis()
        }
    }

    /**
     * Only direct children of the current step are checked. Because all on an empty list is true,
     * a step without children also takes this branch.
     */
    internal fun deleteInnerStepsIfNoError(): AllureHelper {
        lifeCycle?.updateStep {
            val allPassed = it.steps.all {s -> s.status == PASSED}
            if (allPassed) {
                it.setSteps(listOf())
            }
        }
        return this
    }

    @Synchronized
    internal fun create() {
        // Stores whatever instance Allure.getLifecycle returns, so several threads calling create
        // may end up holding the same lifecycle.
        allureLifecyclesMap[Thread.currentThread().id] = Allure.getLifecycle()
    }


    // Shares the lifecycle of the thread with the given id with the current thread
    @Synchronized
    internal fun clone(id: Long) {
        // Throws NullPointerException when no lifecycle is registered for id. Otherwise both
        // threads write to the same lifecycle instance.
        allureLifecyclesMap[Thread.currentThread().id] = allureLifecyclesMap[id]!!
    }


    /**
     * Looked up again on every access, so the same code reaches a different lifecycle on each
     * thread.
     */
    private val lifeCycle: AllureLifecycle? get() = allureLifecyclesMap[Thread.currentThread().id]

}
