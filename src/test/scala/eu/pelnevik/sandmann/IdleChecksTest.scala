/*
 * Checks each idle source against the D-Bus services that answer from the JSON state file written
 * through Stubs.write. The sources are logind sessions and inhibitors, systemd timers and the
 * activity-check hook scripts. Each test writes that state before it queries. The last test checks
 * how Sandmann merges the results of all sources. The hook tests write under /etc, so they need
 * write access there, and they share one directory with every other test that uses withHooks.
 */
package eu.pelnevik.sandmann

import eu.pelnevik.sandmann.IdleCheck.{Active, Idle, IdleSince}
import eu.pelnevik.sandmann.Stubs.*
import eu.pelnevik.systemd.Systemd
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.time.{Duration, Instant}
import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.*
import scala.util.{Failure, Success}

object IdleChecksTest {
  /**
   * An absolute path under /etc; the tests expect ActivityCheckHookDir to pick up scripts placed
   * here.
   */
  val hookDir = os.root / "etc" / "sandmann" / "activity-check.d"

  /** Runs `body` with one executable hook in the activity-check.d dir for each script given. */
  def withHooks[T](scripts: String*)(body: => T): T = {
    // Clearing the directory first ensures that only the given scripts exist. The finally block
    // removes them again even when the body throws.
    os.remove.all(hookDir)
    // Each script gets a /bin/sh shebang and executable permissions, and is named hook0, hook1 and
    // so on, by position.
    scripts.zipWithIndex.foreach((script, i) => os.write(hookDir / s"hook$i", s"#!/bin/sh\n$script\n", perms = "rwxr-xr-x", createFolders = true))
    try body finally os.remove.all(hookDir)
  }
}

class IdleChecksTest {
  import IdleChecksTest.*

  /**
   * lazy, so the shared connection is used only when a test first touches these checks.
   */
  private lazy val logind = Logind(dbus, sandmann)
  private lazy val systemd = Systemd(dbus)
  private def result[T](f: scala.concurrent.Future[T]): T = Await.result(f, 1.minute)

  /**
   * A global idle flag of false gives Active. No sessions gives plain Idle, not IdleSince. A
   * single non-idle session gives Active.
   */
  @Test def logindCheckIdleBranches(): Unit = {
    write(idle = false)
    assertTrue(result(logind.checkIdle()).isInstanceOf[Active])
    write(sessions = Nil)
    assertEquals(classOf[Idle], result(logind.checkIdle()).getClass)
    write(sessions = Seq(session("1"), session("2", idle = false)))
    assertTrue(result(logind.checkIdle()).isInstanceOf[Active])
    // The result is the most recent idle start, the greeter's 60 s. Only the two sessions of class
    // "user" are counted.
    write(sessions = Seq(session("1", since = -600), session("2", since = -60, sessionClass = "greeter"), session("3", since = -300),
      session("4", since = -900, sessionClass = "background")))
    val since = result(logind.checkIdle()).asInstanceOf[IdleSince].since
    assertEquals(2, logind.getUserSessionCount())
    assertTrue(Duration.between(Instant.now.minusSeconds(60), since).abs.getSeconds < 5, since.toString)
  }

  @Test def blockingInhibitorsAreBlockModeLocksOfTheKind(): Unit = {
    // Only block-mode locks count. "shutdown:sleep" matches Sleep because its colon-separated list
    // contains that kind. The delay-mode sleep lock is left out, and no lock names the lid switch.
    write(inhibitors = Seq(inhibitor("shutdown:sleep"), inhibitor("sleep", mode = "delay"), inhibitor("idle")))
    assertEquals(List("shutdown:sleep"), logind.getBlockingInhibitors(Logind.InhibitLockKind.Sleep).map(_.getWhat))
    assertEquals(List("idle"), logind.getBlockingInhibitors(Logind.InhibitLockKind.Idle).map(_.getWhat))
    assertEquals(Nil, logind.getBlockingInhibitors(Logind.InhibitLockKind.HandleLidSwitch))
  }

  @Test def timersTakeTheirEarliestElapseAndSkipUnsetOnes(): Unit = {
    // "both" takes the earlier of its realtime 600 s and monotonic 60 s. "unset" has neither and
    // gets Instant.MAX, so any set timer beats it.
    write(timers = Seq(timer("unset", None), timer("both", Some(600), monotonic = Some(60)), timer("backup", Some(300)), timer("other", Some(30))))
    val timers = systemd.getActiveTimers().map(t => t.unit.getUnitName -> t).toMap
    assertEquals(Instant.MAX, timers("unset.timer").instant)
    assertTrue(Duration.between(Instant.now.plusSeconds(60), timers("both.timer").instant).abs.getSeconds < 5)
    assertEquals(Some("backup.timer"), systemd.getEarliestTimer(Seq("unset", "backup")).map(_.unit.getUnitName))
    assertEquals(None, systemd.getEarliestTimer(Seq("other.timer", "missing")))
  }

  /**
   * A hook reports with the line "SANDMANN <token>: active|idle", and its last such line wins. A
   * line carrying another token is ignored. A script that exits non-zero does not count as active
   * even after printing active. With several hooks, one active hook is enough.
   */
  @Test def hooksLastMarkerWinsAndFailuresAreNotActive(): Unit = {
    def check() = result(ActivityCheckHookDir(sandmann).checkIdle())
    val active = "echo \"SANDMANN $SANDMANN_TOKEN: active\""
    val idle = "echo \"SANDMANN $SANDMANN_TOKEN: idle\""
    assertEquals(classOf[Idle], check().getClass) // no hook dir
    assertTrue(withHooks(s"$idle\n$active")(check()).isInstanceOf[Active])
    assertEquals(classOf[Idle], withHooks(s"$active\n$idle")(check()).getClass)
    assertEquals(classOf[Idle], withHooks("echo 'SANDMANN other: active'")(check()).getClass)
    assertEquals(classOf[Idle], withHooks(s"$active\nexit 1")(check()).getClass)
    assertTrue(withHooks(idle, s"$active\nexit 1", active)(check()).isInstanceOf[Active])
  }

  @Test def hooksSeeOnlyPathWithLibexecAndTheirToken(): Unit = {
    // The source root given here decides which libexec directory is put in front of the hooks'
    // PATH.
    val sandmann = Sandmann(Configuration(Seq("-p", "--configuration-file", "/nonexistent", "--source-root", "/opt/sandmann")), dbus)
    val env = os.temp()
    // `$$` in the s-interpolator yields a literal `$`, so the shell expands the token.
    withHooks(s"env > $env\necho \"SANDMANN $$SANDMANN_TOKEN: idle\"")(result(ActivityCheckHookDir(sandmann).checkIdle()))
    // Splitting at the first "=" only keeps any "=" inside a value. PWD, SHLVL and _ are dropped
    // because sh sets them itself.
    val vars = os.read.lines(env).map(_.split("=", 2)).collect { case Array(k, v) => k -> v }.toMap -- Seq("PWD", "SHLVL", "_")
    assertEquals(Set("PATH", "SANDMANN_TOKEN"), vars.keySet)
    assertEquals(s"/opt/sandmann/libexec:${sys.env("PATH")}", vars("PATH"))
    assertEquals(12, vars("SANDMANN_TOKEN").length)
  }

  @Test def idleInformationIsTheEarliestIdleSinceDespiteFailures(): Unit = {
    val early = Instant.now.minusSeconds(600)
    val results = Seq(Success(IdleSince(Instant.now)), Failure(Exception("hook failed")), Success(Idle()), Success(IdleSince(early)))
    // The earliest IdleSince wins over plain Idle and later instants. Failures are logged and
    // skipped.
    assertEquals(early, sandmann.extractIdleInformationAndLogFailures(results).asInstanceOf[IdleSince].since)
    assertEquals(classOf[Idle], sandmann.extractIdleInformationAndLogFailures(Seq(Failure(Exception("x")), Success(Idle()))).getClass)
    // Active input is refused with IllegalArgumentException, so callers must settle activity
    // before they merge.
    assertThrows(classOf[IllegalArgumentException], () => sandmann.extractIdleInformationAndLogFailures(Seq(Success(Active()))))
  }
}
