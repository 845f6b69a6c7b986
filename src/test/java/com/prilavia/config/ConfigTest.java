/*
 * Checks Config in its bootstrap state: typed value parsing with defaults, directory resolution
 * under NVROOT, optimization flags under old and new property names, and trace level names. Also
 * shows how initialization and reset change what those accessors return.
 */
package com.prilavia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.prilavia.test.UnitTest;
import com.prilavia.trace.Tracer;

@UnitTest.RunIn(group = "any")
public class ConfigTest extends UnitTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /* Sets system properties (null clears one) and loads the bootstrap environment anew. */
    private static void bootstrap(String... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            if (nameValues[i + 1] == null) System.clearProperty(nameValues[i]);
            else System.setProperty(nameValues[i], nameValues[i + 1]);
        }
        // Resetting and then listing property names forces a fresh bootstrap load that sees the
        // system properties just set.
        Config.resetEnvironment();
        Config.getPropertyNames();
    }

    @Before
    public void resetEnvironment() {
        Config.resetEnvironment();
    }

    @Test
    public void testTypedValuesBeforeInitialization() {
        bootstrap("nv.test.int", " 12 ", "nv.test.bad", "x", "nv.test.flag", "TRUE");
        assertEquals(Config.State.BOOTSTRAP, Config.getState());
        // Surrounding spaces are trimmed, so " 12 " gives 12. The unparsable "x" falls back to the
        // default 5, and the double lookup falls back the same way.
        assertEquals(12, Config.getValue("nv.test.int", 5));
        assertEquals(5, Config.getValue("nv.test.bad", 5));
        assertEquals(7L, Config.getValue("nv.test.missing", 7L));
        assertEquals(2.5, Config.getValue("nv.test.bad", 2.5), 0);
        // Boolean parsing ignores case.
        assertTrue(Config.getValue("nv.test.flag", false));
        assertEquals("12", Config.getValue("nv.test.int"));
        assertEquals("d", Config.getValue("nv.test.missing", "d"));
        assertFalse(Config.hasValue("nv.test.missing"));
    }

    @Test
    public void testDirectories() throws Exception {
        final String root = folder.getRoot().getPath();
        bootstrap("NVROOT", root, ConfigConstants.NVDATADIR_PROPNAME, null, ConfigConstants.NVLOGDIR_PROPNAME, null);
        // With only NVROOT set, the config directory is NVROOT/conf and the data directory is
        // NVROOT/rdat. Passing false leaves the folder uncreated, while passing true creates
        // rdat/logs.
        assertEquals(root + "/conf", Config.getConfigDirectory());
        assertEquals(root + "/rdat", Config.getDataDirectory(false));
        assertFalse(new File(root, "rdat").exists());
        assertEquals(root + "/rdat/logs", Config.getLogsDirectory(true));
        assertTrue(new File(root, "rdat/logs").isDirectory());

        bootstrap(ConfigConstants.NVDATADIR_PROPNAME, "data", ConfigConstants.NVLOGDIR_PROPNAME, "mylogs");
        // A relative data directory resolves against NVROOT, and the no-argument form creates it.
        // A relative log directory resolves against the data directory, giving root/data/mylogs.
        assertEquals(new File(root, "data").getAbsolutePath(), Config.getDataDirectory());
        assertTrue(new File(root, "data").isDirectory());
        assertEquals(new File(root, "data/mylogs").getAbsolutePath(), Config.getLogsDirectory(false));
    }

    @Test
    public void testOptimizationFlags() {
        bootstrap("nv.optimizefor", "latency", "nv.conservecpu", "true");
        assertTrue(Config.optimizeForLatency());
        assertTrue(Config.conserveCPU());

        // The old names from the previous bootstrap are still set, yet latency and CPU
        // conservation read false, so the newer names take precedence.
        bootstrap("nv.optimizations.performance", "throughput", "nv.optimizations.cpu.conserve", "false");
        assertTrue(Config.optimizeForThroughput());
        assertFalse(Config.optimizeForLatency());
        assertFalse(Config.conserveCPU());

        final Properties props = new Properties();
        props.setProperty("nv.optimizations.performance", "fast");
        // An unrecognized value such as fast sets neither throughput nor latency.
        Config.initializeEnvironment(props);
        assertFalse(Config.optimizeForThroughput());
        assertFalse(Config.optimizeForLatency());

        // reset(null) drops the supplied properties and returns Config to PREBOOTSTRAP. The next
        // read reloads from system properties, which restores throughput.
        Config.reset(null);
        assertEquals(Config.State.PREBOOTSTRAP, Config.getState());
        assertEquals("throughput", Config.getValue("nv.optimizations.performance"));
        assertTrue(Config.optimizeForThroughput());
    }

    @Test
    public void testTraceLevel() {
        bootstrap("nv.test.trace", "debug", "nv.bad.trace", "bogus");
        // debug maps to FINEST, an unknown name gives the supplied default, and an absent property
        // gives Tracer.defaultLevel.
        assertEquals(Tracer.Level.FINEST, Config.getTraceLevel("nv.test.trace"));
        assertEquals(Tracer.Level.SEVERE, Config.getTraceLevel("nv.bad.trace", Tracer.Level.SEVERE));
        assertEquals(Tracer.defaultLevel, Config.getTraceLevel("nv.missing.trace"));
    }
}
