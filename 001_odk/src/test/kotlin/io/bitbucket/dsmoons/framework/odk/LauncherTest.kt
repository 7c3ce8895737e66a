/*
 * Runs ODkTestLauncher.run in-process with key=value arguments, captures what it prints, and
 * records whether it throws. The tests select by class, method, test, package and directory, apply
 * class and package filters, and pass bad arguments. The printed summary counts and messages are
 * then checked. A separate test runs HandledSample through Fixtures to see which exceptions get a
 * reporting step. Another runs ParallelSample under JunitCustomStrategy to confirm the tests ran
 * on several ForkJoinPool threads.
 */
package io.bitbucket.dsmoons.framework.odk

import io.bitbucket.dsmoons.framework.odk.samples.FailingSample
import io.bitbucket.dsmoons.framework.odk.samples.HandledSample
import io.bitbucket.dsmoons.framework.odk.samples.ParallelSample
import io.bitbucket.dsmoons.framework.odk.samples.PassingSample
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LauncherTest {

    /**
     * Swaps System.out for a UTF-8 stream and restores it in finally, even if run throws. Returns
     * the captured output with the thrown error, or null.
     */
    private fun launch(vararg args: String): Pair<String, Throwable?> {
        val out = ByteArrayOutputStream()
        val original = System.out
        System.setOut(PrintStream(out, true, "UTF-8"))
        val error = try {
            // A normal return becomes a null error.
            ODkTestLauncher.run(arrayOf(*args)).let { null }
        } catch (e: Throwable) {
            e
        } finally {
            System.setOut(original)
        }
        return out.toString("UTF-8") to error
    }

    private val samples = PassingSample::class.java.packageName

    @Test
    fun testRunByClassAndMethod() {
        // class= runs every test of PassingSample, which prints 2 successful tests.
        val (out, error) = launch("class=${PassingSample::class.java.name}")
        assertEquals(null, error)
        assertTrue(out.contains("Класс '${PassingSample::class.java.name}'") && out.contains("2 tests successful"), out)

        // method= takes Class#method and runs that one test.
        val (method, _) = launch("method=${PassingSample::class.java.name}#passes")
        assertTrue(method.contains("1 tests successful"), method)

        // A failing test makes run throw an AssertionError with the count of failed tests. The
        // output is still captured through launch.
        val (failed, failure) = launch("test=${FailingSample::class.java.name}#fails")
        assertTrue(failure is AssertionError && failure.message == "Количество непрошедших тестов: 1", failure.toString())
        assertTrue(failed.contains("1 tests failed"), failed)
    }

    @Test
    fun testPackageWithFiltersAndBadArguments() {
        // The bad expression, the unknown key and the malformed method argument are each reported,
        // and the run goes on. The class_filter regex then keeps PassingSample alone: 2
        // successful, 0 failed.
        val (included, _) = launch("package=$samples", "class_filter=.*PassingSample", "bad", "colour=red", "method=bad")
        assertTrue(included.contains("2 tests successful") && included.contains("0 tests failed"), included)
        assertTrue(included.contains("Выражение 'bad' не поддерживается") && included.contains("Ключ 'colour' не поддерживается"), included)
        assertTrue(included.contains("Ошибка в выражении 'method=bad'"), included)

        // A leading ! negates the regex, which excludes the other three samples. No test fails, so
        // nothing is thrown.
        val (excluded, error) = launch("package=$samples", "class_filter=!.*(Failing|Handled|Parallel)Sample")
        assertEquals(null, error)
        assertTrue(excluded.contains("2 tests successful"), excluded)

        val (otherPackage, _) = launch("package=$samples", "package_filter=!$samples")
        assertTrue(otherPackage.contains("0 tests found"), otherPackage)
        val (samePackage, _) = launch("class=${PassingSample::class.java.name}", "package_filter=$samples")
        assertTrue(samePackage.contains("2 tests found"), samePackage)

        // directory= scans the compiled test classes, and both filters narrow the scan to
        // PassingSample.
        val (directory, _) = launch("directory=target/test-classes", "package_filter=$samples", "class_filter=.*PassingSample")
        assertTrue(directory.contains("Директория 'target/test-classes'") && directory.contains("2 tests successful"), directory)
    }

    @Test
    fun testHandleExceptionReportsOnlyUnexpectedExceptions() {
        val results = Fixtures.run(HandledSample::class.java)
        val unexpected = Fixtures.result(results, "unexpected")
        assertEquals("broken", unexpected["status"].asText())
        // Only the unexpected exception gets a broken step named after its message, with the
        // exception class in "Исключение". The error and skipped tests get no such step.
        val step = Fixtures.step(unexpected, "Перехвачено необработанное исключение: неожиданный сбой")
        assertEquals("broken", step["status"].asText())
        assertTrue(Fixtures.parameter(step, "Исключение").contains("IllegalStateException"))

        val error = Fixtures.result(results, "error")
        assertEquals("broken", error["status"].asText())
        assertFalse(Fixtures.steps(error).any { it["name"].asText().contains("Перехвачено") })
        val skipped = Fixtures.result(results, "skipped")
        assertEquals("skipped", skipped["status"].asText())
        assertFalse(Fixtures.steps(skipped).any { it["name"].asText().contains("Перехвачено") })
    }

    @Test
    fun testCustomStrategyRunsTestsInParallel() {
        // The keys a user puts in junit-platform.properties, given here to this run alone: the
        // strategy's fixed-size pool must not carry the rest of the suite.
        val parallel = mapOf(
            "junit.jupiter.execution.parallel.enabled" to "true",
            "junit.jupiter.execution.parallel.config.strategy" to "custom",
            "junit.jupiter.execution.parallel.config.custom.class" to JunitCustomStrategy::class.java.name
        )
        // The properties are set just for this launch and cleared in finally, even if the launch
        // throws.
        parallel.forEach { (key, value) -> System.setProperty(key, value) }
        val (out, error) = try {
            launch("class=${ParallelSample::class.java.name}")
        } finally {
            parallel.keys.forEach { System.clearProperty(it) }
        }
        assertEquals(null, error, out)
        assertTrue(out.contains("4 tests successful") && out.contains("0 containers failed"), out)
        // More than one recorded thread, all from ForkJoinPool, shows that the custom strategy ran
        // the tests in parallel.
        assertTrue(ParallelSample.threads.size > 1, ParallelSample.threads.toString())
        assertTrue(ParallelSample.threads.all { it.startsWith("ForkJoinPool") }, ParallelSample.threads.toString())
    }
}
