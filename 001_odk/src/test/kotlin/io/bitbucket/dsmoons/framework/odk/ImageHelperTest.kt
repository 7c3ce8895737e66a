/*
 * Runs ImageHelper.compareScreenshots inside a Fixture on small generated PNGs, then reads the
 * Allure results. Identical images pass. Different images fail the step with four attachments, and
 * a null first file adds its own error to the test's message.
 */
package io.bitbucket.dsmoons.framework.odk

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ImageHelperTest {

    class Fixture : OdkFixture() {
        /**
         * Draws a 20 by 10 white image with a 4 by 4 square of the given color at (5, 2), and
         * saves it under target/. Two calls with the same color make identical pixels; different
         * colors differ only in the square.
         */
        private fun png(name: String, color: Color) = File("target/$name.png").also { file ->
            val image = BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { this.color = Color.WHITE; fillRect(0, 0, 20, 10); this.color = color; fillRect(5, 2, 4, 4) }
            ImageIO.write(image, "png", file)
        }

        @Test
        fun equalScreens() = ImageHelper.compareScreenshots(png("red", Color.RED), png("red-again", Color.RED), "одинаковые")

        @Test
        fun differentScreens() {
            ImageHelper.compareScreenshots(png("red", Color.RED), png("blue", Color.BLUE), "разные")
            ImageHelper.compareScreenshots(null, png("blue", Color.BLUE), "нет файла")
        }
    }

    @Test
    fun testCompareScreenshots() {
        // The attachments folder is made by the comparison itself.
        File(SettingsHelper.attachmentsFolder).deleteRecursively()
        val results = Fixtures.run(Fixture::class.java)

        val equal = Fixtures.result(results, "equalScreens")
        assertEquals("passed", equal["status"].asText())
        assertEquals("passed", Fixtures.step(equal, "одинаковые")["status"].asText())

        val different = Fixtures.result(results, "differentScreens")
        assertEquals("failed", different["status"].asText())
        val step = Fixtures.step(different, "Сравнение скриншотов: разные")
        assertEquals("failed", step["status"].asText())
        val names = step["attachments"].map { it["name"].asText() }
        // The failed step carries the two inputs, the difference image and the visual comparison,
        // in this order.
        assertEquals(listOf("Первый скриншот", "Второй скриншот", "Изображение с разницей скриншотов", "Визуальное сравнение"), names)
        assertTrue(different["statusDetails"]["message"].asText().contains("Сравнение скриншотов 'разные' - не совпадают скриншоты"))
        assertTrue(different["statusDetails"]["message"].asText().contains("первый скриншот равен null"))
    }
}
