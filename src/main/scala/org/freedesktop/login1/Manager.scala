/*
 * Declares the Scala side of logind's Manager D-Bus interface, for use with dbus-java. The trait
 * lists the methods a dbus-java proxy answers. The companion object holds the two signal types
 * that report transitions. The struct classes are filled in from array-of-struct replies by their
 * @Position indices. Those indices must follow the order of the D-Bus signature.
 */
package org.freedesktop.login1

import org.freedesktop.dbus.{DBusPath, FileDescriptor, Struct}
import org.freedesktop.dbus.annotations.{DBusInterfaceName, Position}
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32

import scala.annotation.meta.field

/**
 * The members of systemd-logind's org.freedesktop.login1.Manager that sandmann calls.
 */
@DBusInterfaceName("org.freedesktop.login1.Manager")
trait Manager extends DBusInterface {
  def ListSessions(): java.util.List[ListSessionsStruct]
  def ListInhibitors(): java.util.List[ListInhibitorsStruct]
  /**
   * logind keeps the returned inhibitor lock for as long as this file descriptor stays open, so
   * whoever holds it decides when the lock ends.
   */
  def Inhibit(what: String, who: String, why: String, mode: String): FileDescriptor
  /**
   * Each Boolean here is passed on as logind's interactive argument of that call.
   */
  def Suspend(interactive: Boolean): Unit
  def Hibernate(interactive: Boolean): Unit
  def SuspendThenHibernate(interactive: Boolean): Unit
  def PowerOff(interactive: Boolean): Unit
}

/**
 * The signal classes are nested in this companion, so it carries the same interface name as the
 * trait.
 */
@DBusInterfaceName("org.freedesktop.login1.Manager")
object Manager {
  /**
   * The signal's only body value is the Boolean: true before the machine sleeps and false after it
   * resumes.
   */
  class PrepareForSleep(path: String, start: Boolean) extends DBusSignal(path, start) {
    def getStart: Boolean = start
  }

  class PrepareForShutdown(path: String, start: Boolean) extends DBusSignal(path, start) {
    def getStart: Boolean = start
  }
}

/** An a(susso) entry of ListSessions. */
class ListSessionsStruct(
  @(Position @field)(0) val sessionId: String,
  @(Position @field)(1) val uid: UInt32,
  @(Position @field)(2) val userName: String,
  @(Position @field)(3) val seatId: String,
  @(Position @field)(4) val sessionObjectPath: DBusPath
) extends Struct {
  def getSessionId: String = sessionId
  def getUserName: String = userName
  def getSeatId: String = seatId
  def getSessionObjectPath: DBusPath = sessionObjectPath
}

/** An a(ssssuu) entry of ListInhibitors. */
class ListInhibitorsStruct(
  @(Position @field)(0) val what: String,
  @(Position @field)(1) val who: String,
  @(Position @field)(2) val why: String,
  @(Position @field)(3) val mode: String,
  @(Position @field)(4) val uid: UInt32,
  @(Position @field)(5) val pid: UInt32
) extends Struct {
  def getWhat: String = what
  def getMode: String = mode
}
