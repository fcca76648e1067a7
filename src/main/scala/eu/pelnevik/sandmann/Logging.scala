/*
 * Builds the log4j configuration in code when the object is first touched, and lets callers retune
 * log levels while running. Two appenders are defined, console and systemd journal. The INFO root
 * logger writes only to the journal under systemd and to the console otherwise. configure sets the
 * root level and a separate level for two D-Bus libraries, then applies the best-matching level to
 * every configured logger, refreshing live loggers only if something changed.
 */
package eu.pelnevik.sandmann

import eu.pelnevik.sandmann.Configuration.LogLevel
import eu.pelnevik.systemd.Systemd
import org.apache.logging.log4j.core.*
import org.apache.logging.log4j.core.config.*
import org.apache.logging.log4j.core.config.builder.api.*
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration
import org.apache.logging.log4j.Level

import scala.jdk.CollectionConverters.*

object Logging {
  val context: LoggerContext = {
    val builder: ConfigurationBuilder[BuiltConfiguration] = ConfigurationBuilderFactory
      .newConfigurationBuilder()
      .setConfigurationName("sandmann")

    // Lets log4j scan this package for plugins, which is where the SystemdJournal appender type is
    // found.
    builder.setPackages("de.bwaldvogel.log4j")

    val consoleAppenderName: String = "console"
    val consoleAppender: AppenderComponentBuilder = builder.newAppender(consoleAppenderName, "Console")
    val consolePattern: LayoutComponentBuilder = builder.newLayout("PatternLayout")
      .addAttribute("pattern", "%d{HH:mm:ss} %-5level: %msg [%t]%n%throwable")
    consoleAppender.add(consolePattern)
    builder.add(consoleAppender)

    val systemdJournalAppenderName: String = "journal"
    val systemdJournalAppender = builder.newAppender(systemdJournalAppenderName, "SystemdJournal")
      .addAttribute("logSource", true)
      .addAttribute("syslogIdentifier", "sandmann")
    builder.add(systemdJournalAppender)

    // Only log to systemd journal when running under systemd.
    val appenderName = if Systemd.isRunningUnderSystemd then systemdJournalAppenderName else consoleAppenderName

    println(s"Set root logger to $appenderName")
    val appenderRef: AppenderRefComponentBuilder = builder.newAppenderRef(appenderName)
    val rootLogger: RootLoggerComponentBuilder = builder.newRootLogger(Level.INFO)
      .add(appenderRef)
    builder.add(rootLogger)

    // The configuration built above takes effect only here, and the started context is returned.
    Configurator.initialize(getClass().getClassLoader(), builder.build())
  }

  /**
   * Touching context runs the object's initializer, so calling this before any logging builds the
   * configuration; the debug line stays hidden at the default INFO level.
   */
  def initialize(): Unit = {

    context.getRootLogger.debug(s"Initializing logging context=$context")
  }

  def configure(logLevel: LogLevel): Unit = {
    // Only TRACE or a wider level reaches the D-Bus loggers; DEBUG, for example, leaves them at
    // INFO.
    val noisyLoggerLevel = if logLevel.isLessSpecificThan(Level.TRACE) then logLevel else Level.INFO

    // Loggers deeper in the hierarchy override the desired level set for logLevel
    val levelConfig = Map(
      "" -> logLevel,
      "org.freedesktop.dbus" -> noisyLoggerLevel,
      "com.rm5248.dbusjava" -> noisyLoggerLevel
    ).toSeq.sortBy(_._1.length())

    val config = context.getConfiguration

    // Returns whether the level actually changed, which later decides if loggers need refreshing.
    def setLevel(loggerConfig: LoggerConfig, level: Level) = {
      if loggerConfig.getLevel().equals(level) then {
        false
      } else {
        loggerConfig.setLevel(level)
        true
      }
    }

    val initialLoggerResults = for {
      (loggerName, level) <- levelConfig
      loggerConfig = config.getLoggerConfig(loggerName)
    } yield {
      // getLoggerConfig falls back to the nearest ancestor, so a differing name means no exact
      // config exists yet and one is added.
      if loggerName != loggerConfig.getName then {
        val newLoggerConfig = new LoggerConfig(loggerName, level, true)
        config.addLogger(loggerName, newLoggerConfig)
        true
      } else {
        setLevel(loggerConfig, level)
      }
    }

    val setLevelResults = for {
      (loggerName, loggerConfig) <- config.getLoggers().entrySet().asScala.map(e => (e.getKey, e.getValue))
      // Because levelConfig is sorted by name length, findLast picks the longest matching prefix:
      // org.freedesktop.dbus.connections gets the D-Bus level, not the root one. The empty prefix
      // matches every name, so get cannot fail.
      desiredLevel = levelConfig.findLast((prefix, level) => loggerName.startsWith(prefix)).map(_._2).get
    } yield {
      setLevel(loggerConfig, desiredLevel)
    }

    // Both comprehensions are strict, so every level is already applied here; the fold only
    // reports whether any changed.
    val updatedConfig = (setLevelResults ++ initialLoggerResults)
      .foldLeft(false)((anyConfigChanged, configChanged) => anyConfigChanged || configChanged)

    if (updatedConfig) {
      context.updateLoggers()
    }
  }
}
