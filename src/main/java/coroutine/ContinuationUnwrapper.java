package coroutine;

import continuation.ResumeCallback;
import delegation.DelegatedContinuation;

abstract class ContinuationUnwrapper {

    /**
     * Returns the inner delegate of a DelegatedContinuation when it is non-null. Any other input,
     * including null, comes back unchanged.
     */
    public static ResumeCallback unwrapDelegate(ResumeCallback $this$unwrapDelegate) {
        DelegatedContinuation wrapped;
        ResumeCallback unwrappedCont;

        wrapped = null;
        if ( $this$unwrapDelegate instanceof DelegatedContinuation == true ) {
            wrapped = ( DelegatedContinuation )( $this$unwrapDelegate );
        }

        if ( wrapped != null) {
            unwrappedCont = wrapped.getDelegate();

            if ( unwrappedCont != null ) {
                return unwrappedCont;
            }

        }

        return $this$unwrapDelegate;
    }

}
