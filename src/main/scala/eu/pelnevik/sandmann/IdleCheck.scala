package eu.pelnevik.sandmann

import java.time.Instant

import org.apache.logging.log4j.scala.Logging

import scala.concurrent.{ExecutionContext, Future}

object IdleCheck {
  /**
   * Sealed, so matches on Result are checked for completeness.
   */
  sealed abstract class Result

  class Active extends Result

  /**
   * IdleSince extends Idle, so matching on Idle also catches IdleSince.
   */
  class Idle extends Result

  /**
    * Indicates that a system is idle since a given time.
    * @param since The time since when the system is being idle.
    */
  class IdleSince(val since: Instant) extends Idle
}

/**
  * An idle check on a running Sandmann instance.
  *
  * @constructor Initialize the check with a reference to the current running Sandmann instance
  *              to allow access to stuff like logging and config.
  */
abstract class IdleCheck(val sandmann: Sandmann) extends Logging {

  /**
   * Re-read from sandmann on every call, never cached.
   */
  def config = sandmann.config

  def debug = config.debug

  /**
    * Executes the actual idle check. Must not block.
    * @return A Future containing the result of the check
    */
  def checkIdle()(implicit ec: ExecutionContext): Future[IdleCheck.Result]
}
