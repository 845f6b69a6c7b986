package com.prilavia.util;

/**
 * An abstract class providing a doubly linked list element.
 * 
 * @see UtlList
 */
public abstract class UtlListElement {

    /**
     * @hidden Field is public as it is used by {@link UtlList}.
     */
    public UtlListElement head;

    /**
     * @hidden Field is public as it is used by {@link UtlList}.
     */
    public UtlListElement next;

    /**
     * @hidden Field is public as it is used by {@link UtlList}.
     */
    public UtlListElement prev;
    
    /**
     * @hidden Field is public as it is used by {@link UtlList}.
     */
    public int count;
    
    /**
     * Creates an instance of the class.
     */
    protected UtlListElement() {
        wipe();
    }
    
    /**
     * @hidden Method is public as it is used by {@link UtlList}.
     */
    public final void wipe() {
        prev = null;
        next = null;
        head = null;
        // Plain elements keep count -1; only a list's count is meaningful, and count() reads it
        // through head.
        count = -1;
    }
    
    /**
     * @hidden Method is public as it is used by {@link UtlList}.
     */
    public final void insertBefore(UtlListElement element) {
        // The element is spliced between prev and this. element.prev must be set before it is
        // dereferenced on the next line.
        element.prev = prev;
        element.next = this;
        element.prev.next = element;
        prev = element;

        // The new element shares this element's list and bumps that list's count.
        element.head = head;
        head.count++;
    }

    /**
     * @hidden Method is public as it is used by {@link UtlList}.
     */
    public final void insertAfter(UtlListElement element) {
        element.next = next;
        element.prev = this;
        element.next.prev = element;
        next = element;

        element.head = head;
        head.count++;
    }
    
    /**
     * Checks if the element is linked into a list.
     * 
     * @return True if it is, false otherwise
     */
    public final boolean isLinked() {
        return head != null;
    }
    
    /**
     * Unlinks the element from its list.
     */
    public final void unlink() {
        // Calling this on an unlinked element does nothing.
        if (head != null) {
            // drop self
            prev.next = next;
            next.prev = prev;
            head.count--;
            
            // mark as unlinked.
            this.prev = null;
            this.next = null;
            this.head = null;
        } 
    }
    
    /**
     * Gets the next element in the list.
     * 
     * @return The next element in the list.
     */
    public final UtlListElement next() {
        // Returns null on reaching the sentinel, so iteration stops at the list's end instead of
        // cycling.
        return (next == head) ? null : next;
    }
    
    /**
     * Gets the previous element in the list.
     * 
     * @return The previous element in the list.
     */
    public final UtlListElement previous() {
        return (prev == head) ? null : prev;
    }
    
    /**
     * Gets the number of elements in the list.
     * 
     * @return The number of elements in the list.
     */
    public final int count() {
        // Requires head to be set, which means calling it on a list or a linked element.
        return head.count;
    }
    
    @Override
    protected Object clone() throws CloneNotSupportedException {
        final UtlListElement clonee = (UtlListElement)super.clone();
        // The copy is wiped so it is not linked into the original's list.
        clonee.wipe();
        return clonee;
    }
}
