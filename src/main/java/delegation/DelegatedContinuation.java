/*
 * Holds one ResumeCallback fixed at construction and hands it back through getDelegate, adding no
 * behaviour of its own.
 */
package delegation;

import continuation.ResumeCallback;

/**
 * A ResumeCallback that wraps another one.
 */
public class DelegatedContinuation implements ResumeCallback {
    private final ResumeCallback delegate;

    public DelegatedContinuation(ResumeCallback delegate) {
        this.delegate = delegate;
    }

    public ResumeCallback getDelegate() {
        return delegate;
    }
}
