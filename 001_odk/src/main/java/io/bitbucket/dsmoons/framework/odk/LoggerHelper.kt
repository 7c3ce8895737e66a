package io.bitbucket.dsmoons.framework.odk

import java.io.File
import java.io.FileWriter
import java.io.StringWriter
import java.lang.management.ManagementFactory
import java.nio.charset.StandardCharsets
import org.apache.log4j.BasicConfigurator
import org.apache.log4j.ConsoleAppender
import org.apache.log4j.FileAppender
import org.apache.log4j.Level
import org.apache.log4j.Logger
import org.apache.log4j.LogManager
import org.apache.log4j.PatternLayout
import org.apache.log4j.WriterAppender

/**
 * Attaches up to three appenders to the logger named loggerName: a UTF-8 file in the attachments
 * folder when loggerNeedFileLogging is set, the console, and an in-memory writer read through
 * logAsString. close() detaches them.
 */
class LoggerHelper(loggerName: String) {

	internal lateinit var log: Logger
	private lateinit var fileAppender: FileAppender
	private  lateinit var consoleAppender: ConsoleAppender
	private lateinit var writerAppender: WriterAppender
	private lateinit var stringWriter: StringWriter
	private val byteOrderMark = ContentHelper.BOM.toString()

	internal val logAsString: String
		get() {
			return this.stringWriter.toString()
		}

	init {
		if (SettingsHelper.loggerNeedFileLogging) {
			ContentHelper.createAttachmentsFolder()
		}
		val absoluteFilePathAndName = SettingsHelper.attachmentsFolder + File.separator + loggerName
		val layout = PatternLayout()
		layout.conversionPattern = SettingsHelper.loggerConversionPattern

		try {
			log = LogManager.getLogger(loggerName)
			if (SettingsHelper.loggerNeedFileLogging) {
				fileAppender = FileAppender(layout, absoluteFilePathAndName)
				fileAppender.name = "file_appender_" + loggerName
				fileAppender.file = absoluteFilePathAndName
				fileAppender.encoding = StandardCharsets.UTF_8.name()
				// Reopens the file, so the writer takes the encoding rather than the platform's.
				fileAppender.activateOptions()
				log.addAppender(fileAppender)
			}

			consoleAppender = ConsoleAppender()
			consoleAppender.name = "console_appender_" + loggerName
			consoleAppender.layout = layout
			consoleAppender.encoding = StandardCharsets.UTF_8.name()
			consoleAppender.activateOptions()
			log.addAppender(consoleAppender)

			stringWriter = StringWriter()
			// The byte order mark goes first, so the captured text starts with it, as the log file
			// does.
			stringWriter.write(byteOrderMark)
			writerAppender = WriterAppender(layout, stringWriter)
			log.addAppender(writerAppender)

			log.level = getLevel()
			// Keeps this logger's events out of root appenders, including the console one
			// BasicConfigurator adds, so console lines are not doubled. That one is added only
			// while the root has none, so each new LoggerHelper does not add another.
			log.additivity = false
			if (!LogManager.getRootLogger().allAppenders.hasMoreElements()) BasicConfigurator.configure()
		} catch (exception: Exception) {
			Assert.handleException(exception)
		}
		// Чтобы изначально очистить файл с логом, если переключено в true
		if (SettingsHelper.loggerNeedFileLogging) {
			try {
				// Without the append flag FileWriter truncates the file, leaving only the byte
				// order mark.
				val file = FileWriter(absoluteFilePathAndName, StandardCharsets.UTF_8)
				file.write(byteOrderMark)
				file.close()
			} catch (exception: Exception) {
			}
		}

		// Для Netty оставляем в логе только ошибки
		try {
			LogManager.getLogger("io.netty").level = Level.ERROR
		} catch (ignored: Exception) {
		}
	}

	internal fun close() {
		try {
			this.stringWriter.close()
		} catch (exception: Exception) {
			if (log.isDebugEnabled) {
				log.debug(exception)
			}
		}

		if (SettingsHelper.loggerNeedFileLogging) {
			this.fileAppender.close()
			log.removeAppender(this.fileAppender)
		}
		this.consoleAppender.close()
		this.writerAppender.close()
		log.removeAppender(this.consoleAppender)
		log.removeAppender(this.writerAppender)
	}

	/**
	 * DEBUG only when the JVM was started with a jdwp agent; INFO otherwise, also if the arguments
	 * can't be read.
	 */
	private fun getLevel(): Level 
	{
		try {
			if (ManagementFactory.getRuntimeMXBean().inputArguments.toString()
					.contains("-agentlib:jdwp")) {
				return Level.DEBUG
			}
		} catch (ignored: Exception) {
		}

		return Level.INFO
	}
}
