// Stand-in for Play services' TaskCompletionSource, backed by a Guava SettableFuture.
package tasks;

import com.google.common.util.concurrent.SettableFuture;

public final class CompletionSource {
    public final SettableFuture<Object> task = SettableFuture.create();

    public void setResult(Object result) {
        // Play services throws DuplicateTaskCompletionException, an IllegalStateException
        // subclass, here.
        if (!task.set(result)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public void setException(Exception error) {
        if (!task.setException(error)) {
            throw new IllegalStateException("Task is already complete");
        }
    }
}
