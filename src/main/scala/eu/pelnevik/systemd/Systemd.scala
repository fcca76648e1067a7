/*
 * Sends readiness and watchdog notifications through libsystemd, bound with JNR-FFI, and queries
 * the systemd manager over D-Bus for active timer units. The companion object loads the native
 * library when it is first used and checks once whether a watchdog is expected, which decides if
 * watchdog pings are sent. The class lists active "*.timer" units, reads each unit's Timer
 * properties with its own GetAll call, and builds ActiveTimer values whose instant is the earliest
 * next elapse. getEarliestTimer filters those timers by base name and returns the one due first.
 */
package eu.pelnevik.systemd

import eu.pelnevik.Time.*
import jnr.ffi.*
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.{UInt64, Variant}
import org.freedesktop.systemd1.*

import java.time.{Instant, OffsetDateTime, ZoneId}

import scala.collection.mutable
import scala.jdk.CollectionConverters.*

object Systemd {
  /**
    * FFI interface for the native 'libsystemd' library.
    *
    * See `sd-daemon(3)` for documentation.
    */
  trait Interface {
    def sd_notify(unset_environment: Int, state: String): Int
    def sd_watchdog_enabled(unset_environment: Int, usec: jnr.ffi.Pointer): Int
  }

  val libSystemd: Interface = {
    LibraryLoader.create(classOf[Interface]).load("systemd")
  }

  val isRunningUnderSystemd: Boolean = {
    // A null usec pointer asks only whether a watchdog is expected: a positive result means yes,
    // zero means no, and a negative errno is an error. Throwing here fails the initialization of
    // the whole Systemd object.
    val res = libSystemd.sd_watchdog_enabled(0, null)
    if (res < 0) throw Exception(s"sd_watchdog_enabled() returned error: $res")
    res > 0
  }

  // Sent with or without a watchdog, as a notify unit waits for it; without NOTIFY_SOCKET it does nothing.
  def notifyReady(): Unit = {
    libSystemd.sd_notify(0, "READY=1")
  }

  def notifyWatchdog(): Unit = {
    // Pings are sent only when the watchdog check at initialization returned a positive value, so
    // without a watchdog this does nothing.
    if (isRunningUnderSystemd)
      libSystemd.sd_notify(0, "WATCHDOG=1")
  }

  object ActiveTimer {
    def apply(unit: ListUnitsByPatternsStruct, properties: Map[String, Variant[_]]): ActiveTimer = {
      val nextExecutionProperties = List[(String, Long => Instant)](
        ("NextElapseUSecRealtime", realtimeUsecsToInstant),
        ("NextElapseUSecMonotonic", monotonicUsecsToInstant)
      )
      // UInt64 max marks an unset time and zero marks no pending elapse, so both are skipped. With
      // realtime zero and monotonic set, only the monotonic instant remains. With neither set, the
      // result falls back to Instant.MAX.
      val nextExecutions = for {
        (name, f) <- nextExecutionProperties
        property <- properties.get(name)
        value = property.getValue.asInstanceOf[UInt64].value
        if value != UInt64.MAX_BIG_VALUE
        // Values above Long range, other than the max marker, throw ArithmeticException here.
        usecs = value.longValueExact()
        if usecs != 0
        nextExecution = f(usecs)
      } yield nextExecution
      val nextExecution = nextExecutions.sorted.headOption.getOrElse(Instant.MAX)

      val persistent = for {
        property <- properties.get("Persistent")
        value = property.getValue.asInstanceOf[Boolean]
      } yield value

      // If "Persistent" is missing from the properties, get throws NoSuchElementException.
      ActiveTimer(unit, properties, nextExecution, persistent.get)
    }
  }

  case class ActiveTimer(unit: ListUnitsByPatternsStruct, properties: Map[String, Variant[_]], instant: Instant, persistent: Boolean) {
    /**
     * Computed on first access, using the system zone as it is at that moment.
     */
    lazy val localTime: OffsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.systemDefault)

    override def toString = s"${unit.getUnitName} - $instant: p:$persistent"
    def toVerboseString = s"${unit.getUnitName} - $instant: $properties"
    def toLocalTzString = s"${unit.getUnitName} - $localTime"
  }
}

/**
  * Access to systemd via dbus.
  */
class Systemd(val dbusConnection: DBusConnection) {

  val manager = dbusConnection.getRemoteObject("org.freedesktop.systemd1", "/org/freedesktop/systemd1", classOf[Manager])

  def getUnits(): java.util.List[ListUnitsStruct] = {
    manager.ListUnits()
  }

  def getActiveTimers(): mutable.Buffer[Systemd.ActiveTimer] = {
    val states = List("active").asJava
    val patterns = List("*.timer").asJava
    val activeTimers: mutable.Buffer[ListUnitsByPatternsStruct] = manager.ListUnitsByPatterns(states, patterns).asScala

    activeTimers
      .map { activeTimer =>
        // Each listed timer costs one more D-Bus round trip to fetch its properties.
        val busPath = activeTimer.getObjectPath.toString
        val properties: Map[String, Variant[?]] = dbusConnection
          .getRemoteObject("org.freedesktop.systemd1", busPath, classOf[Properties])
          .GetAll("org.freedesktop.systemd1.Timer").asScala.toMap
        (activeTimer, busPath, properties)
      }
      .map {
        case (activeTimer, busPath, properties) => Systemd.ActiveTimer(activeTimer, properties)
      }
  }

  val TIMER_UNIT_EXT = ".timer"

  /**
   * Searches for the earliest timer in the list of given timers.
   *
   * @param timers the names of the timers to search for (the '.timer' extension must be omitted!)
   * @return the timer that elapses first.
   */
  def getEarliestTimer(timers: Seq[String]): Option[Systemd.ActiveTimer] = {
    val matchingTimers = getActiveTimers()
      .filter { t =>
        val unitName = t.unit.getUnitName
        if (unitName.endsWith(TIMER_UNIT_EXT))
          // For example, "backup.timer" is stripped to "backup" and then looked up in timers.
          timers.contains(unitName.substring(0, unitName.length - TIMER_UNIT_EXT.length))
        else
          false
      }
    // Timers with no next elapse sort last because their instant is Instant.MAX, and an empty
    // match list gives None.
    matchingTimers.sortBy(_.instant).headOption
  }
}
