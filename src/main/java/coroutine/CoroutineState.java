/*
 * Has one constant, so a caller compares a returned value against COROUTINE_SUSPENDED to tell
 * suspension from a real result.
 */
package coroutine;

/**
 * The marker a suspending call returns when it suspended.
 */
public enum CoroutineState {
    COROUTINE_SUSPENDED
}
