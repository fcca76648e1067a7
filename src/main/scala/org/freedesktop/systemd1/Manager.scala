/*
 * Declares the two systemd Manager calls that list units, and the ten-member struct that dbus-java
 * fills in by @Position for each listed unit. The type alias below lets ListUnitsByPatterns keep a
 * name of its own while it decodes into the same class as ListUnits.
 */
package org.freedesktop.systemd1

import org.freedesktop.dbus.{DBusPath, Struct}
import org.freedesktop.dbus.annotations.{DBusInterfaceName, Position}
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.UInt32

import scala.annotation.meta.field

/**
 * The members of systemd's org.freedesktop.systemd1.Manager that sandmann calls.
 */
@DBusInterfaceName("org.freedesktop.systemd1.Manager")
trait Manager extends DBusInterface {
  def ListUnits(): java.util.List[ListUnitsStruct]
  /**
   * Both lists go out as D-Bus string arrays, and each reply entry decodes into ListUnitsStruct
   * through the alias.
   */
  def ListUnitsByPatterns(states: java.util.List[String], patterns: java.util.List[String]): java.util.List[ListUnitsByPatternsStruct]
}

/** An a(ssssssouso) entry of ListUnits or ListUnitsByPatterns. */
class ListUnitsStruct(
  @(Position @field)(0) val unitName: String,
  @(Position @field)(1) val description: String,
  @(Position @field)(2) val loadState: String,
  @(Position @field)(3) val activeState: String,
  @(Position @field)(4) val subState: String,
  @(Position @field)(5) val following: String,
  @(Position @field)(6) val objectPath: DBusPath,
  @(Position @field)(7) val jobId: UInt32,
  @(Position @field)(8) val jobType: String,
  @(Position @field)(9) val jobObjectPath: DBusPath
) extends Struct {
  def getUnitName: String = unitName
  /**
   * Only the unit name and object path have Java-style getters; the other values are read through
   * the vals.
   */
  def getObjectPath: DBusPath = objectPath
}

/** ListUnitsByPatterns returns the same entries as ListUnits. */
type ListUnitsByPatternsStruct = ListUnitsStruct
