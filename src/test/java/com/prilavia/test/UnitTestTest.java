/*
 * Checks UnitTest's group filter and its testbed root under the build's test settings.
 */
package com.prilavia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;

import org.junit.Test;

@UnitTest.RunIn(group = "any")
public class UnitTestTest extends UnitTest {

    @Test
    public void testEnabledGroups() throws Exception {
        // The build runs the tests with nv.test.groups=Extra,,Nightly.
        assertTrue(isTestInEnabledGroups("any"));
        // Group names match ignoring case and any is accepted, while unknown and null groups are
        // refused unless all is enabled.
        assertTrue(isTestInEnabledGroups("EXTRA"));
        assertTrue(isTestInEnabledGroups("nightly"));
        assertFalse(isTestInEnabledGroups("other"));
        assertFalse(isTestInEnabledGroups(null));

        // Reaches the private static set through reflection to add all for this check; the finally
        // block removes it so later tests see the normal groups.
        final Field field = UnitTest.class.getDeclaredField("enabledTestGroups");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        final Set<String> groups = (Set<String>)field.get(null);
        groups.add("all");
        try {
            assertTrue(isTestInEnabledGroups("other"));
            assertTrue(isTestInEnabledGroups(null));
        } finally {
            groups.remove("all");
        }
    }

    @Test
    public void testTestbedRoot() throws Exception {
        final File testbed = new File(getProjectBaseDirectory(), "target/testbed").getCanonicalFile();
        assertEquals(testbed, getTestbedRoot());
        // The data directory property points at rdat under the canonical testbed folder.
        assertEquals(new File(testbed, "rdat").getPath(), System.getProperty("nv.data.directory"));
    }
}
