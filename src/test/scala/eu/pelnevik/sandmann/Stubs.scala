/*
 * Shared test helpers for the system-bus services that answer from a JSON state file. STUB_STATE
 * and STUB_LOG must be set, or loading this object throws. Tests build JSON fragments with
 * session, inhibitor and timer, then write them as the whole state. They then either query through
 * the shared connection and the pretend-mode Sandmann, or start the program with Run. Run follows
 * only the log lines written after it starts.
 */
package eu.pelnevik.sandmann

import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder

import java.nio.charset.StandardCharsets.UTF_8

/** The stand-ins that stubs/run started: their state file, what they printed, and sandmann runs beside them. */
object Stubs {
  val state: os.Path = os.Path(sys.env("STUB_STATE"))
  val log: os.Path = os.Path(sys.env("STUB_LOG"))
  /**
   * One connection to the system bus, opened on first use and shared by every test in the JVM.
   */
  lazy val dbus = DBusConnectionBuilder.forSystemBus().build()
  /**
   * -p selects pretend mode, and the missing configuration file leaves every setting at its
   * default.
   */
  lazy val sandmann = Sandmann(Configuration(Seq("-p", "--configuration-file", "/nonexistent")), dbus)

  def session(id: String, idle: Boolean = true, since: Int = -600, sessionClass: String = "user"): String =
    // since is in seconds relative to now, so -600 means idle for the last ten minutes.
    s"""{"id": "$id", "user": "jane", "class": "$sessionClass", "idle": $idle, "idleSince": $since}"""

  def inhibitor(what: String, mode: String = "block"): String = s"""{"what": "$what", "who": "test", "why": "testing", "mode": "$mode"}"""

  def timer(name: String, realtime: Option[Int], monotonic: Option[Int] = None, persistent: Boolean = true): String =
    // None becomes a JSON null, which the timer tests read as an unset elapse time.
    s"""{"name": "$name.timer", "realtime": ${realtime.getOrElse("null")}, "monotonic": ${monotonic.getOrElse("null")}, "persistent": $persistent}"""

  def write(idle: Boolean = true, since: Int = -600, sessions: Seq[String] = Seq(session("2")), inhibitors: Seq[String] = Nil,
            timers: Seq[String] = Seq(timer("backup", Some(7200))), sleepSeconds: Int = 1): Unit =
    // The file is replaced as a whole, so each call restates all fields. The defaults are one idle
    // user session "2", no inhibitors, a backup timer 7200 s ahead and a one-second sleep.
    os.write.over(state, s"""{"idle": $idle, "idleSince": $since, "sessions": [${sessions.mkString(",")}],
      "inhibitors": [${inhibitors.mkString(",")}], "timers": [${timers.mkString(",")}], "sleepSeconds": $sleepSeconds}""")

  def eventually(seconds: Int)(condition: => Boolean): Boolean = {
    // Polls every 100 ms until the deadline. The condition is evaluated once more after the loop,
    // so a success at the last moment still counts.
    val deadline = System.nanoTime() + seconds * 1000000000L
    while (!condition && System.nanoTime() < deadline) Thread.sleep(100)
    condition
  }

  /** sandmann started with `args` in a JVM of its own, as its users start it. */
  class Run(args: Seq[String], configuration: String = "", env: Map[String, String] = Map.empty) extends AutoCloseable {
    private val out = os.temp()
    /**
     * The log is shared by all runs, so its size at start marks where this run's lines begin.
     */
    private val logStart = os.size(log).toInt
    private val configurationArgs = if configuration.isEmpty then Nil else Seq("--configuration-file", os.temp(configuration).toString)
    /**
     * Maven Surefire's test class path is used when it is set, otherwise the JVM's own class path.
     */
    private val classPath = sys.props.getOrElse("surefire.test.class.path", sys.props("java.class.path"))
    /**
     * os.proc flattens both Seqs into separate arguments. stderr is merged into the same temp file
     * as stdout.
     */
    val process = os.proc("java", "-cp", classPath, "eu.pelnevik.sandmann.Sandmann", args, configurationArgs)
      .spawn(env = env, stdout = out, mergeErrIntoOut = true)

    def output: String = os.read(out)
    def stubs: String = new String(os.read.bytes(log).drop(logStart), UTF_8)
    def saw(text: String, seconds: Int = 20): Boolean = eventually(seconds)(output.contains(text) || stubs.contains(text))
    /**
     * A zero grace period kills the JVM at once instead of waiting for it to exit.
     */
    override def close(): Unit = process.destroy(shutdownGracePeriod = 0)
  }
}
