/*
 * Checks the Time extension methods that move a time of day forward, and the helpers that turn
 * microsecond counts into millis and nanos and into instants.
 */
package eu.pelnevik

import eu.pelnevik.Time.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.time.{Instant, LocalTime, OffsetDateTime, ZoneOffset}

class TimeTest {
  @Test def forwardToKeepsLaterOrEqualTimesAndMovesEarlierOnesToTheNextDay(): Unit = {
    val evening = OffsetDateTime.of(2026, 3, 28, 22, 0, 0, 0, ZoneOffset.ofHours(1))
    // From 22:00, a target of 23:30 stays on the same day, an equal 22:00 is kept as it is, and
    // 06:00 rolls to 06:00 the next day.
    assertEquals(evening.withHour(23).withMinute(30), evening.forwardTo(LocalTime.of(23, 30)))
    assertEquals(evening, evening.forwardTo(LocalTime.of(22, 0)))
    assertEquals(OffsetDateTime.of(2026, 3, 29, 6, 0, 0, 0, ZoneOffset.ofHours(1)), evening.forwardTo(LocalTime.of(6, 0)))
    // The Instant form takes the zone explicitly: 06:00 at +01:00 on the next day is 05:00Z.
    assertEquals(Instant.parse("2026-03-29T05:00:00Z"), evening.toInstant.forwardTo(LocalTime.of(6, 0), ZoneOffset.ofHours(1)))
  }

  @Test def usecsConvertToMillisNanosAndInstants(): Unit = {
    assertEquals((1234L, 567000L), splitUsecsIntoMillisAndNanos(1234567))
    // Negative input keeps the sign on both parts: -1500 µs gives -1 ms and -500000 ns, not -2 ms
    // and +500000 ns.
    assertEquals((-1L, -500000L), splitUsecsIntoMillisAndNanos(-1500))
    assertEquals(Instant.parse("2026-12-14T10:00:00.123456Z"), realtimeUsecsToInstant(Instant.parse("2026-12-14T10:00:00Z").getEpochSecond * 1000000 + 123456))
  }
}
