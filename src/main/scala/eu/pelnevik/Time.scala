/*
 * Converts microsecond counts from the realtime and monotonic clocks into `Instant`s, and adds
 * `forwardTo` extensions that move a date-time or instant to the next occurrence of a given time
 * of day. The instant version converts to an `OffsetDateTime` in the chosen zone and reuses the
 * date-time version.
 */
package eu.pelnevik

import java.time.{Instant, LocalTime, OffsetDateTime, ZoneId}
import java.time.temporal.ChronoUnit

object Time {
  /**
   * Integer division truncates toward zero, so 1500250 µs gives (1500, 250000), and -1500 µs gives
   * (-1, -500000), which together still sum to the input.
   */
  def splitUsecsIntoMillisAndNanos(uSecs: Long): (Long, Long) = {
    val millis = uSecs / 1000
    val nanos = (uSecs - (millis * 1000)) * 1000
    (millis, nanos)
  }

  def realtimeUsecsToInstant(realtimeUsecs: Long): Instant = {
    val splitted = splitUsecsIntoMillisAndNanos(realtimeUsecs)
    Instant.ofEpochMilli(splitted._1).plusNanos(splitted._2)
  }

  def monotonicUsecsToInstant(monotonicUsecs: Long): Instant = {
    val splitted = splitUsecsIntoMillisAndNanos(monotonicUsecs)
    // FIXME get boot timestamp, because atm since last system boot isn't necessary the same as since UTC/Epoch
    Instant.now.plusMillis(splitted._1).plusNanos(splitted._2)
  }

  extension (offsetDateTime: OffsetDateTime) {
    def forwardTo(localTime: LocalTime): OffsetDateTime = {
      // Truncating to days and setting the time keeps the original offset; from 18:00, forwarding
      // to 07:00 gives 07:00 of the next day.
      val adjustedTime = offsetDateTime.truncatedTo(ChronoUnit.DAYS).`with`(localTime)
      // An equal time is not before the original, so forwarding 07:00 to 07:00 returns it
      // unchanged.
      if (adjustedTime.isBefore(offsetDateTime)) {
        adjustedTime.plus(1, ChronoUnit.DAYS)
      } else {
        adjustedTime
      }
    }
  }

  extension (instant: Instant) {
    def forwardTo(localTime: LocalTime, zoneId: ZoneId = ZoneId.systemDefault): Instant = {
      // The zone's offset at this instant is the one used for the whole adjustment.
      val offsetDateTime = OffsetDateTime.ofInstant(instant, zoneId)
      offsetDateTime.forwardTo(localTime).toInstant
    }
  }
}
