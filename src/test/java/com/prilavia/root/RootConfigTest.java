/*
 * Checks that ErrorConfig builds a cached object config from nv.error.* properties and RootConfig
 * flags. Also checks that RootObject takes its threaded flag, checked flag and trace level from a
 * config, or from defaults when given null.
 */
package com.prilavia.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.prilavia.error.ErrorConfig;
import com.prilavia.test.UnitTest;
import com.prilavia.trace.TraceLoggerFactory;
import com.prilavia.trace.Tracer;

@UnitTest.RunIn(group = "any")
public class RootConfigTest extends UnitTest {

    @Test
    public void testErrorConfigAndRootObject() {
        // The property is read when the config is built, so it must be set before getConfig.
        System.setProperty("nv.error.trace", "warning");
        final RootConfig.ObjectConfig config = ErrorConfig.getConfig();
        assertEquals("nv.error", config.name);
        assertEquals(Tracer.Level.WARNING, config.traceLevel);
        assertEquals("nv.error", config.logger);
        // getConfig returns the same instance until flushConfig drops it; the next call then
        // builds a new one.
        assertSame(config, ErrorConfig.getConfig());
        ErrorConfig.flushConfig();
        assertNotSame(config, ErrorConfig.getConfig());

        // The next getConfig reflects the flags set by package name.
        RootConfig.setThreaded(ErrorConfig.PACKAGE_NAME, true);
        RootConfig.setChecked(ErrorConfig.PACKAGE_NAME, false);
        final RootConfig.ObjectConfig rebuilt = ErrorConfig.getConfig();
        assertTrue(rebuilt.threaded);
        assertFalse(rebuilt.checked);

        final RootObject object = new RootObject(rebuilt) {};
        assertTrue(object.getThreaded());
        assertFalse(object.getChecked());
        assertEquals(Tracer.Level.WARNING, object.getTracer().getLevel());
        assertNotNull(TraceLoggerFactory.getInstance().getLogger("nv.error", false));

        // With a null config the object is not threaded, is checked, and uses the default trace
        // level.
        final RootObject unconfigured = new RootObject(null) {};
        assertFalse(unconfigured.getThreaded());
        assertTrue(unconfigured.getChecked());
        assertEquals(Tracer.defaultLevel, unconfigured.getTracer().getLevel());
    }
}
