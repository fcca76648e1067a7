package eu.pelnevik.jnr.linux.rtc

import java.time.LocalDateTime

import eu.pelnevik.jnr.Linux
import jnr.ffi.Runtime

// #define RTC_WKALM_SET           _IOW('p', 0x0f, struct rtc_wkalrm) /* Set wake alarm time */
// #define RTC_WKALM_RD            _IOR('p', 0x10, struct rtc_wkalrm) /* get wake alarm time */
val RTC_WKALM_SET: Long = 1076391951L
val RTC_WKALM_RD: Long = 2150133776L

object RtcTime {
  def apply(time: LocalDateTime, runtime: Runtime = Linux.jnrRuntime): RtcTime = {
    val rtctime = new RtcTime(runtime)

    rtctime.sec.set(time.getSecond)
    rtctime.min.set(time.getMinute)
    rtctime.hour.set(time.getHour)
    rtctime.mday.set(time.getDayOfMonth)
    // rtc_time months run 0 to 11, so March (3) is stored as 2.
    rtctime.mon.set(time.getMonthValue - 1)
    // Years count from 1900, so 2030 is stored as 130.
    rtctime.year.set(time.getYear - 1900)
    // The header marks these three fields unused; -1 fills them.
    rtctime.wday.set(-1)
    rtctime.yday.set(-1)
    rtctime.isdst.set(-1)

    rtctime
  }
}

/**
  * from include/uapi/linux/rtc.h
  *
  * struct rtc_time {
  * int tm_sec;
  * int tm_min;
  * int tm_hour;
  * int tm_mday;
  * int tm_mon;
  * int tm_year;
  * int tm_wday;        // unused
  * int tm_yday;        // unused
  * int tm_isdst;       // unused
  * };
  */
final class RtcTime(runtime: Runtime) extends jnr.ffi.Struct(runtime) {
  /**
   * Declaration order sets the memory offsets and must match struct rtc_time field for field.
   */
  val sec = new Signed32
  val min = new Signed32()
  val hour = new Signed32()
  val mday = new Signed32()
  val mon = new Signed32()
  val year = new Signed32()
  val wday = new Signed32()
  val yday = new Signed32()
  val isdst = new Signed32()

  def set(other: RtcTime): Unit = {
    sec.set(other.sec.get())
    min.set(other.min.get())
    hour.set(other.hour.get())
    mday.set(other.mday.get())
    mon.set(other.mon.get())
    year.set(other.year.get())
    wday.set(other.wday.get())
    yday.set(other.yday.get())
    isdst.set(other.isdst.get())
  }
}

object RtcWkalrm {
  def apply(time: LocalDateTime, enabled: Boolean = true, runtime: Runtime = Linux.jnrRuntime): RtcWkalrm = {
    val wake = new RtcWkalrm(runtime)

    if (enabled) {
      wake.enabled.set(1)
    }
    // Values are copied into the embedded struct, because only wake's own memory goes to the
    // ioctl.
    wake.time.set(RtcTime(time, runtime))

    wake
  }
}

/**
  * from include/uapi/linux/rtc.h
  *
  * struct rtc_wkalrm {
  * unsigned char enabled;  // 0 = alarm disabled, 1 = alarm enabled
  * unsigned char pending;  // 0 = alarm not pending, 1 = alarm pending
  * struct rtc_time time;   // time the alarm is set to
  * };
  */
final class RtcWkalrm(runtime: Runtime) extends jnr.ffi.Struct(runtime) {
  val enabled = new Unsigned8()
  val pending = new Unsigned8()
  /**
   * inner places the time struct after the two byte fields, as in rtc_wkalrm.
   */
  var time: RtcTime = inner(classOf[RtcTime])
}
