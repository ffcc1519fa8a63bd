/*
 * Drives the memoizing wrapper with a counting delegate. Through toString and a call counter, it
 * checks that the first a() computes and caches the value and that later calls return it without
 * calling the delegate again.
 */
package com.google.android.gms.internal.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** z_2, the shaded Suppliers.memoize. */
public class MemoizingSupplierTest {
    @Test
    public void computesOnceAndDescribesItself() {
        AtomicInteger calls = new AtomicInteger();
        w_2 delegate = new w_2() {
            @Override
            public Object a() {
                return "value" + calls.incrementAndGet();
            }

            @Override
            public String toString() {
                return "counter";
            }
        };
        // delegate is set directly. After the first a() it is replaced by y_2.u, and toString then
        // shows the cached value instead of the delegate.
        z_2 memo = new z_2();
        memo.delegate = delegate;
        assertEquals("Suppliers.memoize(counter)", memo.toString());
        assertEquals("value1", memo.a());
        assertEquals("value1", memo.a());
        // One delegate call after two reads shows the result was cached.
        assertEquals(1, calls.get());
        assertSame(y_2.u, memo.delegate);
        assertEquals("Suppliers.memoize(<supplier that returned value1>)", memo.toString());
    }
}
