package io.bitbucket.dsmoons.framework.odk

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.TestInfo
import org.junit.platform.engine.discovery.DiscoverySelectors.selectClass
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory

/**
 * Runs fixture test classes through the JUnit launcher, as Surefire would run a user's tests, and
 * reads the Allure results that Allure's JUnit 5 listener wrote for them.
 */
object Fixtures {
    val resultsDir = File(System.getProperty("allure.results.directory", "allure-results"))

    fun run(vararg classes: Class<*>): List<JsonNode> {
        val before = resultsDir.list()?.toSet() ?: emptySet()
        LauncherFactory.create().execute(
            LauncherDiscoveryRequestBuilder.request().selectors(classes.map { selectClass(it) }).build()
        )
        val mapper = ObjectMapper()
        return (resultsDir.listFiles() ?: emptyArray())
            .filter { it.name.endsWith("-result.json") && it.name !in before }
            .map { mapper.readTree(it) }
    }

    fun result(results: List<JsonNode>, method: String): JsonNode =
        results.single { it["fullName"].asText().endsWith(".$method") }

    /** The result of a test that must have passed; a failure shows its details. */
    fun passed(results: List<JsonNode>, method: String): JsonNode = result(results, method).also {
        assertEquals("passed", it["status"].asText(), it["statusDetails"]?.toString())
    }

    /** Every step of a result, depth first. */
    fun steps(node: JsonNode): List<JsonNode> = node["steps"].flatMap { listOf(it) + steps(it) }

    fun step(result: JsonNode, namePart: String): JsonNode = steps(result).first { it["name"].asText().contains(namePart) }

    fun attachment(node: JsonNode, name: String): String =
        (node["attachments"].toList() + steps(node).flatMap { it["attachments"].toList() })
            .first { it["name"].asText() == name }
            .let { File(resultsDir, it["source"].asText()).readText() }

    fun parameter(step: JsonNode, name: String): String =
        step["parameters"].first { it["name"].asText() == name }["value"].asText()
}

/** A user's test class: one BaseHelper per test, built from its TestInfo, started and stopped. */
abstract class OdkFixture {
    protected lateinit var base: BaseHelper

    protected open fun configure(builder: BaseHelper.Builder) = builder

    @BeforeEach
    fun setUpOdk(testInfo: TestInfo) {
        base = configure(BaseHelper.Builder(testInfo)).build().start()
    }

    @AfterEach
    fun tearDownOdk() = base.stop()
}
