// Stand-in for Guava's ImmediateFuture.NULL: an already completed future with a null value.
package app.concurrent;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class CompletedFuture {
    public static final ListenableFuture<Object> NULL_VALUE = Futures.immediateFuture(null);
}
