/*
 * Builds JNR struct mirrors of C timespec and itimerspec, bound to the Linux JNR runtime unless
 * another runtime is passed. Companion factories allocate a struct and fill its fields from an
 * Instant, an OffsetDateTime or raw seconds and nanoseconds. Itimerspec copies two Timespec values
 * field by field into its own nested structs.
 */
package eu.pelnevik.jnr.time

import java.time.{Instant, OffsetDateTime}

import eu.pelnevik.jnr.Linux
import jnr.ffi.{Runtime, Struct}

object Timespec {
  /** Zero initialized [[Timespec]] */
  def apply(): Timespec = {
    val zero = new Timespec(Linux.jnrRuntime)
    zero.seconds.set(0)
    zero.nanoseconds.set(0)
    zero
  }

  def apply(offsetDateTime: OffsetDateTime): Timespec = {
    apply(offsetDateTime.toInstant)
  }

  def apply(instant: Instant): Timespec = {
    val timespec = new Timespec(Linux.jnrRuntime)
    timespec.seconds.set(instant.getEpochSecond)
    // getNano is always 0..999,999,999, so an instant 1.5 s before the epoch becomes seconds -2,
    // nanoseconds 500,000,000.
    timespec.nanoseconds.set(instant.getNano)
    timespec
  }

  /**
   * Values are stored as given; only instant normalizes them, e.g. seconds 1, nanoseconds
   * 1,500,000,000 reads back as 2.5 s.
   */
  def apply(seconds: Long, nanoseconds: Long = 0, runtime: Runtime = Linux.jnrRuntime): Timespec = {
    val timespec = new Timespec(runtime)
    timespec.seconds.set(seconds)
    timespec.nanoseconds.set(nanoseconds)
    timespec
  }

  /** Zero initialized [[Timespec]] */
  def zero(): Timespec = {
    apply()
  }

}

/**
  * Scala/JNR variant of the C `struct timespec`.
  */
final class Timespec(val runtime: Runtime) extends Struct(runtime) {

  val seconds: time_t = new time_t
  val nanoseconds: SignedLong = new SignedLong

  def instant: Instant = Instant.ofEpochSecond(seconds.get(), nanoseconds.get())

  /**
   * Copies field values, which is how Itimerspec.apply fills its inner structs.
   */
  def set(other: Timespec): Unit = {
    seconds.set(other.seconds.get())
    nanoseconds.set(other.nanoseconds.get())
  }

  override def toString(): java.lang.String = s"Timespec(seconds=$seconds, nanoseconds=$nanoseconds [instant=$instant])"
}

object Itimerspec {
  def apply(interval: Timespec = Timespec.zero(), value: Timespec = Timespec.zero()): Itimerspec = {
    val itimerspec = new Itimerspec(Linux.jnrRuntime)
    itimerspec.interval.set(interval)
    itimerspec.value.set(value)
    itimerspec
  }
}

/**
  * Scala/JNR variant of the C `struct itimerspec`.
  */
final class Itimerspec(val runtime: Runtime) extends Struct(runtime) {

  /**
   * Inner structs are laid out in declaration order, so interval must stay before value to match
   * the C layout.
   */
  val interval: Timespec = inner(classOf[Timespec])
  val value: Timespec = inner(classOf[Timespec])

  override def toString(): java.lang.String = s"Itimerspec(interval=$interval, value=$value)"
}
