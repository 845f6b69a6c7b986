/*
 * Exercises HstrTable, which keys values by dot-separated names, where * matches one level and a
 * trailing > matches all remaining levels. It finds which stored names match a given name in
 * either direction. Names come back normalized with a leading dot, and lookups ignore case.
 */
package com.prilavia.hstr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.ListIterator;
import java.util.Map;

import org.junit.Test;

import com.prilavia.test.UnitTest;

@UnitTest.RunIn(group = "any")
public class HstrTableTest extends UnitTest {

    /**
     * Collects the matched names so they can be compared as a set.
     */
    private static LinkedHashSet<String> matches(HstrTable<String> table, String hstr) throws EHstrFormatException {
        return new LinkedHashSet<String>(table.matches(hstr).keySet());
    }

    private static LinkedHashSet<String> set(String... names) {
        return new LinkedHashSet<String>(Arrays.asList(names));
    }

    @Test
    public void testPutGetMatchRemove() throws EHstrFormatException {
        final HstrTable<String> table = new HstrTable<String>();
        // put returns the stored node, which is kept to check identity against later get and
        // remove calls.
        final HstrTable<String>.Node exact = table.put("orders.new.us", "exact");
        final HstrTable<String>.Node star = table.put("orders.*.us", "star");
        table.put("orders.>", "level");
        assertEquals(3, table.size());

        // For orders.x.us, both the * pattern and the > pattern match. Querying the exact name
        // does not return that name itself, and orders.x.eu matches only >.
        assertEquals(set(".orders.*.us", ".orders.>"), matches(table, "orders.x.us"));
        assertEquals(set(".orders.*.us", ".orders.>"), matches(table, "orders.new.us"));
        assertEquals(set(".orders.>"), matches(table, "orders.x.eu"));
        assertSame(exact, table.get("Orders.New.US"));
        assertSame(exact, table.get("orders.new.us"));
        assertEquals(".orders.new.us", exact.getName());

        // Rejected forms are an empty level, > before the last level, and a blank name.
        for (String invalid : new String[] { "a..b", "a.>.b", " " }) {
            try {
                table.put(invalid, "bad");
                fail("expected a format error for '" + invalid + "'");
            } catch (EHstrFormatException expected) {
            }
        }

        // remove returns the removed node once; a second remove finds nothing.
        assertSame(star, table.remove("orders.*.us"));
        assertNull(table.remove("orders.*.us"));
        assertNull(table.get("orders.*.us"));
        assertEquals(2, table.size());
        assertEquals(set(".orders.>"), matches(table, "orders.x.us"));
        // A wildcard query also finds the stored concrete names it covers, so orders.*.us now
        // returns > and the exact name.
        assertEquals(set(".orders.>", ".orders.new.us"), matches(table, "orders.*.us"));
    }

    @Test
    public void testIterationDumpAndClear() throws EHstrFormatException {
        final HstrTable<String> table = new HstrTable<String>(4);
        table.put("a.b", "ab");
        table.put("a.*", "astar");
        final StringBuilder names = new StringBuilder();
        // values() and fastValueIterator both give insertion order, .a.b and then .a.*.
        for (HstrTable<String>.Node node : table.values()) {
            names.append(node.getName()).append(' ');
        }
        final ListIterator<Map.Entry<String, HstrTable<String>.Node>> iterator = table.fastValueIterator();
        while (iterator.hasNext()) {
            names.append(iterator.next().getKey()).append(' ');
        }
        assertEquals(".a.b .a.* .a.b .a.* ", names.toString());

        final ByteArrayOutputStream dump = new ByteArrayOutputStream();
        table.dump(new PrintStream(dump, true));
        // The dump prints levels as a tree, showing each node's value (null for a level with no
        // entry of its own) and the names it matches; * is listed before b.
        assertEquals("\n | a {null, matches=()}\n |-- * {astar, matches=(.a.b)}\n |-- b {ab, matches=(.a.*)}\n\n", dump.toString());

        // After clear, size, lookup and matching all report an empty table.
        table.clear();
        assertEquals(0, table.size());
        assertNull(table.get("a.b"));
        assertEquals(0, table.matches("a.b").size());
    }
}
