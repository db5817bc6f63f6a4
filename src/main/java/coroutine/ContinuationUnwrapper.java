/*
 * Returns the delegate of a DelegatedContinuation when it has one; otherwise, including a null
 * delegate, returns the given continuation unchanged.
 */
package coroutine;

import continuation.ResumeCallback;
import delegation.DelegatedContinuation;

abstract class ContinuationUnwrapper {

    public static ResumeCallback unwrapDelegate(ResumeCallback continuation) {
        DelegatedContinuation wrapped;
        ResumeCallback unwrappedCont;

        wrapped = null;
        // instanceof is false for null, so a null argument comes back as null.
        if (continuation instanceof DelegatedContinuation) {
            wrapped = (DelegatedContinuation) continuation;
        }

        if ( wrapped != null) {
            unwrappedCont = wrapped.getDelegate();

            if ( unwrappedCont != null ) {
                return unwrappedCont;
            }

        }

        return continuation;
    }

}
