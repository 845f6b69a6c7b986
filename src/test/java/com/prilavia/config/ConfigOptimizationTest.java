package com.prilavia.config;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.prilavia.test.UnitTest;

@UnitTest.RunIn(group = "any")
public class ConfigOptimizationTest extends UnitTest {

    /* Alone in its class, so the accessor is the first Config call in this JVM. */
    @Test
    public void testOptimizationLoadedByFirstAccessor() {
        // Set before Config is first touched, so the bootstrap load triggered by the accessor sees
        // it.
        System.setProperty("nv.optimizefor", "latency");
        assertTrue(Config.optimizeForLatency());
    }
}
