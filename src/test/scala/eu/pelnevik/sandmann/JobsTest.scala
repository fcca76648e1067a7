/*
 * Runs each command end to end in a JVM of its own through Stubs.Run. Each test first writes the
 * JSON state that the D-Bus services answer from. It then polls the program's output and the
 * services' log for expected text. Order is checked by comparing indexOf positions in that log or
 * output. Closing the Run kills the process, so every check must fall inside its resource block.
 */
package eu.pelnevik.sandmann

import eu.pelnevik.sandmann.Stubs.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.time.temporal.ChronoUnit
import java.time.{Duration, Instant, LocalTime, OffsetDateTime}
import scala.util.Using

/** Each job of sandmann as its users run it, against the stand-ins. */
class JobsTest {
  /**
   * One-second idle and check periods let the idle action happen well within the 20 s polling
   * window. The one-hour hibernation delay keeps hibernation out of these runs.
   */
  private val daemon = "idleDuration: PT1S\ncheckInterval: PT1S\nhibernationDelay: PT1H\n"

  /**
   * Returns the trimmed rest of the single line that follows the first occurrence of `after`.
   */
  private def between(text: String, after: String): String = text.substring(text.indexOf(after) + after.length).linesIterator.next().trim

  @Test def listPrintsSessionsSystemInhibitorsAndSortedTimers(): Unit = {
    write(inhibitors = Seq(inhibitor("sleep")), timers = Seq(timer("late", Some(9000)), timer("early", Some(60))))
    Using.resource(Run(Seq("x", "y", "list"))) { run =>
      run.process.waitFor(30000)
      assertEquals(0, run.process.exitCode())
      val out = run.output
      // Each snippet must be found, and at ascending positions. Because "late" is written before
      // "early", the ascending order proves that timers are sorted by elapse time.
      val order = Seq("Sessions", "2 u:jane s:seat0 i:true", "System", "System i:true", "Inhibitors", "<sleep, test, testing, block",
        "Sorted Timers", "- early.timer", "- late.timer").map(out.indexOf(_))
      assertTrue(order.forall(_ >= 0) && order == order.sorted, out)
    }
  }

  /**
   * With the default idle user session, the program takes delay locks for sleep and shutdown,
   * calls Suspend, and releases the sleep lock. It also reports READY=1 to the notify socket.
   */
  @Test def daemonSuspendsIdleMachineWithUserSessions(): Unit = {
    write()
    Using.resource(Run(Seq("-d"), daemon)) { run =>
      assertTrue(run.saw("logind: Suspend"), run.output + run.stubs)
      assertTrue(run.stubs.contains("logind: Inhibit what=sleep who=Sandmann"))
      assertTrue(run.stubs.contains("logind: Inhibit what=shutdown who=Sandmann"))
      assertTrue(run.saw("delay lock of Sandmann for sleep released"))
      assertTrue(run.stubs.contains("notify: READY=1"))
    }
  }

  /**
   * With no sessions it powers off instead of suspending. The RTC alarm must be logged before the
   * shutdown delay lock is released.
   */
  @Test def daemonPowersOffWithoutSessionsAfterSettingRtcAlarm(): Unit = {
    write(sessions = Nil)
    Using.resource(Run(Nil, daemon)) { run =>
      assertTrue(run.saw("logind: would power off now"), run.output + run.stubs)
      val stubs = run.stubs
      val alarm = stubs.indexOf("rtc: wake alarm enabled=1")
      assertTrue(alarm >= 0 && alarm < stubs.indexOf("delay lock of Sandmann for shutdown released"), stubs)
    }
  }

  @Test def blockingInhibitorOrPretendKeepsTheMachineUp(): Unit = {
    // A block-mode sleep lock stops sleep. The write() before the second run clears it, so only
    // pretend mode keeps that run from calling Suspend.
    write(inhibitors = Seq(inhibitor("shutdown:sleep")))
    Using.resource(Run(Seq("-d"), daemon)) { run =>
      assertTrue(run.saw("Sleep inhibitors found, not sleeping"), run.output)
    }
    write()
    Using.resource(Run(Seq("-p"), daemon)) { run =>
      assertTrue(run.saw("Would have invoked idle action \"suspend then hibernate (via sandmann)\""), run.output)
      assertFalse(run.stubs.contains("logind: Suspend"))
    }
  }

  @Test def activeHookKeepsTheMachineUp(): Unit = {
    write()
    // The hook prints the active marker with its own token, so the hook check reports the system
    // as active.
    IdleChecksTest.withHooks("echo \"SANDMANN $SANDMANN_TOKEN: active\"") {
      Using.resource(Run(Nil, daemon)) { run =>
        assertTrue(run.saw("System is active"), run.output)
        assertFalse(run.stubs.contains("logind: Suspend"))
      }
    }
  }

  @Test def wakeupAlarmBeforeSleepIsTheEarliestPersistentTimer(): Unit = {
    // "soon" is due first but is not persistent, so the wakeup is expected about 600 s ahead, from
    // "backup", within 30 s.
    write(timers = Seq(timer("soon", Some(60), persistent = false), timer("backup", Some(600)), timer("later", Some(900))))
    // Also outside a hibernation time range that ended today and starts again only tomorrow.
    val passed = LocalTime.now.truncatedTo(ChronoUnit.MINUTES)
    // The second pass adds a range that ended a minute ago and so opens next only tomorrow. The
    // wakeup must still come from the timer.
    for (range <- Seq("", s"hibernationTimeRange: \"${passed.minusMinutes(2)}..${passed.minusMinutes(1)}\"\n"))
      Using.resource(Run(Seq("-d"), daemon + range)) { run =>
        assertTrue(run.saw("System wakeup from sleep scheduled for"), run.output)
        // The first space-separated token after the phrase is parsed as an OffsetDateTime.
        val wakeup = OffsetDateTime.parse(between(run.output, "System wakeup from sleep scheduled for ").split(" ")(0)).toInstant
        assertTrue(Duration.between(Instant.now.plusSeconds(600), wakeup).abs.getSeconds < 30, wakeup.toString)
        assertTrue(run.output.contains("Earliest matching timer: backup.timer"))
      }
  }

  @Test def resumingWithinTheWindowHibernatesAfterSettingRtcAlarm(): Unit = {
    // Resumes 3 s into the sleep, 1 s into the window that opens 2 s after it, before the next idle period ends.
    write(since = 0, sleepSeconds = 3)
    // A two-second hibernation delay makes hibernation due shortly after resume, while the
    // five-second idle period is still running.
    Using.resource(Run(Nil, "idleDuration: PT5S\ncheckInterval: PT1S\nhibernationDelay: PT2S\n")) { run =>
      assertTrue(run.saw("logind: Hibernate"), run.output + run.stubs)
      val stubs = run.stubs
      // The first "rtc: wake alarm" line must come before the Hibernate call.
      assertTrue(stubs.indexOf("rtc: wake alarm enabled=1") >= 0 && stubs.indexOf("rtc: wake alarm") < stubs.indexOf("logind: Hibernate"), stubs)
    }
  }

  @Test def suspendCommandAsksForSuspendThenHibernate(): Unit = {
    Using.resource(Run(Seq("x", "y", "suspend"))) { run =>
      assertTrue(run.saw("logind: SuspendThenHibernate"), run.output)
    }
  }

  /**
   * The realtime alarm may read 89 or 90 s depending on rounding. The process must still be alive
   * afterwards, sleeping so that it keeps its timerfd open.
   */
  @Test def setAlarmFromSuspendSetsTheRealtimeAlarm90sAhead(): Unit = {
    Using.resource(Run(Seq("x", "y", "set-alarm-from-suspend"))) { run =>
      assertTrue(run.saw("sleeping so that timerfd is not closed"), run.output)
      assertTrue(run.output.matches("(?s).*value=Timespec\\(seconds=(89|90), .*"), run.output)
      assertTrue(run.process.isAlive())
    }
  }

  @Test def setAlarmFromPoweroffSetsTheRtcAlarm3MinutesAhead(): Unit = {
    val expected = Instant.now.plusSeconds(180)
    Using.resource(Run(Seq("x", "y", "set-alarm-from-poweroff"))) { run =>
      assertTrue(run.saw("rtc: wake alarm enabled=1"), run.output)
      // The RTC line has the form "date time (RTC time)". It is turned into ISO form and read as
      // UTC, then compared with now plus 180 s to within 10 s.
      val alarm = between(run.stubs, "rtc: wake alarm enabled=1 at ").stripSuffix(" (RTC time)").replace(' ', 'T') + "Z"
      assertTrue(Duration.between(expected, Instant.parse(alarm)).abs.getSeconds < 10, alarm)
    }
  }

  @Test def underSystemdLogsGoToTheJournalAndReadinessToTheNotifySocket(): Unit = {
    write()
    // Setting WATCHDOG_USEC makes the program act as it does under systemd. The one-hour idle
    // period keeps it from sleeping during the test.
    Using.resource(Run(Nil, "idleDuration: PT1H\ncheckInterval: PT1S\n", Map("WATCHDOG_USEC" -> "30000000"))) { run =>
      assertTrue(run.saw("notify: WATCHDOG=1"), run.output + run.stubs)
      val stubs = run.stubs
      // <6> is the syslog info priority. Logs must reach the journal and not stdout, and READY=1
      // must come before the first WATCHDOG=1.
      assertTrue(stubs.contains("journal: <6> sandmann: Starting Sandmann"), stubs)
      assertTrue(stubs.indexOf("notify: READY=1") >= 0 && stubs.indexOf("notify: READY=1") < stubs.indexOf("notify: WATCHDOG=1"), stubs)
      assertFalse(run.output.contains("Starting Sandmann"))
    }
  }
}
