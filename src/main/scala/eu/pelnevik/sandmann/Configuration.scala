/*
 * Builds the program's settings by joining command-line options with an optional YAML file, with
 * the command line winning where both set a value. The companion object's apply parses the
 * arguments first, then uses the configuration-file option to find and decode the file into an
 * all-optional File record. It falls back to an empty record when no file exists there. The
 * Configuration constructor then resolves defaults, probes the state directory and validates the
 * check interval, so invalid settings fail at construction time.
 */
package eu.pelnevik.sandmann

import eu.pelnevik.systemd.Systemd

import dev.dirs.ProjectDirectories
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.scala.Logger
import org.rogach.scallop.{ ScallopConf, ValueConverter, flagConverter, singleArgConverter }
import org.virtuslab.yaml.*

import java.time.{ DayOfWeek, Duration, LocalTime, OffsetDateTime }
import scala.util.{ Failure, Success, Try }

object Configuration {
  val logger = Logger(getClass)

  val xdgProjectDirs = ProjectDirectories.from("eu.pelnevik.sandmann", "Jane Doe", "sandmann")

  /**
   * Under systemd this resolves to /etc/sandmann/sandmann.yaml; otherwise the file sits in the
   * per-user config directory given by ProjectDirectories.
   */
  val defaultConfigurationFile: os.Path = {
    val dir = if (Systemd.isRunningUnderSystemd) {
      os.Path("/etc/sandmann")
    } else {
      os.Path(xdgProjectDirs.configDir)
    }

    dir / "sandmann.yaml"
  }

  /// Scallop CLI conventer for [[os.Path]]
  val osPathConverter: ValueConverter[os.Path] = singleArgConverter[os.Path](toPath(_))

  /**
   * Only a candidate: the Configuration constructor write-tests it before use and drops it if that
   * fails.
   */
  val defaultStateDir: os.Path = {
    if (Systemd.isRunningUnderSystemd) {
      os.root / "var" / "lib" / "sandmann"
    } else {
      os.Path(xdgProjectDirs.dataLocalDir)
    }
  }

  /**
   * The file is read only when the configured path is a regular file, so a missing file or a
   * directory yields File() with every setting None. A YAML decoding error is rethrown as a plain
   * Exception carrying the decoder's message.
   */
  def apply(args: Seq[String]): Configuration = {
    val cli = new Cli(args)
    val file = {
      val configurationFilePath = cli.configurationFile()
      if (os.isFile(configurationFilePath)) {
        logger.info(s"Processed configuration file at $configurationFilePath")
        os.read(cli.configurationFile()).as[File] match {
          case Right(config) =>
            config
          case Left(yamlError) =>
            throw new Exception(yamlError.msg)
        }
      } else {
        logger.info(s"Configuration file at $configurationFilePath not found, using default configuration")
        File()
      }
    }
    Configuration(cli, file)
  }

  type LogLevel = org.apache.logging.log4j.Level

  /**
   * All of these decoders accept only scalar nodes and turn a parse exception into a
   * ConstructError rather than letting it escape the decoder.
   */
  implicit def yamlDecoderForPath: YamlDecoder[os.Path] =
    YamlDecoder {
      case s @ Node.ScalarNode(value, _) =>
        try {
          Right(toPath(value))
        } catch {
          case _: Exception =>
            Left(ConstructError.from(s"Cannot parse $value as Path", s, "Path"))
        }
    }

  /**
   * Duration.parse expects ISO-8601 text, e.g. "PT30M" for thirty minutes.
   */
  implicit def yamlDecoderForDuration: YamlDecoder[Duration] =
    YamlDecoder {
      case s @ Node.ScalarNode(value, _) =>
        try {
          Right(Duration.parse(value))
        } catch {
          case _: Exception =>
            Left(ConstructError.from(s"Cannot parse $value as Duration", s, "Duration"))
        }
    }

  implicit def yamlDecoderForLocalTime: YamlDecoder[LocalTime] =
    YamlDecoder {
      case s @ Node.ScalarNode(value, _) =>
        try {
          Right(LocalTime.parse(value))
        } catch {
          case _: Exception =>
            Left(ConstructError.from(s"Cannot parse $value as LocalTime", s, "LocalTime"))
        }
    }

  /**
   * DayOfWeek.valueOf needs the exact enum constant name, such as MONDAY.
   */
  implicit def yamlDecoderForDayOfWeek: YamlDecoder[DayOfWeek] =
    YamlDecoder {
      case s @ Node.ScalarNode(value, _) =>
        try {
          Right(DayOfWeek.valueOf(value))
        } catch {
          case _: Exception =>
            Left(ConstructError.from(s"Cannot parse $value as DayOfWeek", s, "DayOfWeek"))
        }
    }

  implicit def yamlDecoderForLogLevel: YamlDecoder[LogLevel] =
    YamlDecoder {
      case s @ Node.ScalarNode(value, _) =>
        try {
          Right(Level.valueOf(value))
        } catch {
          case _: Exception =>
            Left(ConstructError.from(s"Cannot parse $value as LogLevel", s, "LogLevel"))
        }
    }

  /**
   * Every key is optional, so an empty or partial YAML document decodes successfully and the
   * Configuration constructor supplies defaults for absent values.
   */
  case class File(
    logLevel: Option[LogLevel] = None,
    stateDir: Option[os.Path] = None,
    idleDuration: Option[Duration] = None,
    checkInterval: Option[Duration] = None,
    wakeupTimers: Option[List[String]] = None,
    wakeupTime: Option[LocalTime] = None,
    wakeupTimeRandomizedDelay: Option[Duration] = None,
    wakeupDaysOfWeek: Option[Set[DayOfWeek]] = None,
    wakeupFromHibernationOrPoweroff: Option[Boolean] = None,
    hibernationTimeRange: Option[TimeRange] = None,
    hibernationDelay: Option[Duration] = None
  ) derives YamlDecoder

  case class TimeRange(
    start: LocalTime,
    stop: LocalTime
  ) {
    val startIsBeforeStop: Boolean = start.isBefore(stop)

    def inTimeRange(time: OffsetDateTime): Boolean =
      inTimeRange(LocalTime.from(time))

    /**
     * Both ends are exclusive: with 22:00..06:00, 23:00 matches because it is after start and
     * 22:00 itself does not match. With 01:00..05:00, 03:00 must be both after start and before
     * stop. Equal start and stop take the wrapping branch, so every time except that instant
     * matches.
     */
    def inTimeRange(time: LocalTime): Boolean = {
      val afterStart = time.isAfter(start)
      val beforeStop = time.isBefore(stop)

      // A range whose start is not before its stop wraps around midnight.
      if (startIsBeforeStop) {
        afterStart && beforeStop
      } else {
        afterStart || beforeStop
      }
    }
  }

  implicit def yamlDecoderForTimeRange: YamlDecoder[TimeRange] =
    YamlDecoder {
      case s @ Node.ScalarNode(value, _) =>
        // "22:00..06:00" splits into two times. Java's split drops trailing empty strings, so
        // "22:00.." yields one element and is rejected here.
        val times = value.split("\\.\\.")
        if (times.length != 2) {
          Left(
            ConstructError.from(
              s"Cannot parse $value as TimeRange, split resuled in more than 2 elements: ${times.mkString("|")}",
              s,
              "TimeRange"
            )
          )
        } else {
          try {
            val start = LocalTime.parse(times(0))
            val stop = LocalTime.parse(times(1))
            Right(TimeRange(start, stop))
          } catch {
            case _: Exception =>
              Left(ConstructError.from(s"Cannot parse $value as TimeRange", s, "TimeRange"))
          }
        }
    }

  enum WakeupFromPoweroffMethod {
    case RtcWake, Ioctl
  }
}

/**
  * The Sandmann configuration.
  *
  * The Sandmann configuration consists of the run-time ([[Cli]]) and the file-based ([[File]]) configuration. The CLI
  * configuration takes precedence over the file-based configuration.
  */
case class Configuration(
  cli: Cli,
  file: Configuration.File
) {
  /**
   * The debug tally counts how often the flag was given: two or more gives TRACE, exactly one
   * gives DEBUG, and zero defers to the file's level or INFO.
   */
  val logLevel: Configuration.LogLevel =
    cli.debug() match {
      case level if level >= 2 =>
        Level.TRACE
      case level if level == 1 =>
        Level.DEBUG
      case _ =>
        file.logLevel.getOrElse(Level.INFO)
    }
  /**
   * True for DEBUG and TRACE, because both are less specific than or equal to DEBUG.
   */
  val debug: Boolean = logLevel.isLessSpecificThan(Level.DEBUG)
  val stateDir = file.stateDir match {
    case None =>
      // No state dir was set, check if we can use the default state dir. We
      // check that by attempting to create a directory inside the default
      // state dir. If that fails we disable the use of a state dir. All in
      // all, a rather simple attempt to gracefully fail.
      val writeTestDir = Configuration.defaultStateDir / ".writeTest"
      Try(os.makeDir.all(writeTestDir)) match {
        case Success(_) =>
          os.remove(writeTestDir)
          Some(Configuration.defaultStateDir)
        case Failure(_) => None
      }
    // A state dir set in the file is used as given, with no write test.
    case value => value
  }

  val idleDuration = file.idleDuration.getOrElse(Duration.ofMinutes(30))
  val checkInterval = file.checkInterval.getOrElse(Duration.ofMinutes(3))
  // Defaults to three minutes; an interval that fails the 13-minute check aborts construction
  // before any later field is set.
  if (checkInterval.longerThan(Duration.ofMinutes(13))) {
    throw new IllegalArgumentException("checkInterval must be no longer than 13 minutes")
  }

  /**
   * Waking from hibernation or poweroff is on unless the file disables it, and hibernation waits
   * two hours by default.
   */
  val wakeupFromHibernationOrPoweroff = file.wakeupFromHibernationOrPoweroff.getOrElse(true)
  val hibernationDelay = file.hibernationDelay.getOrElse(Duration.ofHours(2))
}

/**
 * Scallop requires verify() after every option is declared, which is why it is the last statement.
 * The parsed values are read by calling each field, as Configuration does with debug() and
 * configurationFile().
 */
class Cli(arguments: Seq[String]) extends ScallopConf(arguments) {
  val debug = tally()
  val pretend = opt[Boolean](short = 'p', default = Some(false))
  val configurationFile = opt[os.Path](default = Some(Configuration.defaultConfigurationFile))(Configuration.osPathConverter)
  val sourceRoot = opt[os.Path](default = None)(Configuration.osPathConverter)

  verify()
}
