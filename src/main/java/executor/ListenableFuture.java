/*
 * A Future extended with a method that takes a Runnable and an Executor.
 */
package executor;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public interface ListenableFuture extends Future {

    void execute(Runnable runnable, Executor executor);
}
