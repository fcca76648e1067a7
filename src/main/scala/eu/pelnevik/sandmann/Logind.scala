/*
 * Queries systemd-logind over D-Bus to decide whether the machine is idle, to start power actions,
 * and to hold delay locks around sleep and shutdown. Logind reads the manager's properties and
 * each session's properties into Idleable wrappers, and checkIdle turns them into Active, Idle or
 * IdleSince. addDelayAction takes a delay lock and registers a handler for the matching prepare
 * signal. The lock's descriptor and the handler's handle are kept in two maps keyed by lock kind,
 * and close releases both.
 */
package eu.pelnevik.sandmann

import eu.pelnevik.Time
import eu.pelnevik.jnr.Linux.*
import eu.pelnevik.sandmann.IdleCheck.{Active, Idle, IdleSince, Result}
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.interfaces.{DBusSigHandler, Properties}
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.Variant
import org.freedesktop.dbus.{FileDescriptor, types}
import org.freedesktop.login1.Manager.{PrepareForShutdown, PrepareForSleep}
import org.freedesktop.login1.{ListInhibitorsStruct, ListSessionsStruct, Manager}

import scala.collection.mutable.Buffer
import scala.collection.{Map, mutable}
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters.*

object Logind {
  /**
   * Reads the idle state once, at construction, so a missing key or an unexpected value type
   * throws here. IdleSinceHint is in realtime microseconds, and longValueExact throws if the
   * unsigned value does not fit in a Long.
   */
  class Idleable(val properties: Map[String, Variant[?]]) {
    val idleHint = properties("IdleHint").getValue.asInstanceOf[Boolean]
    val idleSinceHint = Time.realtimeUsecsToInstant(properties("IdleSinceHint").getValue.asInstanceOf[types.UInt64].value.longValueExact())
  }

  object SessionClass {
    // Names are used as lookup keys, so they must be unique
    {
      val names = SessionClass.values.map(_.name).toList
      /**
       * groupBy gathers equal names, and the pattern keeps only groups with two or more members.
       * For example, names user, user and greeter yield user.
       */
      val duplicates = names.groupBy(identity).collect { case (x, List(_, _, _*)) => x }
      assert(duplicates.isEmpty, s"Enum names are not distinct: $duplicates")
    }

    /**
     * Keyed by the wire string, so "lock-screen" maps to LockScreen.
     */
    val map: scala.collection.immutable.Map[String, SessionClass] = SessionClass.values.map(c => c.name -> c).toMap

    /**
     * None for any class string not listed in the enum, such as "background".
     */
    def apply(s: String): Option[SessionClass] = map.get(s)
  }

  enum SessionClass(val name: String) {
    case User extends SessionClass("user")
    case Greeter extends SessionClass("greeter")
    case LockScreen extends SessionClass("lock-screen")
  }

  class Session(session: ListSessionsStruct, properties: Map[String, Variant[?]]) extends Idleable(properties) {
    /**
     * This is None for classes outside the enum, so getUserSessionCount never counts such
     * sessions, but checkIdle still weighs their idle hints.
     */
    val sessionClass = SessionClass.apply(properties("Class").getValue.asInstanceOf[String])

    override def toString: String = s"${session.getSessionId} u:${session.getUserName} s:${session.getSeatId} i:$idleHint ($idleSinceHint) p:$properties"
  }

  class System(properties: Map[String, Variant[?]]) extends Idleable(properties) {
    override def toString: String = s"System i:$idleHint ($idleSinceHint) p:$properties"
  }

  /**
   * Only Shutdown and Sleep mix this in, which confines addDelayAction to the two kinds that
   * logind announces with prepare signals.
   */
  sealed trait DelayableLock:
    val name: String

  enum InhibitLockKind(val name: String) {
    case Shutdown extends InhibitLockKind("shutdown") with DelayableLock
    case Sleep extends InhibitLockKind("sleep") with DelayableLock
    case Idle extends InhibitLockKind("idle")
    case HandlePowerKey extends InhibitLockKind("handle-power-key")
    case HandleSuspendKey extends InhibitLockKind("handle-suspend-key")
    case HandleLidSwitch extends InhibitLockKind("handle-lid-switch")
  }

}

class Logind(val dbusConnection: DBusConnection, sandmann: Sandmann) extends IdleCheck(sandmann) with AutoCloseable {
  val manager: Manager = dbusConnection.getRemoteObject("org.freedesktop.login1", "/org/freedesktop/login1", classOf[Manager])
  /**
   * Holds the descriptor of each delay lock while it is held. addDelayAction uses an entry's
   * presence both to refuse a second registration and to avoid taking the same lock twice.
   */
  private val inhibitors = mutable.Map.empty[Logind.DelayableLock, FileDescriptor]
  private val signalHandles = mutable.Map.empty[Logind.DelayableLock, AutoCloseable]

  def getUserSessionCount(): Int = getSessionProperties().filter(p => p.sessionClass.contains(Logind.SessionClass.User)).size

  /**
   * Makes one ListSessions call plus one GetAll call on each session's own object path, and keeps
   * the ListSessions order.
   */
  def getSessionProperties(): Buffer[Logind.Session] = {
    val sessions = manager.ListSessions().asScala

    sessions
      .map(session => {
        val busPath = session.getSessionObjectPath.toString
        val properties = dbusConnection.getRemoteObject("org.freedesktop.login1", busPath, classOf[Properties])
          .GetAll("org.freedesktop.login1.Session").asScala.toMap
        (session, busPath, properties)
      })
      .map((session, busPath, properties) => Logind.Session(session, properties))
  }

  def getSystemProperties(): Logind.System = {
    val properties = dbusConnection.getRemoteObject("org.freedesktop.login1", "/org/freedesktop/login1", classOf[Properties])
      .GetAll("org.freedesktop.login1.Manager").asScala.toMap
    Logind.System(properties)
  }

  /**
   * false is logind's interactive flag, so no interactive authorization is asked for; the same
   * holds for the three power calls below.
   */
  def suspendSystem(): Unit = {
    manager.Suspend(false)
  }

  def hibernateSystem(): Unit = {
    manager.Hibernate(false)
  }

  def suspendThenHibernateSystem(): Unit = {
    manager.SuspendThenHibernate(false)
  }

  def shutdownSystem(): Unit = {
    manager.PowerOff(false)
  }

  /**
   * getWhat is logind's colon-separated lock list, such as "sleep:shutdown", matched here by
   * substring. Only block-mode inhibitors count, so delay locks, including the ones this class
   * takes, are left out.
   */
  def getBlockingInhibitors(kind: Logind.InhibitLockKind): List[ListInhibitorsStruct] = {
    getInhibitors()
      .filter(_.getMode == "block")
      .filter(_.getWhat.contains(kind.name))
  }

  def getInhibitors(): List[ListInhibitorsStruct] = {
    manager.ListInhibitors().asScala.toList
  }

  override def checkIdle()(implicit ec: ExecutionContext): Future[Result] = {
    Future {
      val system = getSystemProperties()
      if (!system.idleHint) {
        logger.debug(s"Logind reports system not idle, returning Active\nSystem: $system")
        Active()
      } else {

        // System is idle; if no session is active, report the idle time of the most recently idled session.
        val sessions = getSessionProperties()

        if (sessions.isEmpty) {
          logger.debug("Logind reports system idle and no user sessions, returning Idle")
          Idle()
        } else {
          if (debug) {
            val sessionsString = sessions.mkString("\n- ", "\n- ", "")
            logger.debug(s"Logind reports the following sessions: $sessionsString")
          }

          // partition puts the sessions whose hint is true first, so idle sessions come before
          // active ones.
          val (idleSessions, activeSessions) = sessions.partition(_.idleHint)

          if (activeSessions.nonEmpty) {
            if (debug) {
              val activeSessionsString = activeSessions.mkString("\n- ", "\n- ", "")
              logger.debug(s"Logind reports active sessions, returning Active\nActive sessions: $activeSessionsString")
            }
            Active()
          } else {
            // idleSessions cannot be empty here, because sessions is non-empty and none is active.
            // Reversing the ascending sort puts the latest instant first: sessions idle since
            // 10:00 and 10:20 yield 10:20, so idleness counts from when the last session went
            // idle.
            val youngestIdleSession = idleSessions.sortBy(_.idleSinceHint).reverse.head

            logger.debug(s"Logind reports no active sessions, returning IdleSince.\nYoungest idle session: $youngestIdleSession")

            IdleSince(youngestIdleSession.idleSinceHint)
          }
        }
      }
    }
  }

  def addDelayAction(action: () => Unit, leaveAction: () => Unit, kind: Logind.DelayableLock): Unit = {
    // Re-reads the map on each call, because the signal handler later removes the entry and
    // takeInhibitor adds it back.
    val inhibitor = () => inhibitors.get(kind)

    if (inhibitor().isDefined) {
      throw new Exception(kind.name + " delay action already set")
    }

    val takeInhibitor = () => {
      if (inhibitor().isEmpty) {
        // In delay mode, logind holds the operation until this descriptor is closed or its delay
        // timeout elapses.
        val fd = manager.Inhibit(kind.name, "Sandmann", s"Perform actions before ${kind.name}", "delay")
        inhibitors(kind) = fd
      }
    }

    val signalHandler: DBusSigHandler[DBusSignal] = (signal: DBusSignal) => {
      // start is true just before sleep or shutdown begins, and false after resume or after a
      // cancelled shutdown.
      val start = signal match
        case prepareForSleep: Manager.PrepareForSleep => prepareForSleep.getStart
        case prepareForShutdown: Manager.PrepareForShutdown => prepareForShutdown.getStart

      logger.info(s"Received ${kind.name} signal: start=$start")
      if (start) {
        // action runs before the descriptor is closed, so it finishes while logind is still
        // waiting. The map entry is removed even if close fails, so the next takeInhibitor takes a
        // fresh lock.
        action()
        inhibitor().map(_.getIntFileDescriptor).map(fd => {
          val res = posix.close(fd)
          if (res < 0) logger.warn(s"Failed to close inhibitor fd $fd: ${getErrnoInfoString()} ($res)")
          inhibitors.remove(kind)
        })

      } else {
        // Takes the lock again first, so the next sleep or shutdown is delayed as well, and only
        // then runs leaveAction.
        takeInhibitor()
        leaveAction()
      }
    }

    val signalHandle = kind match {
      // Both cases cast the same handler to the signal type; the match inside the handler covers
      // both signal classes.
      case Logind.InhibitLockKind.Sleep => dbusConnection.addSigHandler(classOf[PrepareForSleep], signalHandler.asInstanceOf[DBusSigHandler[PrepareForSleep]])
      case Logind.InhibitLockKind.Shutdown => dbusConnection.addSigHandler(classOf[PrepareForShutdown], signalHandler.asInstanceOf[DBusSigHandler[PrepareForShutdown]])
    }

    // Stores the handle so that close can unregister the handler.
    signalHandles.update(kind, signalHandle)

    // The lock is taken only after the handler is registered.
    takeInhibitor()
  }

  override def close(): Unit = {
    // Closes each held descriptor and logs any failure without stopping, then empties the map and
    // closes every signal registration.
    inhibitors.values.map(_.getIntFileDescriptor)
      .foreach(fd => {
        val res = posix.close(fd)
        if (res < 0) logger.warn(s"Failed to close inhibitor fd: ${getErrnoInfoString()} ($res)")
      })
    inhibitors.clear()

    signalHandles.values.foreach(_.close())
    signalHandles.clear()
  }
}
