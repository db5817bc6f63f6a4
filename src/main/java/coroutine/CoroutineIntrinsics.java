/*
 * Public entry point that forwards to the package-private helpers for unwrapping delegated
 * continuations and reading the suspended marker.
 */
package coroutine;

import continuation.ResumeCallback;

public abstract class CoroutineIntrinsics extends SuspendIntrinsics {

    public static  ResumeCallback unwrapDelegate(ResumeCallback continuation) {
        return ContinuationUnwrapper.unwrapDelegate(continuation);
    }

    public static Object getCoroutineSuspended() {
        return SuspendIntrinsics.getCoroutineSuspended();
    }

}
