/*
 * Checks the two BrightFuture combinators with Promises that the test completes by hand, so the
 * test controls when each future finishes. Each result is awaited for at most ten seconds.
 */
package eu.pelnevik

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.*
import scala.concurrent.{Await, Future, Promise}
import scala.util.{Failure, Success}

class BrightFutureTest {
  private val error = Exception("failed")
  private def result[T](f: Future[T]): T = Await.result(f, 10.seconds)

  @Test def joinWaitsForAllResultsInTheirOrder(): Unit = {
    val late = Promise[Int]()
    // After 100 ms the joined future must still be pending because `late` is open. Results keep
    // the input order, not the order in which they completed, and failures come back as values.
    val joined = BrightFuture.join(Seq(Future.failed(error), late.future, Future.successful(1)))
    Thread.sleep(100)
    assertFalse(joined.isCompleted)
    late.success(2)
    assertEquals(Seq(Failure(error), Success(2), Success(1)), result(joined))
    // An empty input gives an already completed empty Seq.
    assertEquals(Seq.empty, result(BrightFuture.join(Seq.empty[Future[Int]])))
  }

  @Test def firstCompletedOfEndsEarlyOnAMatchOrReturnsAllResults(): Unit = {
    val pending = Promise[Int]()
    val even: PartialFunction[scala.util.Try[Int], String] = { case Success(n) if n % 2 == 0 => s"even $n" }
    // The value 4 matches `even`, so Left comes back even though `pending` never completes; a
    // match does not wait for the rest.
    assertEquals(Left("even 4"), result(BrightFuture.firstCompletedOf(Seq(Future.successful(1), pending.future, Future.successful(4)))(even)))
    // When nothing matches, Right holds every Try in input order. It waits for the delayed 3 and
    // includes the failure.
    assertEquals(Right(Seq(Success(1), Failure(error), Success(3))),
      result(BrightFuture.firstCompletedOf(Seq(Future.successful(1), Future.failed(error), Future { Thread.sleep(100); 3 }))(even)))
    assertEquals(Right(Seq.empty), result(BrightFuture.firstCompletedOf(Seq.empty[Future[Int]])(even)))
  }
}
