/*
 * Wraps a Linux timerfd on the realtime alarm clock, which is created non-blocking and
 * close-on-exec in the constructor; the constructor throws if creation fails. setAlarm arms a
 * one-shot expiry at an absolute instant, getAlarm reads the current setting back, and close
 * releases the descriptor. fdValid is the shared state: setAlarm throws once it is false, and
 * repeated close calls do nothing.
 */
package eu.pelnevik.jnr.linux

import java.time.{Instant, OffsetDateTime}

import eu.pelnevik.jnr.Linux._
import eu.pelnevik.jnr.time.{Itimerspec, Timespec}
import org.apache.logging.log4j.scala.Logging

class RealtimeAlarm extends AutoCloseable with Logging {
  val timerfd = {
    val flags = TFD_CLOEXEC | TFD_NONBLOCK
    val clock = CLOCK_REALTIME_ALARM

    logger.debug(s"Creating timerfd with clock $clock and flags ${flags.toBinaryString}")
    libc.timerfd_create(clock, flags)
  }
  if (timerfd < 0) {
    throw new Exception(s"Could not create timerfd: ${getErrnoInfoString()} ($timerfd)")
  }
  logger.debug(s"Created timerfd $timerfd")

  var fdValid = true

  def setAlarm(when: OffsetDateTime): Boolean = {
    setAlarm(when.toInstant)
  }

  def setAlarm(when: Instant): Boolean = {
    if (!fdValid) {
      throw new Exception("Timerfd was already closed")
    }

    val alarmValue = Timespec(when)
    // The value is an absolute wall-clock time, not a delay from now.
    val flags = TFD_TIMER_ABSTIME
    // A zero interval makes the timer fire once without rearming.
    val alarmInterval = Timespec.zero()
    val itimerspec = Itimerspec(alarmInterval, alarmValue)

    logger.debug(s"Setting timerfd $timerfd with flags $flags to $itimerspec for $when")
    // Passing null skips returning the previous setting.
    val res = libc.timerfd_settime(timerfd, flags, itimerspec, null)
    if (res < 0) {
      throw new Exception(s"Failed to set timerfd $timerfd: ${getErrnoInfoString()} ($res)")
    }

    // Failures throw instead of returning false.
    true
  }

  def getAlarm(): Itimerspec = {
    val itimerspec = Itimerspec()

    val res = libc.timerfd_gettime(timerfd, itimerspec)
    if (res < 0) {
      throw new Exception(s"Failed to get timerfd $timerfd time: ${getErrnoInfoString()} ($res)")
    }

    itimerspec
  }

  override def close(): Unit = {
    if (fdValid) {
      // Cleared before the system call, so a close that fails is not attempted again.
      fdValid = false

      logger.debug(s"Closing timerfd $timerfd")
      val res = posix.close(timerfd)
      if (res < 0) {
        throw new Exception(s"Failed to close timerfd $timerfd: ${getErrnoInfoString()} ($res)")
      }
    }
  }
}
