package io.bitbucket.dsmoons.framework.odk

import io.qameta.allure.Allure

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.util.Base64

import javax.imageio.ImageIO

import org.json.JSONObject

/**
 * Помощник для работы с изображениями - сравнение скриншотов и создание визуальных различий
 */
object ImageHelper {

    /**
     * Сравнение двух скриншотов с созданием изображения с различиями
     * 
     * @param file1 первый скриншот для сравнения
     * @param file2 второй скриншот для сравнения
     * @param message название шага для логирования
     */
    @JvmStatic
    fun compareScreenshots(
        file1: File?,
        file2: File?,
        message: String
    ) {
        val messageForError = "Сравнение скриншотов '$message'"
        val id = ContentHelper.createStepAndLogIt("Сравнение скриншотов: $message")
        
        // A null file fails the step without throwing, and no comparison is made.
        if (file1 == null) {
            Assert.failAndAccumulate(id, "$messageForError - первый скриншот равен null", takeScreenshot = false)
            return
        }
        
        // The first screenshot is attached before the second is checked, so it stays in the report
        // even when the second is null.
        val firstScreenBytes = file1.readBytes()
        AllureHelper.addAttachment("Первый скриншот", null, firstScreenBytes, "png")
        
        if (file2 == null) {
            Assert.failAndAccumulate(id, "$messageForError - второй скриншот равен null", takeScreenshot = false)
            return
        }
        
        val secondScreenBytes = file2.readBytes()
        AllureHelper.addAttachment("Второй скриншот", null, secondScreenBytes, "png")

        // Only byte-identical files pass. Files that decode to the same pixels but differ in bytes
        // still take the mismatch branch and fail, with an all-gray diff image.
        if (firstScreenBytes contentEquals secondScreenBytes) {
            Logger.info("Скриншоты совпадают")
            AllureHelper.stopStepAsPassed(id)
        } else {
            val localPathDiff = ContentHelper.createFilePath() + "-diff-${ContentHelper.randomString(3)}.${file2.extension}"
            try {
                // If reading, decoding or writing fails, only the exception is accumulated and the
                // mismatch failure below is not reported.
                ContentHelper.createAttachmentsFolder()
                val imgDiff = createDiffImage(file1, file2, localPathDiff)
                AllureHelper.addAttachment("Изображение с разницей скриншотов", imgDiff)
                val diffImage = JSONObject()
                    .put("expected", "data:image/png;base64,${Base64.getEncoder().encodeToString(firstScreenBytes)}")
                    .put("actual", "data:image/png;base64,${Base64.getEncoder().encodeToString(secondScreenBytes)}")
                    .put("diff", "data:image/png;base64,${Base64.getEncoder().encodeToString(imgDiff.readBytes())}")
                    .toString()
                // The Allure image-diff attachment is a JSON object with expected, actual and diff
                // keys, each holding a base64 data URI.
                Allure.addAttachment("Визуальное сравнение", "application/vnd.allure.image.diff", diffImage)
                Assert.failAndAccumulate(id, "$messageForError - не совпадают скриншоты", takeScreenshot = false)
            } catch (e: Exception) {
                Assert.handleExceptionAndAccumulate(id, e, "$messageForError - ошибка создания изображения с разницей")
            }
        }
    }


    /**
     * Создает изображение с выделенными различиями между двумя скриншотами
     * 
     * @param firstScreen первый скриншот для сравнения
     * @param secondScreen второй скриншот для сравнения  
     * @param localPathDiff путь для сохранения изображения с различиями
     * @return файл с изображением различий
     */
    private fun createDiffImage(
        firstScreen: File,
        secondScreen: File,
        localPathDiff: String
    ): File {
        // ImageIO.read returns null when no installed reader can decode the file. The width access
        // below then throws, and the caller reports it as a diff-creation error.
        val image1 = ImageIO.read(firstScreen)
        val image2 = ImageIO.read(secondScreen)
        
        val width: Int
        val height: Int
        val normalizedImage1: BufferedImage
        val normalizedImage2: BufferedImage
        
        // Проверяем размеры изображений и приводим к одному размеру если нужно
        if (image1.width == image2.width && image1.height == image2.height) {
            width = image1.width
            height = image1.height
            normalizedImage1 = image1
            normalizedImage2 = image2
        } else {
            // Создаем изображения одинакового размера с белым фоном
            width = maxOf(image1.width, image2.width)
            height = maxOf(image1.height, image2.height)
            
            // Создаем новое изображение для первого скриншота
            val newImage1 = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            newImage1.graphics.apply {
                color = Color.WHITE
                fillRect(0, 0, width, height)
                drawImage(image1, 0, 0, null)
                dispose()
            }
            
            // Создаем новое изображение для второго скриншота
            val newImage2 = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            newImage2.graphics.apply {
                color = Color.WHITE
                fillRect(0, 0, width, height)
                drawImage(image2, 0, 0, null)
                dispose()
            }
            
            normalizedImage1 = newImage1
            normalizedImage2 = newImage2
        }
        
        // Освобождаем ресурсы исходных изображений
        image1.flush()
        image2.flush()

        val colorRedRgb = Color.RED.rgb

        // Основной алгоритм создания различий
        for (x in 0 until width) {
            for (y in 0 until height) {
                // getRGB returns ARGB, so a difference in alpha alone also counts as a difference.
                val pixel = normalizedImage1.getRGB(x, y)

                if (pixel != normalizedImage2.getRGB(x, y)) {
                    normalizedImage1.setRGB(x, y, colorRedRgb) // Красный для различий
                } else {
                    // Конвертируем одинаковые пиксели в оттенки серого
                    if (!isGrayscale(pixel)) {
                        normalizedImage1.setRGB(x, y, convertToGrayscale(pixel))
                    }
                }
            }
        }

        normalizedImage2.flush()

        val resImage = File(localPathDiff)
        ImageIO.write(normalizedImage1, "png", resImage)
        normalizedImage1.flush()
        
        Logger.info("Создан файл с разницей скриншотов $localPathDiff")
        return resImage
    }

    /**
     * Конвертирует цветной пиксель в оттенки серого
     * 
     * @param pixel значение пикселя в формате RGB
     * @return значение пикселя в оттенках серого
     */
    private fun convertToGrayscale(pixel: Int): Int {
        val alpha = pixel shr 24 and 0xff
        var r = pixel shr 16 and 0xff
        var g = pixel shr 8 and 0xff
        var b = pixel and 0xff

        // Integer division truncates, so (255, 0, 1) becomes 85 on all three channels. The alpha
        // byte is kept unchanged.
        val avg = (r + g + b) / 3
        r = avg
        g = r
        b = g

        return alpha shl 24 or (r shl 16) or (g shl 8) or b
    }

    /**
     * Проверяет, является ли пиксель уже в оттенках серого
     * 
     * @param pixel значение пикселя в формате RGB
     * @return true если пиксель в оттенках серого
     */
    private fun isGrayscale(pixel: Int): Boolean {
        val color = Color(pixel)
        val red = color.red
        val blue = color.blue
        val green = color.green

        return red == blue && red == green
    }
}
