// Stand-in for the measurement SDK core (obfuscated name): a() queues a call on its executor; userId is what setUserId stored.
package com.google.android.gms.internal.measurement;

import java.util.concurrent.Executor;

public final class B3_2 {
    private final Executor executor;
    public volatile String userId;

    public B3_2(Executor executor) {
        this.executor = executor;
    }

    public void a(m3_2 call) {
        executor.execute(call);
    }
}
