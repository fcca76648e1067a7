/*
 * A D-Bus daemon that watches for system idleness, then suspends or powers off the machine and
 * arms wakeup alarms so that systemd timers still fire. With exactly three arguments, main runs a
 * one-shot diagnostic or test command chosen by the third; otherwise it builds a Sandmann on a
 * system-bus connection and runs its endless loop. Each round, performCheck merges the logind and
 * hook-directory checks and tracks when idleness began. Once the idle duration passes and nothing
 * inhibits, idleAction either suspends (when user sessions exist) or shuts down. Logind sleep
 * hooks arm a wakeup for either the earliest timer or a later hibernation, and the volatile fields
 * carry that plan from the sleep-start hook to the sleep-stop hook, which may then hibernate.
 */
package eu.pelnevik.sandmann

import org.freedesktop.dbus.connections.impl.{DBusConnection, DBusConnectionBuilder}
import eu.pelnevik.{BrightFuture, Time}
import eu.pelnevik.jnr.LinuxRtc
import eu.pelnevik.systemd.Systemd.ActiveTimer
import eu.pelnevik.jnr.linux.RealtimeAlarm
import eu.pelnevik.systemd.Systemd

import java.time.temporal.ChronoUnit
import java.time.{DayOfWeek, Duration, Instant, OffsetDateTime, ZoneId}
import scala.concurrent.Await
import scala.concurrent.duration.*
import scala.io.Source
import scala.util.{Failure, Properties, Random, Success, Try, Using}

object Sandmann {
  // Runs when the object is first initialised, so logging is set up before the version resources
  // below are read.
  Logging.initialize()

  /**
   * Takes the first line of a bundled resource; an empty resource makes next throw while the
   * object initialises.
   */
  val version: String = Source.fromResource("eu.pelnevik.sandmann/version").getLines().next
  val gitVersion: String = Source.fromResource("eu.pelnevik.sandmann/gitVersion").getLines().next
  val scalaVersion: String = Source.fromResource("eu.pelnevik.sandmann/scalaVersion").getLines().next

  /**
   * Captured once at startup, so every timer instant and log timestamp uses the zone in force when
   * the process started.
   */
  val systemTimezone = ZoneId.systemDefault()

  implicit val ec: scala.concurrent.ExecutionContext = scala.concurrent.ExecutionContext.global

  def main(args: Array[String]): Unit = {
    // The third argument is only inspected when there are exactly three; the chosen command runs
    // inside the match as a side effect, and true then skips the daemon start below.
    val specialCommand = args.length == 3 && {
      args(2) match
        case "suspend" => suspend(); true
        case "set-alarm-from-suspend" => setAlarmFromSuspend(); true
        case "set-alarm-from-poweroff" => setAlarmFromPoweroff(); true
        case "list" => list(); true
        case "repl" => throw new Exception("Ammonite REPL not yet avaialble with Scala 3.3")
        case _ => false
    }

    if !specialCommand then

      val config = Configuration(args.toIndexedSeq)

      // Nested Using closes the Sandmann before the bus connection. Since run never returns
      // normally, this only happens when an exception leaves the loop.
      Using.resource(DBusConnectionBuilder.forSystemBus().build()) { dbus =>
        Using.resource(Sandmann(config, dbus)) { sandmann =>
          sandmann.run()
        }
      }
  }

  private def suspend(): Unit = {
    Using.resource(DBusConnectionBuilder.forSystemBus().build) { dbusConnection =>
      // One-shot commands pass null where the daemon passes its Sandmann instance.
      val logind = new Logind(dbusConnection, null)
      logind.suspendThenHibernateSystem()
    }
  }

  private def list(): Unit = {
    Using.resource(DBusConnectionBuilder.forSystemBus().build) { dbusConnection =>
      val logind = new Logind(dbusConnection, null)
      val sessions = logind.getSessionProperties()
      println("Sessions")
      println(sessions)
      println("System")
      val system = logind.getSystemProperties()
      println(system)
      println("Inhibitors")
      val inhibitors = logind.getInhibitors()
      println(inhibitors)
      val systemd = new Systemd(dbusConnection)
      println("Sorted Timers")
      // Sorted earliest instant first, so the next timer to fire heads the printed list.
      val activeTimers = systemd.getActiveTimers().sortBy(_.instant)
      println(activeTimers.map(_.toVerboseString).mkString("\n- ", "\n- ", ""))
    }
  }

  private def setAlarmFromSuspend(): Unit = {
    // Arms the timerfd alarm 90 seconds ahead, then sleeps 90 + 30 = 120 seconds so that the alarm
    // is still open when it fires.
    val delay = Duration.ofSeconds(90)
    val alarmInstant = Instant.now().plus(delay)
    Using.resource(new RealtimeAlarm()) { alarm =>
      alarm.setAlarm(alarmInstant)
      val itimerspec = alarm.getAlarm()
      println(s"Wakeup alarm set to $itimerspec, sleeping so that timerfd is not closed")
      Thread.sleep(delay.plus(Duration.ofSeconds(30)).toMillis)
    }
  }

  private def setAlarmFromPoweroff(): Unit = {
    // Sets the RTC alarm three minutes ahead and closes the device straight away; unlike the
    // timerfd alarm above, the process does not need to stay alive.
    val alarmInstant = Instant.now().plus(Duration.ofMinutes(3))
    Using.resource(new LinuxRtc()) { rtc =>
      rtc.setAlarm(alarmInstant)
    }
  }
}

class Sandmann(val config: Configuration, val dbusConnection: DBusConnection) extends AutoCloseable with org.apache.logging.log4j.scala.Logging {
  import Sandmann._

  // Applies the configured log level before the fields below are built, so their setup logging
  // already uses it.
  Logging.configure(config.logLevel)

  private val systemd = new Systemd(dbusConnection)
  private val logind = Logind(dbusConnection, this)
  private val activityCheckHookDir = ActivityCheckHookDir(this)
  /**
   * In pretend mode no alarm is created, and scheduleWakeupBeforeSleep then only logs the time it
   * would have set.
   */
  private val realtimeAlarmOption = if pretend then None else Some(new RealtimeAlarm())

  /**
   * Start of the current idle period. None means the last check found activity, or an idle action
   * has just run.
   */
  private var idleSince: Option[Instant] = None
  /**
   * Set by the sleep-start hook when the suspend wakeup is meant for hibernation, and consumed by
   * the sleep-stop hook.
   */
  @volatile private var whenToHibernate: Option[OffsetDateTime] = None
  /**
   * True from the moment this daemon requests hibernation until the next resume, so that the
   * sleep-start hook for that hibernation does not re-arm the suspend alarm.
   */
  @volatile private var aboutToHibernate = false

  def run(): Unit = {
    logger.info(s"Starting Sandmann $version ($gitVersion) using Scala $scalaVersion (library ${Properties.versionNumberString}) and Java runtime ${Runtime.version()}")
    logger.debug(s"Sandmann configuration: $config")

    // The sleep delay action pairs the start hook (arm the alarm) with the stop hook (decide on
    // hibernation); the shutdown one only arms the RTC before poweroff and does nothing on stop.
    logind.addDelayAction(logindSleepStartHook, logindSleepStopHook, Logind.InhibitLockKind.Sleep)
    logind.addDelayAction(() => scheduleWakeupBeforeShutdown("poweroff"), () => (), Logind.InhibitLockKind.Shutdown)

    Systemd.notifyReady()

    // The watchdog is pinged once per round before the check, so a check blocked in Await for up
    // to five minutes delays the next ping by that much.
    while (true) {
      Systemd.notifyWatchdog()

      performCheck()

      val checkInterval = config.checkInterval
      logger.debug(s"Sleeping for $checkInterval")
      Thread.sleep(checkInterval.toMillis)
    }
  }

  private def debug: Boolean = config.debug
  private def pretend: Boolean = config.cli.pretend()

  /**
   * The instant already includes the random delay, and offsetDateTime is that same instant in the
   * startup zone.
   */
  case class WakeupInstantResult(timer: ActiveTimer, instant: Instant, randomizedDelaySecs: Long) {
    val offsetDateTime: OffsetDateTime = OffsetDateTime.ofInstant(instant, systemTimezone)

    override def toString(): String = s"timer wakeup at $offsetDateTime for $timer with ${randomizedDelaySecs}s random delay"
  }

  /**
   * Get the next timer instant matching the configured constraints.
   */
  private def getWakeupInstant(): Option[WakeupInstantResult] = {
    // Adds whole days and keeps the time of day, for example Saturday 06:00 with only Monday
    // allowed becomes Sunday, then Monday 06:00.
    def forwardToAllowedDay(time: OffsetDateTime, daysOfWeek: Set[DayOfWeek]): OffsetDateTime = {
      if daysOfWeek.contains(time.getDayOfWeek) then
        time
      else
        forwardToAllowedDay(time.plus(1, ChronoUnit.DAYS), daysOfWeek)
    }

    // Constraints apply in order: wakeup time of day, then allowed weekday, then random delay. A
    // timer at Tuesday 07:00 with wakeup time 06:00 and only Monday allowed goes to Wednesday
    // 06:00, then to the next Monday 06:00.
    def considerWakeupConstraints(activeTimer: ActiveTimer) = {
      val timerOffsetDateTime: OffsetDateTime = OffsetDateTime.ofInstant(activeTimer.instant, systemTimezone)
      val wakeupConsideredWakeupTime = config.file.wakeupTime match
        case None => timerOffsetDateTime
        case Some(wakeupTime) =>
          // adjust wakeup time to configured wakeup time if applicable
          Time.forwardTo(timerOffsetDateTime)(wakeupTime)
      val wakeupConsiderdDaysOfWeek = config.file.wakeupDaysOfWeek match
        case None => wakeupConsideredWakeupTime
        case Some(daysOfWeek) =>
          forwardToAllowedDay(wakeupConsideredWakeupTime, daysOfWeek)
      // Random.between excludes its upper bound, so a delay of d seconds yields 0 to d−1 seconds;
      // a configured delay under one second makes between throw.
      val randomizedDelaySecs: Long = config.file.wakeupTimeRandomizedDelay.map { d => Random.between(0, d.getSeconds) }.getOrElse(0)
      val wakeupInstant = wakeupConsiderdDaysOfWeek.plusSeconds(randomizedDelaySecs).toInstant
      WakeupInstantResult(activeTimer, wakeupInstant, randomizedDelaySecs)
    }

    // Configured timers are asked for their earliest one first; if none is configured or none is
    // found, the earliest persistent active timer is used instead. If neither exists the result is
    // None.
    val earliestTimer = config.file.wakeupTimers
      .map(systemd.getEarliestTimer)
      .flatten
      .orElse(systemd.getActiveTimers().filter(_.persistent).sortBy(_.instant).headOption)

    earliestTimer.map(considerWakeupConstraints)
  }

  def scheduleWakeupFromPoweroff(instant: Instant): Unit = {
    Using.resource(new LinuxRtc()) { rtc =>
      rtc.setAlarm(instant)
    }
  }

  /**
   * The two reasons a suspend may be woken from: to go on into hibernation, or to let a timer run.
   */
  sealed trait WakeupFromSuspendKind
  case class WakeupForHibernation(time: OffsetDateTime) extends WakeupFromSuspendKind
  case class WakeupForTimer(wakeupInstantResult: WakeupInstantResult) extends WakeupFromSuspendKind

  private def logScheduledWakeup(w: WakeupInstantResult, wakeupFrom: String): Unit = {
    logger.info(s"Earliest matching timer: ${w.timer.toLocalTzString}, scheduling wakeup from $wakeupFrom at ${w.offsetDateTime}" +
      s" (may considering wakeup time ${config.file.wakeupTime}" +
      s" and ${w.randomizedDelaySecs} random delay secs (${config.file.wakeupTimeRandomizedDelay}))")
  }

  /**
   * shutdownKind only labels the log line. Without a matching timer, no RTC alarm is set.
   */
  private def scheduleWakeupBeforeShutdown(shutdownKind: String): Unit = {
    if (config.wakeupFromHibernationOrPoweroff) {
      getWakeupInstant().map { w =>
        logScheduledWakeup(w, shutdownKind)
        scheduleWakeupFromPoweroff(w.instant)
      }
    }
  }

  private def logindSleepStartHook(): Unit = {
    // We schedule the wakeup alarms for both suspend-then-hibernate and suspend here, regardless which one will be called by systemd-logind.
    // Only when our delay actions run (some for suspend and some for hibernate) we know we are really suspending or hibernating.

    if (!aboutToHibernate) {
      scheduleWakeupBeforeSleep()
    }
  }

  private def scheduleWakeupBeforeSleep(): Unit = {
    val now = OffsetDateTime.now
    import config.file.hibernationTimeRange

    // Default hibernation wakeup is now plus the configured delay, used whenever no time range is
    // configured, or no timer is earlier, or no timer exists.
    val wakeupForHibernation = now.plus(config.hibernationDelay)
    val wakeupFromSuspendKind: WakeupFromSuspendKind = hibernationTimeRange match {
      case None =>
        // Without a range, a timer wins only if it is strictly earlier. With a two-hour delay at
        // 22:00, a timer at 23:30 is chosen, while one at 01:00 loses to hibernation at 00:00.
        getWakeupInstant().filter(_.offsetDateTime.isBefore(wakeupForHibernation)).map(WakeupForTimer.apply).getOrElse(WakeupForHibernation(wakeupForHibernation))
      // Inside the hibernation range, timers are ignored and the system always wakes to hibernate
      // after the delay.
      case Some(hibernationTimeRange) if hibernationTimeRange.inTimeRange(now) =>
        logger.debug(s"Current time $now is in hibernation $hibernationTimeRange, scheduling wakeup for hibernation at $wakeupForHibernation")
        WakeupForHibernation(wakeupForHibernation)
      case Some(hibernationTimeRange) =>
        // Outside of time for hibernation
        val wakeupInstant = getWakeupInstant()

        logger.debug(s"Current time $now is outside hibernation $hibernationTimeRange, next wakeup instant is $wakeupInstant")

        wakeupInstant match
          case Some(wakeupInstantResult) => {
            // The next range start, today's or, once that has passed, tomorrow's.
            val nextHibernationTimeRangeStart = Time.forwardTo(now)(hibernationTimeRange.start)
            // Outside the range, the alternative is the range start rather than now plus the
            // delay. With a range starting 23:00 and now 14:00, a timer at 18:00 wins, while one
            // at 02:00 gives a wakeup at 23:00.
            if wakeupInstantResult.offsetDateTime.isBefore(nextHibernationTimeRangeStart) then
              logger.debug(s"Outside hibernation time range and wakeup instant ${wakeupInstantResult.offsetDateTime} is before hibernation time range start $nextHibernationTimeRangeStart, scheduling wakeup for timer $wakeupInstantResult")
              WakeupForTimer(wakeupInstantResult)
            else
              logger.debug(s"Outside hibernation time range and wakeup instant ${wakeupInstantResult.offsetDateTime} is after hibernation time range start $nextHibernationTimeRangeStart, scheduling wakeup for timer $nextHibernationTimeRangeStart")
              WakeupForHibernation(nextHibernationTimeRangeStart) // wakeup for hibernation on next day (or within next 24h)
          }
          case None =>
            WakeupForHibernation(wakeupForHibernation)
    }

    // Only the hibernation case records whenToHibernate; a timer wakeup leaves it as it was.
    val whenToWakeupFromSleep: OffsetDateTime = wakeupFromSuspendKind match
      case WakeupForHibernation(whenToWakeupForHibernation) => {
        this.whenToHibernate = Some(whenToWakeupForHibernation) // save wakeup instance for later reuse in sleepStopHook
        logger.debug(s"Scheduling wakeup from suspend for hibernation at $whenToWakeupForHibernation")
        whenToWakeupForHibernation
      }
      case WakeupForTimer(w) => {
        logScheduledWakeup(w, "sleep")
        w.offsetDateTime
      }

    this.realtimeAlarmOption match
      case Some(realtimeAlarm) => {
        // The success message is logged only when setAlarm returns true; a false result is passed
        // over silently.
        val alarmSet = realtimeAlarm.setAlarm(whenToWakeupFromSleep)
        if (alarmSet) {
          logger.info(s"System wakeup from sleep scheduled for $whenToWakeupFromSleep")
        }
      }
      case None => logger.info(s"Would schedule wakeup from sleep at $whenToWakeupFromSleep")
  }

  private def logindSleepStopHook(): Unit = {
    // Resuming from a hibernation this daemon requested clears the flag, so the next suspend arms
    // its alarm again.
    if (aboutToHibernate) {
      // We hibernated and now just resumed.
      aboutToHibernate = false
    }

    trait HibernationDecission {
      def hibernate: Boolean
      def explaination: String
    }
    // Hibernates only if the resume happens after whenToHibernate and less than three minutes past
    // it. With 00:00 planned, a resume at 00:01 hibernates, but resumes at 23:40 or 00:05 are
    // taken as user wakeups.
    case class HibernationTimeSet(whenToHibernate: OffsetDateTime) extends HibernationDecission {
      val now = OffsetDateTime.now
      val shortlyAfterHibernationTime = whenToHibernate.plus(Duration.ofMinutes(3)) // TODO make configurable?
      val afterHibernationTime = now.isAfter(whenToHibernate)
      val beforeShortlyAfterHibernationTime = now.isBefore(shortlyAfterHibernationTime)

      override def hibernate = afterHibernationTime && beforeShortlyAfterHibernationTime
      override def explaination = if hibernate then
        s"Current time $now is after hibernation time $whenToHibernate (and within the slack time which ends $shortlyAfterHibernationTime): time to hibernate"
      else
        s"Current time $now is before hibernation time $whenToHibernate or after the slack time ending $shortlyAfterHibernationTime: user wakeup, not going to hibernate"
    }
    case class NoHibernationAfterSuspend() extends HibernationDecission {
      override def hibernate: Boolean = false
      override def explaination: String = "No hibernation after suspend scheduled"
    }

    val hibernationDecission = this.whenToHibernate match
      case None => NoHibernationAfterSuspend()
      case Some(i) => {
        // Cleared here so a later resume cannot act on a stale hibernation time.
        this.whenToHibernate = None
        HibernationTimeSet(i)
      }

    logger.debug(s"Hibernation decission after resuming from sleep: ${hibernationDecission.explaination}")

    if (hibernationDecission.hibernate) {
      if (config.wakeupFromHibernationOrPoweroff) {
        scheduleWakeupBeforeShutdown("hibernation")
      }

      aboutToHibernate = true // only schedule wakeup once and let it possibly fail
      logind.hibernateSystem()
    }
  }

  /**
   * Called when the system is idle, decides if system should be suspended or shut down.
   */
  private def idleAction(): Unit = {
    // With any user session the system suspends and Sleep inhibitors are checked; with none it
    // shuts down and Shutdown inhibitors are checked instead.
    val userSessionCount = logind.getUserSessionCount()
    val (inhibitorKind, action, actionName) = if userSessionCount > 0 then (
      Logind.InhibitLockKind.Sleep,
      (() => logind.suspendSystem()),
      "suspend then hibernate (via sandmann)" // hibernation after the suspend is triggered by the sleep stop hook
    ) else (
      Logind.InhibitLockKind.Shutdown,
      (() => logind.shutdownSystem()),
      "shutdown"
    )

    // Any blocking inhibitor of the chosen kind skips the action for this round; idleSince is
    // kept, so the action is retried on the next check.
    val inhibitors = logind.getBlockingInhibitors(inhibitorKind)
    if (inhibitors.isEmpty) {
      if pretend then
        logger.info(s"Would have invoked idle action $"$actionName$"")
      else
        logger.info(s"Invoking idle action $"$actionName$"")
        // A failing logind call is logged and swallowed, so the check loop keeps running.
        Try(action()).recover {
          case e => logger.info(s"Failed to invoke idle action: $e", e)
        }
    } else {
      val inhibitorsString = inhibitors.mkString("\n- ", "\n- ", "")
      logger.debug(s"$inhibitorKind inhibitors found, not sleeping: $inhibitorsString")
    }
  }

  /**
   * Partitions the Results to NonActive ones and separates Failures,
   * throws IllegalArgumentException if IdleCheck.Active was passed.
   *
   * Finds the earliest (oldest) [[IdleCheck.IdleSince]] of the [[IdleCheck.Result]]s.
   */
  def extractIdleInformationAndLogFailures(nonActiveResults: Seq[Try[IdleCheck.Result]]): IdleCheck.Idle | IdleCheck.IdleSince = {
    // Successes go left and failures go right, so failures are only logged and never make the
    // system count as active.
    val (success, failure) = nonActiveResults.partitionMap {
      case Success(s) => Left(s)
      case Failure(f) => Right(f)
    }

    val (idleResults, idleSinceResults) = success.partitionMap {
      case idleSince: IdleCheck.IdleSince => Right(idleSince)
      case idle: IdleCheck.Idle => Left(idle)
      // An Active result here is a caller error, because performCheck filters Active out before
      // calling this method.
      case illegal => throw IllegalArgumentException(s"Illegal argument: Input seq contained: $illegal")
    }

    for f <- failure do
      logger.warn(s"Idle check failed: $f", f)

    // Earliest since wins, for example 09:30 over 10:00; with no IdleSince result at all, a plain
    // Idle is returned.
    idleSinceResults.sortBy(_.since).headOption.getOrElse(IdleCheck.Idle())
  }

  private def performCheck(): Unit = {
    val logindCheck = logind.checkIdle()
    val activityHooksCheck = activityCheckHookDir.checkIdle()

    val allChecks = Seq(logindCheck, activityHooksCheck)
    val defensive = false // TODO make configurable
    val either: Either[IdleCheck.Active, Seq[Try[IdleCheck.Result]]] = if defensive then
      // Await each check one after the other
      val futureResults: Seq[Try[IdleCheck.Result]] = allChecks.map(f => Try(Await.result(f, 5.minutes)))

      // If any check resulted in an Active system then we do not go to sleep
      val activeResult = futureResults.collectFirst { case Success(a: IdleCheck.Active) => a }

      activeResult match
        case Some(active) => Left(active)
        case None => Right(futureResults)
    else
      // Going by the Either it feeds, this yields Left with the first check that succeeds as
      // Active, otherwise Right with all results. An Await timeout after five minutes is not
      // caught and ends run.
      val joinFuture = BrightFuture.firstCompletedOf(allChecks) { case Success(x: IdleCheck.Active) => x }
      Await.result(joinFuture, 5.minutes)

    logger.debug(s"Idle check result: $either")

    either match {
      case Left(active) =>
        // Any activity ends the idle period, so the next idle check starts counting afresh.
        idleSince = None
        logger.info("System is active: %s".format(active))
      case Right(nonActiveResults) =>
        val idle = extractIdleInformationAndLogFailures(nonActiveResults)

        // A new period starts at the check's own since when it has one, otherwise now, and later
        // rounds keep that start. With a 30-minute idle duration and since 09:00, a check at 09:20
        // waits and one at 09:31 acts.
        val idleStart = idleSince match
          case None =>
            // New idle period starts
            val newIdleSince = idle match
              case i: IdleCheck.IdleSince => i.since
              case _: IdleCheck.Idle => Instant.now
            idleSince = Some(newIdleSince)
            newIdleSince
          case Some(start) => start

        val duration = Duration.between(idleStart, Instant.now)
        // Strictly greater, so an idle time exactly equal to the configured duration does not yet
        // trigger the action.
        val idleDurationExceeded = duration.compareTo(config.idleDuration) > 0
        if (idleDurationExceeded) {
          logger.info(s"Idle duration of ${config.idleDuration} exceeded, system idle for $duration since ${OffsetDateTime.ofInstant(idleStart, systemTimezone)}")
          // Idle inhibitors hold off the action without resetting idleSince, so it runs on the
          // first check after they are released.
          val idleInhibitors = logind.getBlockingInhibitors(Logind.InhibitLockKind.Idle)
          if (idleInhibitors.isEmpty) {
            idleAction()
            logger.debug("Resetting idleSince to None after idle action")
            // Reset after the action so that, after resume or a failed action, idleness is
            // measured again from the next check.
            idleSince = None
          } else {
            val inhibitorsString = idleInhibitors.mkString("\n -", "\n -", "")
            logger.debug(s"Idle inhibitors found, not idling. Inhibitors:\n$inhibitorsString")
          }
        } else {
          logger.debug(s"Idle duration of ${config.idleDuration} not exceeded, system idle for $duration since ${OffsetDateTime.ofInstant(idleStart, systemTimezone)}")
        }
    }
  }

  /**
   * Closes logind before its bus connection, then the alarm if one was created; map is used only
   * for its side effect.
   */
  override def close(): Unit = {
    logind.close()
    dbusConnection.close()
    realtimeAlarmOption.map(_.close())
  }
}
