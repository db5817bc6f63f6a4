// Small stand-in for the Fetch 2 download library, written for this project.
package com.tonyodev.fetch2core;

/** Callback receiving one result. */
public interface Func<R> {
    void call(R result);
}
