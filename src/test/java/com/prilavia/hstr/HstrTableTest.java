package com.prilavia.hstr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;

import com.prilavia.test.UnitTest;

@UnitTest.RunIn(group = "any")
public class HstrTableTest extends UnitTest {

    private static LinkedHashSet<String> matches(HstrTable<String> table, String hstr) throws EHstrFormatException {
        return new LinkedHashSet<String>(table.matches(hstr).keySet());
    }

    private static LinkedHashSet<String> set(String... names) {
        return new LinkedHashSet<String>(Arrays.asList(names));
    }

    @Test
    public void testPutGetMatchRemove() throws EHstrFormatException {
        final HstrTable<String> table = new HstrTable<String>();
        final HstrTable<String>.Node exact = table.put("orders.new.us", "exact");
        final HstrTable<String>.Node star = table.put("orders.*.us", "star");
        table.put("orders.>", "level");
        assertEquals(3, table.size());

        assertEquals(set(".orders.*.us", ".orders.>"), matches(table, "orders.x.us"));
        assertEquals(set(".orders.*.us", ".orders.>"), matches(table, "orders.new.us"));
        assertEquals(set(".orders.>"), matches(table, "orders.x.eu"));
        assertSame(exact, table.get("Orders.New.US"));
        assertSame(exact, table.get("orders.new.us"));
        assertEquals(".orders.new.us", exact.getName());

        for (String invalid : new String[] { "a..b", "a.>.b", " " }) {
            try {
                table.put(invalid, "bad");
                fail("expected a format error for '" + invalid + "'");
            } catch (EHstrFormatException expected) {
            }
        }

        assertSame(star, table.remove("orders.*.us"));
        assertNull(table.remove("orders.*.us"));
        assertNull(table.get("orders.*.us"));
        assertEquals(2, table.size());
        assertEquals(set(".orders.>"), matches(table, "orders.x.us"));
        assertEquals(set(".orders.>", ".orders.new.us"), matches(table, "orders.*.us"));
    }
}
