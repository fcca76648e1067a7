/*
 * Opens a real-time clock device read-only at construction, throwing if the open fails. `setAlarm`
 * converts an instant into the clock's own zone and sets the wake alarm through an ioctl, throwing
 * on failure. After `close`, `setAlarm` throws instead of using the descriptor.
 */
package eu.pelnevik.jnr

import org.apache.logging.log4j.scala.Logging
import jnr.constants.platform.OpenFlags
import os.Path

import java.time.{Instant, LocalDateTime, ZoneId}

class LinuxRtc(rtcDev: Path = os.Path("/dev/rtc0"), rtcInUtc: Boolean = true) extends AutoCloseable with Logging {
  /**
   * O_CLOEXEC keeps the descriptor from being inherited by programs this process executes.
   */
  val fd: Int = Linux.posix.open(rtcDev.toString(), OpenFlags.O_RDONLY.intValue() | OpenFlags.O_CLOEXEC.intValue(), 0)
  if (fd < 0) {
    throw Exception(s"Could not open $rtcDev: ${Linux.getErrnoInfoString()} ($fd)")
  }

  /**
   * The hardware clock stores a plain date-time, so this zone must match how the clock is kept.
   */
  val rtcZone: ZoneId = if (rtcInUtc) ZoneId.of("UTC") else ZoneId.systemDefault()

  var fdValid = true

  def setAlarm(when: Instant): Unit = {
    if (!fdValid) {
      throw new Exception(s"File descriptor for ${rtcDev} already closed")
    }

    // With `rtcInUtc` false and a local zone of UTC+2, an instant at 12:00Z becomes 14:00.
    val rtcDateTime = LocalDateTime.ofInstant(when, rtcZone)
    val rtcWkarlm = eu.pelnevik.jnr.linux.rtc.RtcWkalrm(rtcDateTime)
    val res = Linux.libc.ioctl(fd, eu.pelnevik.jnr.linux.rtc.RTC_WKALM_SET, rtcWkarlm)
    if (res < 0) {
      throw new Exception(s"Could not set $rtcDev alarm to $when: ${Linux.getErrnoInfoString()} ($res)")
    }
  }

  override def close(): Unit = {
    // XXX: make sure this can be called multiple times (and by the gc)
    if (fdValid) {
      // Clearing the flag first makes later calls no-ops, even when the close below fails.
      fdValid = false
      logger.debug(s"Closing file descriptor $fd for $rtcDev")
      val res = Linux.posix.close(fd)
      if (res < 0) {
        throw new Exception(s"Failed to close $rtcDev's file descriptor $fd: ${Linux.getErrnoInfoString()} ($res)")
      }
    }
  }
}
