package eu.pelnevik.sandmann

import java.time.Duration

import eu.pelnevik.BrightFuture

import scala.concurrent.{ExecutionContext, Future, blocking}
import scala.util.{Success, Try}

/**
  * IdleCheck based on an activity-check.d hook dir.
  */
class ActivityCheckHookDir(sandmann: Sandmann) extends IdleCheck(sandmann) {

  val activityCheckHookDir = os.root / "etc" / "sandmann" / "activity-check.d"
  val sandmannLibexecDir = config.cli.sourceRoot.map(_ / "libexec").getOrElse(os.root / "usr" / "libexec" / "sandmann")

  override def checkIdle()(implicit ec: ExecutionContext): Future[IdleCheck.Result] = {
    // A missing hook dir means idle, not an error.
    if (!activityCheckHookDir.toIO.isDirectory) {
      logger.debug(s"Hook dir $activityCheckHookDir does not exist, returning idle")
      Future(new IdleCheck.Idle)
    } else {
      // scalafmt: { maxColumn = 300 }

      // Add relative `libexec/` dir from sandmann install location root to PATH
      val envPathOrig = sys.env.get("PATH").getOrElse("")
      val envPathNew = s"$sandmannLibexecDir:$envPathOrig"

      // Random per-invocation-token to uniquely identify our invocations of the activity-check hooks.
      val token = scala.util.Random.alphanumeric.take(12).mkString
      val idleMatch = s"SANDMANN ${token}: idle"
      val activeMatch = s"SANDMANN ${token}: active"

      val env = Map(
        "PATH" -> envPathNew,
        "SANDMANN_TOKEN" -> token
      )

      val futures: Seq[Future[IdleCheck.Result]] = os
        .list(activityCheckHookDir)
        .filter(_.toIO.canExecute)
        .view
        .map(hook =>
          Future {
            logger.debug(s"Invoking ${hook}")
            val res = blocking {
              // With propagateEnv off, hooks see only PATH and SANDMANN_TOKEN; each hook may run
              // at most one minute, and blocking lets the pool add threads meanwhile.
              os.proc(hook).call(env = env, timeout = Duration.ofMinutes(1).toMillis, propagateEnv = false)
            }

            val stdout = res.out.text()
            val exitStatus = res.exitCode
            lazy val stderr = res.err.text() // Lazy as we might not need it

            // A non-zero exit fails this hook's future, so it can never count as Active.
            if (res.exitCode != 0) {
              throw new Exception(s"${hook}: returned failure exit status ${exitStatus}.\nstdout:\n${stdout}\nstderr:\n${stderr}")
            }

            // Use the *last* matching line as result
            val hookResult = stdout.linesIterator.toSeq
              .reverse
              .collectFirst({
                case `idleMatch`   => new IdleCheck.Idle
                case `activeMatch` => new IdleCheck.Active
              })

            logger.debug(s"${hook}: returned hook result ${hookResult}.\nstdout:\n${stdout}\nstderr:\n${stderr}")

            // Output without either marker is a failure, not an idle result.
            hookResult.getOrElse(throw new Exception(s"${hook}: did not include any activity-check marker"))

          }
        )
        .toSeq // Future[T] are eager, so the hooks have already been started at this point

      val future: Future[Either[IdleCheck.Active, Seq[Try[IdleCheck.Result]]]] =
        // A single hook reporting Active yields Left; all other outcomes, including failures,
        // arrive as Try values in Right.
        BrightFuture.firstCompletedOf(futures) { case Success(active: IdleCheck.Active) => active }

      future.map {
        case Left(active) => active
        case Right(nonActiveResults) =>
          sandmann.extractIdleInformationAndLogFailures(nonActiveResults)
      }
    }
  }
}
