package com.prilavia.util;

/**
 * A non-thread safe class for managing a doubly linked list with no max size, using 
 * {@link UtlListElement}s as its elements.
 * <p>
 * To iterate the list use first() and next.
 * <p> 
 * <b>Note:</b> List elements are entities in their own right and may belong to only one list at a time. Attempts to
 * add an element to more than one list will result in its unlinkage from the existing list it belongs to and
 * result in incorrect behavior.
 * 
 * @see UtlListElement
 */
public class UtlList extends UtlListElement {

    /**
     * Creates an instance of the class.
     */
    protected UtlList() {
        // The list object is its own sentinel. next is the first element, prev is the last, head
        // is this, and count is held here. An empty list points to itself.
        clear();
    }

    /**
     * Creates an instance of the list.
     * 
     * @return A new list.
     */
    public static UtlList create() {
        return new UtlList();
    }

    /**
     * Inserts the given element to the head of the list
     * 
     * @param element
     *            The element to add to the list.
     */
    public final void prepend(UtlListElement element) {
        // Inserting right after the sentinel makes the element first.
        insertAfter(element);
    }

    /**
     * Appends the given element to the end of the list
     * 
     * @param element
     *            The element to add to the list.
     */
    public final void append(UtlListElement element) {
        // Inserting right before the sentinel makes the element last, because the ring closes back
        // at the list.
        insertBefore(element);
    }

    /**
     * Gets the first element of the list or null if the list is empty. This will typically be the
     * one inserted with prepend but, as this list is not thread-safe, callers should not assume
     * this.
     * 
     * @return The first element of the list or null if the list is empty.
     */
    public final UtlListElement first() {
        return next();
    }

    /**
     * Gets the last element of the list or null if the list is empty. This will typically be the
     * one inserted with append but, as this list is not thread-safe, callers should not assume
     * this.
     * 
     * @return The last element of the list or null if the list is empty.
     */
    public final UtlListElement last() {
        return previous();
    }

    /**
     * Prunes the given number of list element, starting with the first list element and terminating
     * when the given element is reached.
     * 
     * @param element
     *            The element demarcating the terminating point of the prune operation.
     * @param num
     *            The expected number of elements being pruned.
     */
    public final void prune(UtlListElement element, int num) {
        // Removes the run from first() up to but not including element. num is not checked against
        // that run, except when the whole list is pruned.
        if (count > 0) {
            // The first element pruned, where the removed chain starts.
            UtlListElement next = this.next;
            if (element == null) {
                if (num != count) {
                    throw new IllegalArgumentException(
                            "request to prune the full list with an invalid element count (exp=" + count
                                    + ", actual=" + num + ")");
                }
                // Whole-list prune: both ends of the removed chain are set to null so it no longer
                // loops back to this list.
                prev.next = null;
                next.prev = null;
                clear();
            } else {
                // The removed chain becomes null-terminated at both ends, and element becomes the
                // new first. The chain's end is cut first, so an element that is already first
                // prunes nothing.
                element.prev.next = null;
                next.prev = null;
                this.next = element;
                element.prev = this;
                // count is reduced by the caller's num, so a wrong num leaves count out of step
                // with the links.
                count -= num;
            }
            // Pruned elements leave with no list, so they no longer count as linked.
            for (UtlListElement pruned = next; pruned != null && pruned != element; pruned = pruned.next) {
                pruned.head = null;
            }
        } else if (num != 0) {
            // An empty list accepts only num 0.
            throw new IllegalArgumentException("request to prune an empty list with an invalid element count (exp="
                    + count + ", actual=" + num + ")");
        }
    }

    /**
     * Clears the list.
     */
    public final void clear() {
        prev = this;
        next = this;
        head = this;
        count = 0;
    }

    public String toString() {
        return "list" + hashCode() + "<count=" + count() + ">";
    }
}
