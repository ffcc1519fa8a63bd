// Stand-in for Guava's AsyncCallable as the sequencer uses it: call() declares no checked exception.
package app.concurrent;

import com.google.common.util.concurrent.AsyncCallable;
import com.google.common.util.concurrent.ListenableFuture;

public interface AsyncWork extends AsyncCallable<Object> {
    @Override
    ListenableFuture call();
}
