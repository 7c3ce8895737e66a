/*
 * Keeps a separate Logback logger setup for each thread, looked up by the current thread's id, so
 * the public logging methods write to whatever logger the calling thread registered. A thread must
 * call create (or clone, to share another thread's setup) before its first log call, and delete
 * when done. Each setup always writes into an in-memory buffer that stringLog returns as text, and
 * can also write to the console and to a file, depending on settings read when the setup is built.
 */
package io.bitbucket.dsmoons.framework.odk

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.ConsoleAppender
import ch.qos.logback.core.FileAppender
import ch.qos.logback.core.OutputStreamAppender
import io.bitbucket.dsmoons.framework.odk.ContentHelper.tryWithIgnoreException
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import org.slf4j.LoggerFactory
import ch.qos.logback.classic.Logger as LoggerLb

@Suppress("MemberVisibilityCanBePrivate", "MayBeConstant")
object Logger {

    /**
     * Several thread ids can map to the same Loggers instance after clone.
     */
    private val loggers = ConcurrentHashMap<Long, Loggers>()

    @JvmStatic
    fun debug(msg: Any?) {
        if (log.isDebugEnabled)
            log.debug(getMessage(msg))
    }

    @JvmStatic
    fun <T> info(msg: T): T {
        getMessage(msg).let { log.info(it) }
        return msg
    }

    @JvmStatic
    @JvmOverloads
    fun warn(msg: Any?, t: Throwable? = null) {
        val message = getMessage(msg)
        if (t != null)
            log.warn(message, t)
        else
            log.warn(message)
    }

    /**
     * Evaluates to Unit when the message was logged and to null when debug is disabled.
     */
    internal fun debug(msg: Any?, t: Throwable?) =
        if (log.isDebugEnabled)
            log.debug(getMessage(msg), t)
        else null

    internal fun error(msg: Any?, t: Throwable? = null) = log.error(getMessage(msg), t)

    /**
     * Falls back to an empty string when the current thread has no registered logger, instead of
     * failing as log does.
     */
    internal val stringLog get() = logger?.logAsString ?: ""

    /**
     * When no entry exists for this thread, the !! throws and the failure is rethrown as an Error.
     * Error is not an Exception, so callers catching Exception do not catch it.
     */
    internal val log get() = try {
        logger!!.log
    } catch (exception: Exception) {
        val errorMessage = "Не найден Logger для потока с id ${Thread.currentThread().id}. Для создания Logger и других объектов в новом потоке первым действием вызовите метод BaseHelper.ThreadUtil.createObjects"
        throw Error(errorMessage, exception)
    }

    @Synchronized
    internal fun create(loggerName: String) {
        Loggers(loggerName).apply {
            loggers[Thread.currentThread().id] = this
        }
    }

    @Synchronized
    internal fun clone(id: Long) {
        loggers[id]!!.run {
            loggers[Thread.currentThread().id] = this
        }
    }

    @Synchronized
    internal fun delete() {
        loggers.tryWithIgnoreException {
            it[Thread.currentThread().id]?.close()
            it.remove(Thread.currentThread().id)
        }
    }

    private val logger get() = loggers[Thread.currentThread().id]

    /**
     * A null message is logged as the text "null" rather than causing a failure.
     */
    private fun getMessage(msg: Any?) = msg?.toString() ?: "null"

    /**
     * Builds one named Logback logger and attaches its appenders; all appenders share one started
     * encoder using the configured pattern and UTF-8.
     */
    private class Loggers(loggerName: String) {

        var log: LoggerLb
        private val byteArrayOutputStream = ByteArrayOutputStream()

        init {
            val logFilePath = SettingsHelper.attachmentsFolder + loggerName
            val loggerContext = LoggerFactory.getILoggerFactory() as LoggerContext
            val layoutEncoder = PatternLayoutEncoder().apply {
                this.charset = StandardCharsets.UTF_8
                this.pattern = SettingsHelper.loggerConversionPattern
                this.context = loggerContext
                this.start()
            }
            // Non-additive, so events do not also flow to the root logger's appenders.
            log = (LoggerFactory.getLogger(loggerName) as LoggerLb).apply {
                this.level = loggerLevel
                this.setAdditive(false)
            }

            val os = OutputStreamAppender<ILoggingEvent>().apply {
                name = "output_stream_appender_$loggerName"
                context = loggerContext
                encoder = layoutEncoder
                // UTF-8 byte order mark at the start of the in-memory log
                outputStream = byteArrayOutputStream.apply {
                    write(ContentHelper.BOM.toString().toByteArray())
                }
                start()
            }
            log.addAppender(os)

            if (SettingsHelper.loggerNeedConsoleLogging)
                ConsoleAppender<ILoggingEvent>().apply {
                    name = "console_appender_$loggerName"
                    context = loggerContext
                    encoder = layoutEncoder
                    start()
                }.run {
                    log.addAppender(this)
                }

            if (SettingsHelper.loggerNeedFileLogging) {
                ContentHelper.createAttachmentsFolder()
                FileAppender<ILoggingEvent>().apply {
                    name = "file_appender_$loggerName"
                    context = loggerContext
                    encoder = layoutEncoder
                    file = logFilePath
                    start()
                }.run {
                    log.addAppender(this)
                }
            }

            (LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME) as LoggerLb).apply {
                // The root logger is global to the logger context, so each new Loggers resets its
                // level for every thread.
                level = if (SettingsHelper.loggerNeedRootLogging) loggerLevel else Level.OFF
            }
        }

        fun close() {
            log.detachAndStopAllAppenders()
        }

        /**
         * Decodes the whole buffer written so far, including the leading byte order mark.
         */
        val logAsString get() = String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8)

        /**
         * Read on each access, so it reflects the debug flag at the moment the logger is built.
         */
        private val loggerLevel get() = if (ContentHelper.isDebugMode) Level.DEBUG else Level.INFO

    }

}
