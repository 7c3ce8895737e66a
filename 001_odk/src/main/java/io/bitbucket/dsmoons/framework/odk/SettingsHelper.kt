/*
 * Holds mutable framework defaults for logging, element waits, report attachments and download
 * folders, which other code in the module reads and changes.
 */
package io.bitbucket.dsmoons.framework.odk

import java.io.File
import java.time.Duration

object SettingsHelper {

    internal var assertMaxTextLengthForLog = 200
    internal var loggerConversionPattern = "%d  %-5p %m%n%n"
    internal var loggerNeedConsoleLogging = true
    internal var loggerNeedFileLogging = false
    internal var loggerNeedRootLogging = false
    internal var webDriverWaitElementTimeout: Duration = Duration.ofSeconds(5)
    internal var addWebDriverLogsToReport = false
    internal var attachmentsFolder = "target${File.separator}test-attachments${File.separator}"
    internal var downloadsFolder = "target${File.separator}downloads${File.separator}"
    internal var logFileExtension = "log"

    internal val defaultWaitTime: Duration
        get() = webDriverWaitElementTimeout.multipliedBy(2)
}
