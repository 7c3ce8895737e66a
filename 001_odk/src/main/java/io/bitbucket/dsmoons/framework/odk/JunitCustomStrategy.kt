package io.bitbucket.dsmoons.framework.odk

import org.junit.platform.engine.ConfigurationParameters
import org.junit.platform.engine.support.hierarchical.ParallelExecutionConfiguration
import org.junit.platform.engine.support.hierarchical.ParallelExecutionConfigurationStrategy
import java.util.concurrent.ForkJoinPool
import java.util.function.Predicate

/**
 * Стратегия параллельного выполнения тестов JUnit
 * 
 * Определяет как тесты будут выполняться параллельно,
 * включая количество потоков и настройки пула потоков.
 */
class JunitCustomStrategy : ParallelExecutionConfiguration, ParallelExecutionConfigurationStrategy {

    /** Уровень параллелизма - количество процессоров */
    override fun getParallelism(): Int {
        // All four pool sizes equal the processor count, so the pool has a fixed size, e.g. 8
        // threads on 8 processors. Each getter reads the count again on every call.
        return Runtime.getRuntime().availableProcessors()
    }

    /** Минимальное количество рабочих потоков */
    override fun getMinimumRunnable(): Int {
        return Runtime.getRuntime().availableProcessors()
    }

    /** Максимальный размер пула потоков */
    override fun getMaxPoolSize(): Int {
        return Runtime.getRuntime().availableProcessors()
    }

    /** Базовый размер пула потоков */
    override fun getCorePoolSize(): Int {
        return Runtime.getRuntime().availableProcessors()
    }

    /** Время жизни неактивных потоков в секундах */
    override fun getKeepAliveSeconds(): Int {
        return 30
    }

    /** Насыщенный пул продолжает работу с заданным размером */
    override fun getSaturatePredicate(): Predicate<in ForkJoinPool> {
        return Predicate { true }
    }

    /** 
     * Фабричный метод для создания экземпляра конфигурации
     * 
     * @param parameters Параметры конфигурации (не используется в данной реализации)
     * @return Экземпляр конфигурации параллельного выполнения
     */
    override fun createConfiguration(parameters: ConfigurationParameters): ParallelExecutionConfiguration {
        // The parameters are ignored, so JUnit's parallel config properties do not change these
        // values.
        return this
    }
}
