/*
 * Checks UtlProps typed lookups from Properties and from Object maps, its comma-separated
 * serialize/deserialize format and prefix-based sub-property extraction. Each typed getter takes a
 * default whose type selects the conversion, and falls back to that default when a value is
 * missing or cannot be converted.
 */
package com.prilavia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.Test;

import com.prilavia.test.UnitTest;

@UnitTest.RunIn(group = "any")
public class UtlPropsTest extends UnitTest {

    @Test
    public void testTypedValuesFromProperties() {
        final Properties props = new Properties();
        props.setProperty("int", " 12 ");
        props.setProperty("bad", "x");
        props.setProperty("big", "300");
        props.setProperty("flag", "TRUE");
        // The surrounding spaces are trimmed before parsing, and the plain string getter also
        // returns the trimmed text.
        assertEquals(12, UtlProps.getValue(props, "int", 0));
        assertEquals("12", UtlProps.getValue(props, "int"));
        assertEquals(5, UtlProps.getValue(props, "bad", 5));
        // 300 is outside the byte range -128..127, so the default 1 comes back, while as a short
        // it fits and parses.
        assertEquals(1, UtlProps.getValue(props, "big", (byte)1));
        assertEquals(300, UtlProps.getValue(props, "big", (short)1));
        assertEquals(1e-3f, UtlProps.getValue(props, "bad", 1e-3f), 0);
        assertTrue(UtlProps.getValue(props, "flag", false));
        // An unrecognised boolean text gives false, not the default true.
        assertFalse(UtlProps.getValue(props, "bad", true));
        assertEquals("d", UtlProps.getValue(props, "missing", "d"));
    }

    @Test
    public void testTypedValuesFromMaps() {
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("int", 7);
        map.put("long", 8L);
        map.put("str", " 9 ");
        assertEquals(7, UtlProps.getValue(map, "int", 0));
        // A Long stored in the map is not narrowed for an int default, so the default 0 is
        // returned, but a Long default matches it.
        assertEquals(0, UtlProps.getValue(map, "long", 0));
        assertEquals(8L, UtlProps.getValue(map, "long", 0L));
        // String values in a map are trimmed and parsed like property text.
        assertEquals(9, UtlProps.getValue(map, "str", 0));
        assertEquals("9", UtlProps.getValue(map, "str"));
        // An Integer value does not satisfy a String default, so "d" is returned.
        assertEquals("d", UtlProps.getValue(map, "int", "d"));
        assertEquals(Boolean.TRUE, UtlProps.getValue(map, "missing", true));
    }

    @Test
    public void testSerializeAndSubProps() {
        final Properties props = new Properties();
        props.setProperty("x.a", "1");
        props.setProperty("x.b", "y=z");
        props.setProperty("x.", "prefix only");
        props.setProperty("other", "3");
        final StringBuilder builder = new StringBuilder();
        UtlProps.serialize(props, builder);
        // The round trip keeps a value containing "=" and a key that is only the prefix.
        assertEquals(props, UtlProps.deserialize(builder.toString()));
        // An entry without "=" is dropped, and each entry splits at its first "=", so b maps to
        // "c=d".
        assertEquals("{a=1, b=c=d}", new TreeMap<Object, Object>(UtlProps.deserialize("a=1,junk,b=c=d")).toString());

        // With stripping on, keys lose the "x." prefix. The bare "x." key and "other" are not
        // included.
        assertEquals("{a=1, b=y=z}", new TreeMap<Object, Object>(UtlProps.getSubProps(props, "x.", true, new Properties())).toString());
        // With stripping off, the full keys are kept, and the same entries are left out.
        assertEquals("{x.a=1, x.b=y=z}", new TreeMap<String, Object>(UtlProps.getSubProps(props, "x.", false, new HashMap<String, Object>())).toString());
    }
}
