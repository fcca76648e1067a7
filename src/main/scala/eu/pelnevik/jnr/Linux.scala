/*
 * Binds libc's timerfd, RTC ioctl, nanosleep and error-name functions through jnr-ffi, mirrors the
 * matching Linux header constants, and formats the current errno. The library and runtime are
 * loaded once, when the object is first used.
 */
package eu.pelnevik.jnr

import eu.pelnevik.jnr.time.{Itimerspec, Timespec}
import jnr.ffi.{LastError, LibraryLoader}
import eu.pelnevik.jnr.linux.rtc.RtcWkalrm

object Linux {
  // from time.h
  val CLOCK_REALTIME = 0
  val CLOCK_MONOTONIC = 1
  /**
   * The alarm clock ids behave like realtime and boottime clocks but can also wake a suspended
   * system.
   */
  val CLOCK_REALTIME_ALARM = 8
  val CLOCK_BOOTTIME_ALARM = 9

  // timerfd.h
  val TFD_CLOEXEC = 0x80000
  val TFD_NONBLOCK = 0x800

  // Flags for timerfd_settime().
  val TFD_TIMER_ABSTIME = (1 << 0)
  val TFD_TIMER_CANCEL_ON_SET = (1 << 1)

  // time.h, sys/timerfd.h
  trait Interface {
    def timerfd_create(clockId: Int, flags: Int): Int
    def timerfd_settime(fd: Int, flags: Int, newValue: Itimerspec, oldValue: Itimerspec): Int
    def timerfd_gettime(fd: Int, curr_value: Itimerspec): Int

    // For RTC:
    def ioctl(fd: Int, request: Long, wkarlm: RtcWkalrm): Int
    def nanosleep(req: Timespec, rem: Timespec): Int

    def strerrorname_np(errnum: Int): String
    def strerrordesc_np(errnum: Int): String
  }

  val libc: Linux.Interface  = LibraryLoader.create(classOf[Linux.Interface]).load("c")
  val jnrRuntime = jnr.ffi.Runtime.getRuntime(libc)

  /**
   * @return Tuple of (errno, error name, error description)
   */
  def getErrnoInfo(): (Int, String, String) = {
    // This reads the runtime's last error, so it must run right after the failing native call and
    // before any other call can overwrite it.
    val errno = LastError.getLastError(jnrRuntime)
    val name = libc.strerrorname_np(errno)
    val desc = libc.strerrordesc_np(errno)

    (errno, name, desc)
  }

  def getErrnoInfoString(): String = {
    val (errno, name, desc) = getErrnoInfo()
    // For example errno 2 formats as "ENOENT/2 - No such file or directory".
    s"$name/$errno - $desc"
  }

  import jnr.posix.POSIXFactory
  val posix = POSIXFactory.getPOSIX
}
