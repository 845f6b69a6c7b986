/*
 * Checks platform-name recognition and that UtlProc.getPid matches the JVM's own process id.
 */
package com.prilavia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.prilavia.test.UnitTest;

@UnitTest.RunIn(group = "any")
public class UtlPlatformTest extends UnitTest {

    @Test
    public void testWindowsPlatformAndPid() {
        // Matching ignores case, and "win32" also counts as Windows.
        assertTrue(UtlPlatform.isWindowsPlatform("WINDOWS 10"));
        assertTrue(UtlPlatform.isWindowsPlatform("win32"));
        assertFalse(UtlPlatform.isWindowsPlatform("linux"));
        try {
            // A null name is rejected with IllegalArgumentException rather than returning false.
            UtlPlatform.isWindowsPlatform(null);
            fail("expected a null platform to be rejected");
        } catch (IllegalArgumentException expected) {
        }
        // ProcessHandle is the reference for the current process id.
        assertEquals(String.valueOf(ProcessHandle.current().pid()), UtlProc.getPid());
    }
}
