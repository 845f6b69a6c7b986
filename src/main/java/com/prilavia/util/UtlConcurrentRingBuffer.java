package com.prilavia.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A <i>not</i> lock-free, fixed-size single-producer-single-consumer ring-buffer that avoids all 
 * memory allocations after construction.
 * <p>
 * Example Usage:
 * <pre>
 *    // Define class to store in buffer
 *    public class MyObj {
 *        public int x, y;
 *    }
 * 
 *    // Create buffer
 *     UtlConcurrentRingBuffer<MyObj> buffer = UtlConcurrentRingBuffer.create(
 *        2, // two slots
 *        new UtlConcurrentRingBuffer.ItemFactory<MyObj>() {
 *             public MyObj[] createItemArray(int size) { return new MyObj[size]; }  
 *             public MyObj createItem() { return new MyObj(); }
 *        });
 * 
 *    // Write two objects
 *    long slot1 = buffer.nextWrite();   // blocks if full
 *    MyObj item1 = buffer.get(slot1);   // same as buffer[slot1 % bufferSize]
 *    item1.x = 1; item1.y = 2;
 *    buffer.write(slot1);               // release 1st slot to consumers
 * 
 *    long slot2 = buffer.nextWrite(); 
 *    MyObj item2 = buffer.get(slot2); 
 *    item2.x = 3; item2.y = 4;
 *    buffer.write(slot2);
 *    
 *    // Try to write third - will block until space freed by consumer
 *    long slot3 = buffer.nextWrite();
 *    MyObj item3 = buffer.get(slot3);
 *           
 *    // Somewhere else, in a separate thread, consume the object
 *    long rslot1 = buffer.nextRead();       // returns -1 if there's nothing to read
 *    MyObj item = buffer.get(rslot1);
 *    int product = item.x * 100 + item.y;   // consume the item
 *    buffer.read(rslot1);                   // make the space available
 *    
 * </pre>
 * 
 * @param <T>
 *            The type of items to add to the ring buffer.
 */
public final class UtlConcurrentRingBuffer<T> {

    /**
     * Defines a factory used to instantiate the items and the item array used by a buffer.
     * 
     * @param <T>
     *            The type of the items.
     */
    public interface ItemFactory<T> {
        /**
         * Creates an array of the given size.
         * 
         * @param size
         *            The size of the array.
         * 
         * @return The array.
         */
        public T[] createItemArray(int size);

        /**
         * Creates an item of the type of the array to add to it.
         * 
         * @return The item.
         */
        public T createItem();
    }

    /**
     * Items are created once and reused; slot n always maps to buffer[n % size()], so callers
     * overwrite the fields of existing items rather than storing new ones.
     */
    private final T[] buffer;
    /**
     * head counts slots released by write() and tail counts slots freed by read(). Both only grow,
     * and head - tail stays within 0..size() when there is one producer and one consumer.
     */
    private final AtomicLong head;
    private final AtomicLong tail;
    private final AtomicLong numFulls;
    /**
     * Set only while a producer is blocked in nextWrite(), so read() takes the monitor only when
     * someone may be waiting.
     */
    private volatile boolean waiting;

    private UtlConcurrentRingBuffer(int size, ItemFactory<T> factory) {
        // create array and pre-populate it
        buffer = factory.createItemArray(size);
        
        // prepare array
        for (int i = 0; i < size; i++) {
            buffer[i] = factory.createItem();
        }

        // init cursors
        head = new AtomicLong(0);
        tail = new AtomicLong(0);
        numFulls = new AtomicLong(0);
    }

    /**
     * Creates an instance of the ring buffer.
     * 
     * @param size
     *            The number of slots in the buffer.
     * @param factory
     *            A factory to use to create the array of concrete type T to be used to store buffer
     *            slot contents.
     * @return The instance of the ring buffer.
     */
    public static <T> UtlConcurrentRingBuffer<T> create(int size, ItemFactory<T> factory) {
        // A size of zero would leave hasSpace() false forever and make slot % size divide by zero.
        if (size <= 0) {
            throw new IllegalArgumentException("size must be > 0");
        }

        if (factory == null) {
            throw new IllegalArgumentException("factory cannot be null");
        }

        return new UtlConcurrentRingBuffer<T>(size, factory);
    }

    private final boolean hasSpace() {
        return length() < buffer.length;
    }

    /**
     * Gets the index of the slot that will be returned the next time {@link #nextWrite()} is
     * called.
     * 
     * @return The index of the slot that will be returned the next time {@link #nextWrite()} is
     *         called.
     */
    public final long head() {
        return head.get();
    }


    /**
     * Gets the index of the slot that will be returned the next time {@link #nextRead()} is
     * called.
     * 
     * @return The index of the slot that will be returned the next time {@link #nextRead()} is
     *         called.
     */
    public final long tail() {
        return tail.get();
    }

    /**
     * Gets the number of slots in the buffer.
     * <p>
     * <b>Note:</b> This is the same as bufferSize of the backing array used to implement the ring
     * buffer.
     * 
     * @return The number of slots in the buffer.
     */
    public final int size() {
        return buffer.length;
    }

    /**
     * Gets the number of slots in the buffer that have been written but not yet read.
     * 
     * @return The number of slots in the buffer that have been written but not yet read.
     */
    public final int length() {
        // The int cast is exact because the difference never exceeds size(). For example, head 7
        // and tail 5 gives 2.
        return (int)(head.get() - tail.get());
    }

    /**
     * Gets the value of the slot associated with the given index.
     * 
     * @param slot
     *            The index of the slot to return. The slot <b>must</b> have been retrieved via a
     *            previous call to {@link #nextWrite()} or {@link #nextRead()}.
     * @return The value of the slot.
     */
    public final T get(long slot) {
        // Only the current head or tail is accepted, so a slot already released by write() or
        // read() is rejected.
        if (head.get() != slot && tail.get() != slot) {
            throw new IllegalArgumentException("slot must be value returned by nextWrite() or nextRead()");
        }

        // Cursors start at 0 and only increase, so the modulo is never negative. For example, with
        // size 4, slot 6 maps to index 2.
        return buffer[(int)(slot % buffer.length)];
    }

    /**
     * Reserves the next write slot, blocking if there are no slots currently available.
     * <p>
     * <b>Note:</b> That visibility of the item by consumers is not made available until this slot
     * is released with {@link #write(long)}.
     * 
     * @return The index of the next write slot.
     */
    public final long nextWrite() {
        // The outer loop re-checks after waking, and numFulls grows once per wait round, not once
        // per call.
        while (!hasSpace()) {
            numFulls.incrementAndGet();
            // waiting is set before the inner hasSpace() check. A read that frees space is then
            // either seen by that check or sees waiting and notifies, so the wakeup is not lost.
            waiting = true;
            try {
                synchronized(this) {
                    while (!hasSpace()) {
                        try {
                            // An interrupt does not end the wait. The loop keeps waiting until
                            // space is freed.
                            this.wait();
                        } catch(InterruptedException swallowed) {}
                    }
                }
            } finally {
                waiting = false;
            }
        }
        
        // head is not advanced here, so repeated calls return the same slot until write() releases
        // it.
        return head.get();
    }

    /**
     * Releases the given written slot to consumers.
     * 
     * @param slot
     *            The index of the slot to be written. The slot <b>must</b> have been retrieved via
     *            a previous call to {@link #nextWrite()}.
     */
    public final void write(long slot) {
        if (head.get() != slot) {
            throw new IllegalArgumentException("slow must be value returned by next()");
        }

        // The atomic increment publishes the item's fields to a consumer that later reads head
        // through length().
        head.incrementAndGet();
    }


    /**
     * Gets the index of the next slot to be consumed from the ring buffer. 
     * 
     * @return The index of the slot to consume or -1 if none available.
     */
    public final long nextRead() {
        // This never blocks. -1 is returned when empty and must not be passed to get().
        if (length() == 0) {
            return -1;
        } 
        
        return tail.get();
    }

    /**
     * Frees up the slot to be written to by a producer.
     * 
     * @param slot
     *            The index of the slot that was consumed. The slot <b>must</b> have been
     *            retrieved via a previous call to {@link #nextRead()}.
     */
    public final void read(long slot) {
        if (tail.get() != slot) {
            throw new IllegalArgumentException("slot must be value returned by nextRead()");
        }

        // tail is advanced before waiting is checked, so a woken producer's hasSpace() sees the
        // freed slot.
        tail.incrementAndGet();
        if (waiting) {
            synchronized(this) {
                // At most one producer waits, so notify() is enough.
                this.notify();
            }
        }
    }
    
    /**
     * Gets the number of times a write had to wait for capacity on the buffer.
     * 
     * @return The number of times a write had to wait for capacity on the buffer.
     */
    public final long numFulls() {
        return numFulls.get();
    }
}
