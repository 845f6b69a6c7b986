/*
 * Runs a UtlConcurrentRingBuffer between a producer (the test thread) and one consumer thread.
 * Each slot is a reusable long[1] made by the factory. A writer claims a slot with nextWrite,
 * fills it and publishes it with write. A reader claims a slot with nextRead, reads it and
 * releases it with read. The tests check ordering, full-buffer counting, the drained state and
 * argument checks.
 */
package com.prilavia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.prilavia.test.UnitTest;

@UnitTest.RunIn(group = "any")
public class UtlConcurrentRingBufferTest extends UnitTest {

    /**
     * Both the slot array and every slot item come from here, and each item holds one long value.
     */
    private static final UtlConcurrentRingBuffer.ItemFactory<long[]> FACTORY = new UtlConcurrentRingBuffer.ItemFactory<long[]>() {
        public long[][] createItemArray(int size) { return new long[size][]; }
        public long[] createItem() { return new long[1]; }
    };

    /**
     * Passes only if the call throws IllegalArgumentException; returning normally fails the test.
     */
    private static void assertRejected(Runnable call) {
        try {
            call.run();
            fail("expected an IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void testProducerAndConsumerThreads() throws Exception {
        // A capacity of 2 against 100 items, with a delayed consumer, makes the producer hit a
        // full buffer repeatedly, which numFulls records.
        final UtlConcurrentRingBuffer<long[]> buffer = UtlConcurrentRingBuffer.create(2, FACTORY);
        final List<Long> consumed = new ArrayList<Long>();
        final Thread consumer = new Thread() {
            public void run() {
                try {
                    // Lets the producer fill the buffer and block first.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // Returning here leaves fewer than 100 values, so the size assertion fails
                    // instead of the test hanging.
                    return;
                }
                while (consumed.size() < 100) {
                    // A negative slot means nothing is ready to read, so the consumer yields and
                    // tries again.
                    final long slot = buffer.nextRead();
                    if (slot < 0) {
                        Thread.yield();
                        continue;
                    }
                    // The value is copied out before read(slot) releases the slot, because once
                    // released the producer may overwrite it.
                    consumed.add(buffer.get(slot)[0]);
                    buffer.read(slot);
                }
            }
        };
        consumer.start();
        for (long i = 0; i < 100; i++) {
            final long slot = buffer.nextWrite();
            buffer.get(slot)[0] = i;
            buffer.write(slot);
        }
        // The timeout bounds the wait if the consumer stalls, and the count check then reports the
        // failure.
        consumer.join(10000);
        assertEquals(100, consumed.size());
        // Values arrive in the order they were written, 0 through 99.
        for (int i = 0; i < 100; i++) {
            assertEquals(i, consumed.get(i).longValue());
        }
        assertTrue(buffer.numFulls() > 0);
        // Once drained, the buffer is empty and nextRead returns -1 rather than blocking.
        assertEquals(0, buffer.length());
        assertEquals(-1, buffer.nextRead());
        // Slot 99 is not claimed at this point, so both get and write are expected to reject it.
        assertRejected(() -> buffer.get(99));
        assertRejected(() -> buffer.write(99));
    }

    @Test
    public void testCreateRejectsBadArguments() {
        // A capacity of 0 and a null factory are both rejected.
        assertRejected(() -> UtlConcurrentRingBuffer.create(0, FACTORY));
        assertRejected(() -> UtlConcurrentRingBuffer.create(1, null));
    }
}
