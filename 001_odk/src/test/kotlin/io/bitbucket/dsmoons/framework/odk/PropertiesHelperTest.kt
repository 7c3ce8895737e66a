/*
 * Runs a fixture that loads two properties files and checks how PropertiesHelper looks keys up:
 * the first file wins over the second and over system properties, other keys fall back to system
 * properties and then environment variables, and typed getters return the given default when a key
 * is absent or not a number. The outer test only asserts that the method passed, printing the
 * whole result on failure.
 */
package io.bitbucket.dsmoons.framework.odk

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PropertiesHelperTest {

    class Fixture : OdkFixture() {
        override fun configure(builder: BaseHelper.Builder) = builder.setPropertiesFile("first.properties", "second.properties")

        @Test
        fun readsSettings() {
            // The system property is set after the files are loaded, yet the first file's value
            // must still win.
            System.setProperty("odk.shared", "из системного свойства")
            System.setProperty("odk.system.only", "7")
            Assert.areEqual("first", PropertiesHelper.getProperty("odk.shared"), "первый файл важнее второго и системных свойств")
            Assert.areEqual("second", PropertiesHelper.getProperty("odk.second.only"), "ключ только из второго файла")
            Assert.areEqual(7, PropertiesHelper.getIntProperty("odk.system.only"), "системное свойство")
            Assert.areEqual(System.getenv("PATH"), PropertiesHelper.getProperty("PATH"), "переменная окружения")
            Assert.areEqual("нет", PropertiesHelper.getProperty("odk.absent", "нет"), "значение по умолчанию")
            // odk.not.number does not parse as an int, so the default -1 comes back.
            Assert.areEqual(-1, PropertiesHelper.getIntProperty("odk.not.number", -1), "не число")
            Assert.areEqual(true, PropertiesHelper.getBooleanProperty("odk.flag"), "логическое значение")
            // setProperty must override the value read from the second file.
            PropertiesHelper.setProperty("odk.second.only", "заменено")
            Assert.areEqual("заменено", PropertiesHelper.getProperty("odk.second.only"), "setProperty")
            Assert.isTrue(PropertiesHelper.getPropertyNamesAndVariables().containsAll(listOf("odk.flag", "odk.system.only", "PATH")), "имена")
        }
    }

    @Test
    fun testPropertyLookupOrder() {
        val result = Fixtures.result(Fixtures.run(Fixture::class.java), "readsSettings")
        assertEquals("passed", result["status"].asText(), result.toString())
    }
}
