/*
 * Sample fixtures run by the launcher and JUnit integration tests: one class passes, one fails an
 * assertion, one under @HandleException throws an exception, throws an Error or skips, and one
 * runs its tests concurrently.
 */
package io.bitbucket.dsmoons.framework.odk.samples

import io.bitbucket.dsmoons.framework.odk.Assert
import io.bitbucket.dsmoons.framework.odk.HandleException
import io.bitbucket.dsmoons.framework.odk.OdkFixture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.parallel.Execution
import org.junit.jupiter.api.parallel.ExecutionMode

/** Small test classes that the launcher and JUnit integration tests run; Surefire does not pick them up. */
class PassingSample : OdkFixture() {
    @Test
    fun passes() = Assert.isTrue(true, "ошибка")

    @Test
    fun alsoPasses() = Assert.areEqual(1, 1, "ошибка")
}

class FailingSample : OdkFixture() {
    @Test
    fun fails() = Assert.areEqual(1, 2, "значения", "значения не совпали")
}

@HandleException
class HandledSample : OdkFixture() {
    @Test
    fun unexpected() {
        throw IllegalStateException("неожиданный сбой")
    }

    @Test
    fun error() {
        throw Error("ошибка окружения")
    }

    @Test
    fun skipped() = Assert.skip("нет данных")
}

@Execution(ExecutionMode.CONCURRENT)
class ParallelSample {
    companion object {
        /**
         * Shared by all four tests and never reset: the first two to arrive release each other,
         * later ones pass straight through, and a test waits at most 10 seconds for a partner.
         */
        val started = CountDownLatch(2)
        val threads: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    }

    private fun meet(millis: Long) {
        // Recorded before counting down, so a name is in the set before any partner is released.
        threads.add(Thread.currentThread().name)
        started.countDown()
        check(started.await(10, TimeUnit.SECONDS)) { "тесты не выполнялись одновременно" }
        Thread.sleep(millis)
    }

    @Test
    fun first() = meet(1500)

    @Test
    fun second() = meet(100)

    @Test
    fun third() = meet(300)

    @Test
    fun fourth() = meet(50)
}
