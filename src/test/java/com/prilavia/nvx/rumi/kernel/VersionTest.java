/*
 * Runs Version.main with standard output captured, to check the plain version line, the build
 * properties form and the usage error.
 */
package com.prilavia.nvx.rumi.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.prilavia.test.UnitTest;

@UnitTest.RunIn(group = "any")
public class VersionTest extends UnitTest {

    private static String run(String... args) {
        // System.out is swapped for a buffer and restored in finally, even when main throws.
        // Carriage returns are then removed so the expected text can use \n only.
        final PrintStream out = System.out;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            Version.main(args);
        } finally {
            System.setOut(out);
        }
        return bytes.toString().replace("\r", "");
    }

    @Test
    public void testVersionOutputs() {
        assertEquals("nvx-rumi-kernel v4.0 (build 460)\n", run());
        // The flag is matched ignoring case; an extra argument raises a RuntimeException carrying
        // the usage text.
        assertEquals("build.version=4.0.460\nbuild.releaseversion=4.0\n", run("-ForBuild"));
        try {
            run("-forbuild", "x");
            fail("expected a usage error");
        } catch (RuntimeException e) {
            assertEquals("[Incorrect usage] Usage: Version [-forbuild]", e.getMessage());
        }
    }
}
