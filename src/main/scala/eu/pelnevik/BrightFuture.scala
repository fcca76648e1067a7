package eu.pelnevik

import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger}

import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.{Success, Try}

/**
 * Both methods complete once a counter starting at Int.MaxValue reaches exactly zero, which
 * registration alone can never cause.
 */
object BrightFuture {
  /**
   * Asynchronously and non-blockingly returns a new `Future` that completes once all futures
   * in the list are completed, no matter if they completed as a success or as a failure.
   *
   * @param futures The `Future`s to wait for.
   * @return A new `Future` to the results of all `Future`s in the list, in their original order.
   */
  final def join[T](futures: Seq[Future[T]])(implicit executor: ExecutionContext): Future[Seq[Try[T]]] = {
    // Each future is visited once through this iterator; `futures` itself is traversed again only
    // once all have completed.
    val i = futures.iterator
    // An empty sequence yields an empty list of results at once.
    if (!i.hasNext) Future.successful(Seq.empty)
    else {
      val p = Promise[Seq[Try[T]]]()
      val counter = new AtomicInteger(Int.MaxValue)
      def decrement(delta: Int): Unit = {
        // Only the caller that brings the counter to exactly zero completes the promise. By then
        // every future has completed, so `value.get` cannot fail.
        if (counter.getAndAdd(-delta) == delta) p.tryComplete(Success(futures.map(f => f.value.get)))
      }
      var requiredSignalCount = 0
      while (i.hasNext) {
        i.next().onComplete { _ =>
          decrement(1)
        }
        requiredSignalCount += 1
      }
      // This needs to be called before the onComplete callbacks above get a chance to hit zero and complete the promise.
      // Otherwise a future may finish with an early exit before recognizing the early exit condition.
      val delta = Int.MaxValue - requiredSignalCount
      // With 3 futures the callbacks subtract 3 and this subtracts Int.MaxValue - 3, so zero is
      // reached only after both registration and all callbacks are done.
      decrement(delta)
      p.future
    }
  }

  final def firstCompletedOf[T, U](futures: Seq[Future[T]])(predicate: PartialFunction[Try[T], U])(implicit executor: ExecutionContext): Future[Either[U, Seq[Try[T]]]] = {
    val i = futures.iterator
    // Handle the special case of an empty `futures` sequence
    if (! i.hasNext)
      // With no futures there is nothing that could match, so the result is an empty list of
      // results.
      return Future(Right(Seq.empty))

    // The idea is to let all Futures run to completion, but get an early completion signal
    val p = Promise[Either[U, Seq[Try[T]]]]()
    val counter = new AtomicInteger(Int.MaxValue)
    val predicateMatched: AtomicBoolean = new AtomicBoolean(false)

    def decrement(delta: Int): Unit = {
      // `isCompleted` skips building the result list when a predicate match has already completed
      // the promise.
      if (counter.getAndAdd(-delta) == delta && ! p.isCompleted) {
        // We've been through all the futures, and thus have a complete list of futures results.
        // Generate and return it.
        p.tryComplete(Success(Right(futures map { f => f.value.get})))
      }
    }
    def completeHandler(t: Try[T]): Unit = {
      val completeWithT: Boolean = if (predicate.isDefinedAt(t)) {
        val predicateAlreadyMatched: Boolean = predicateMatched.getAndSet(true)
        if (! predicateAlreadyMatched) {
          // The described T matches the predicate and we're the first future to find out about it.
          // getAndSet() returns false only for the first caller, so we can use this
          // as a leader election
          val res: U = predicate.apply(t)
          // The winner never decrements, so the counter cannot reach zero and `Right` is never
          // produced afterwards.
          p.tryComplete(Success(Left(res)))
          // In either case, we don't decrement the counter in this case because we've already completed.
          true
        } else {
          // A different future matched the predicate, so we're too late and need to decrement the counter
          false
        }
      } else {
        // We're not the match the predicate, so just decrement the counter
        false
      }
      if (! completeWithT ) {
        // We are not the leader election winner, let the other thread complete the promise
        // and just signal that we've finished
        decrement(1)
      }
    }
    var requiredSignalCount = 0
    var earlyExit = false
    // Once a match is seen, the remaining futures get no callback, because the result is already
    // decided.
    while (! earlyExit && i.hasNext) {
      if (predicateMatched.get()) {
        earlyExit = true
      } else {
        i.next().onComplete(completeHandler)
        requiredSignalCount += 1
      }
    }
    // This needs to be called before the onComplete callbacks above get a chance to hit zero and complete the promise.
    // Otherwise a future may finish with an early exit before recognizing the early exit condition.
    if (! earlyExit) {
      val delta = Int.MaxValue - requiredSignalCount
      decrement(delta)
    }
    p.future
  }
}
