/*
 * Checks how Configuration merges a YAML file with command-line flags. It covers the default for
 * each absent key, the rejection of badly formatted values, how repeated debug flags raise the log
 * level, and which times a TimeRange contains. Each case writes its YAML to a temporary file and
 * passes that file by path.
 */
package eu.pelnevik.sandmann

import eu.pelnevik.sandmann.Configuration.TimeRange
import org.apache.logging.log4j.Level
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.time.{DayOfWeek, Duration, LocalTime}
import scala.util.Try
import scala.util.chaining.*

class ConfigurationTest {
  /**
   * The extra args come first and the --configuration-file option is appended after them.
   */
  private def configuration(yaml: String, args: String*): Configuration =
    Configuration(args ++ Seq("--configuration-file", os.temp(yaml).toString))

  @Test def fileKeysAreReadAndDefaultsApply(): Unit = {
    // Durations use ISO-8601 forms such as PT10M, and times are quoted "HH:mm" strings. Day names
    // are upper-case enum names, and a range is written "start..end".
    val c = configuration(
      """logLevel: WARN
        |stateDir: /tmp/sandmann-state
        |idleDuration: PT10M
        |checkInterval: PT13M
        |wakeupTimers: [backup, mail]
        |wakeupTime: "07:30"
        |wakeupTimeRandomizedDelay: PT5M
        |wakeupDaysOfWeek: [MONDAY, FRIDAY]
        |wakeupFromHibernationOrPoweroff: false
        |hibernationTimeRange: "22:00..06:00"
        |hibernationDelay: PT1H
        |""".stripMargin)
    assertEquals(Level.WARN, c.logLevel)
    assertEquals(Some(os.Path("/tmp/sandmann-state")), c.stateDir)
    assertEquals(Duration.ofMinutes(10), c.idleDuration)
    assertEquals(Duration.ofMinutes(13), c.checkInterval)
    assertEquals(Some(List("backup", "mail")), c.file.wakeupTimers)
    assertEquals(Some(LocalTime.of(7, 30)), c.file.wakeupTime)
    assertEquals(Some(Duration.ofMinutes(5)), c.file.wakeupTimeRandomizedDelay)
    assertEquals(Some(Set(DayOfWeek.MONDAY, DayOfWeek.FRIDAY)), c.file.wakeupDaysOfWeek)
    assertFalse(c.wakeupFromHibernationOrPoweroff)
    assertEquals(Some(TimeRange(LocalTime.of(22, 0), LocalTime.of(6, 0))), c.file.hibernationTimeRange)
    assertEquals(Duration.ofHours(1), c.hibernationDelay)

    // A configuration file that does not exist is not an error; every value then falls back to its
    // default.
    val defaults = Configuration(Seq("--configuration-file", "/nonexistent"))
    assertEquals(Level.INFO, defaults.logLevel)
    assertEquals(Duration.ofMinutes(30), defaults.idleDuration)
    assertEquals(Duration.ofMinutes(3), defaults.checkInterval)
    assertEquals(Duration.ofHours(2), defaults.hibernationDelay)
    assertTrue(defaults.wakeupFromHibernationOrPoweroff)
    assertFalse(defaults.cli.pretend())
  }

  @Test def badValuesAreRejected(): Unit = {
    // Rejected cases: a non-ISO duration, hour 25, lower-case day names, a range without "..", a
    // "6pm" end, and an unknown level. checkInterval PT13M passes above, but PT13M1S, with an
    // extra second, fails.
    for (yaml <- Seq("idleDuration: 10m", "wakeupTime: 25:00", "wakeupDaysOfWeek: [monday]", "hibernationTimeRange: 22:00",
      "hibernationTimeRange: 22:00..6pm", "logLevel: LOUD", "checkInterval: PT13M1S"))
      // Try captures the thrown exception, and the YAML text serves as the failure message.
      assertTrue(Try(configuration(yaml)).isFailure, yaml)
  }

  @Test def eachDebugFlagRaisesTheLogLevel(): Unit = {
    val yaml = "logLevel: ERROR"
    // One -d sets DEBUG even though the file says ERROR. Two give TRACE. Three combined as -ddd
    // still give TRACE.
    assertEquals((Level.ERROR, false), configuration(yaml).pipe(c => (c.logLevel, c.debug)))
    assertEquals((Level.DEBUG, true), configuration(yaml, "-d").pipe(c => (c.logLevel, c.debug)))
    assertEquals((Level.TRACE, true), configuration(yaml, "-d", "-d").pipe(c => (c.logLevel, c.debug)))
    assertEquals(Level.TRACE, configuration(yaml, "-ddd").logLevel)
  }

  /**
   * Both ends are excluded: 22:00 and 06:00 are outside the night range. A start later than the
   * end wraps past midnight, so 23:00 and 05:00 are inside.
   */
  @Test def timeRangeEndsAreExclusiveAndItWrapsPastMidnight(): Unit = {
    val night = TimeRange(LocalTime.of(22, 0), LocalTime.of(6, 0))
    val day = TimeRange(LocalTime.of(9, 0), LocalTime.of(17, 0))
    def in(range: TimeRange, times: Int*) = times.map(h => range.inTimeRange(LocalTime.of(h, 0)))
    assertEquals(Seq(false, true, true, false, false), in(night, 22, 23, 5, 6, 12))
    assertEquals(Seq(false, true, false, false), in(day, 9, 12, 17, 23))
  }
}
