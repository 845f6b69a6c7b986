/*
 * Exercises UtlList as an intrusive doubly linked list: elements carry their own links and can
 * report and remove themselves without the list. A single sequence builds a,b,c,d, removes b, then
 * prunes from the front until the list is empty, checking first/last, neighbours, counts and
 * rejected prune counts.
 */
package com.prilavia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.prilavia.test.UnitTest;

@UnitTest.RunIn(group = "any")
public class UtlListTest extends UnitTest {

    /**
     * An empty subclass, so all linking state and behaviour comes from UtlListElement.
     */
    private static final class Item extends UtlListElement {
    }

    /**
     * Prunes toward the end of the list (null mark) with a count that exceeds what is there, and
     * expects IllegalArgumentException.
     */
    private static void assertPruneRejected(UtlList list, int num) {
        try {
            list.prune(null, num);
            fail("expected a wrong count to be rejected");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void testLinkUnlinkAndPrune() {
        final UtlList list = UtlList.create();
        final Item a = new Item(), b = new Item(), c = new Item(), d = new Item();
        list.append(b);
        list.append(c);
        // Prepending after two appends gives the order a, b, c, d.
        list.prepend(a);
        list.append(d);
        assertEquals(4, list.count());
        // An element reports the count of the list it is linked into.
        assertEquals(4, b.count());
        assertSame(a, list.first());
        assertSame(d, list.last());
        assertSame(c, b.next());
        assertSame(b, c.previous());
        assertNull(a.previous());
        assertNull(d.next());

        // The element removes itself, and its neighbours a and c are joined directly.
        b.unlink();
        assertFalse(b.isLinked());
        assertEquals(3, list.count());
        assertSame(c, a.next());

        // From a, c, d this removes the two elements before d, leaving d as both first and only
        // element.
        list.prune(d, 2);
        assertSame(d, list.first());
        assertNull(d.previous());
        assertEquals(1, list.count());
        assertFalse(c.isLinked());
        list.prune(d, 0);
        assertSame(d, list.first());
        assertEquals(1, list.count());

        // Only d remains, so removing 2 up to the end is too many and is rejected.
        assertPruneRejected(list, 2);
        // A null mark removes up to the end, so a count of 1 removes d and empties the list.
        list.prune(null, 1);
        assertNull(list.first());
        assertEquals(0, list.count());
        assertPruneRejected(list, 1);
    }
}
