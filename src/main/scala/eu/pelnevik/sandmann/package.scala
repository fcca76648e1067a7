/*
 * Package-wide helpers: a shared percent formatter, path expansion against the working directory,
 * Duration comparisons, and Instant conversion to the system time zone.
 */
package eu.pelnevik.sandmann

import java.text.NumberFormat
import java.time.{Duration, Instant, ZoneId}

private[sandmann] val percentageFormat = {
  val percentageFormat = NumberFormat.getPercentInstance
  // For example, 0.123456 formats as 12.35% in an English locale.
  percentageFormat.setMaximumFractionDigits(2)
  percentageFormat
}

def toPath(path: String) = os.Path.expandUser(path, os.pwd)

extension (d: Duration)
  def shorterThan(other: Duration): Boolean =
    d.compareTo(other) < 0

  def longerThan(other: Duration) =
    d.compareTo(other) > 0

extension (i: Instant)
  def toCurrentTimeZone =
    i.atZone(ZoneId.systemDefault())

extension (d: Double)
  def asPercentage: String = percentageFormat.format(d)
