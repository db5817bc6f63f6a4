/*
 * Exposes the shared CoroutineState suspension marker to subclasses in this package.
 */
package coroutine;

abstract class SuspendIntrinsics extends ContinuationUnwrapper {

    public static Object getCoroutineSuspended() {
        return CoroutineState.COROUTINE_SUSPENDED;
    }

}
