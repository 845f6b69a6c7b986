/*
 * Checks how a Tracer decides its level and where its messages go. It covers a level given at
 * creation, a level read from the Env environment under "<name>.trace", a level taken from an
 * SLF4J logger, and the java.util.logging logger that TraceLoggerFactory exposes for the tracer's
 * name. Each test starts from a reset environment, so environment entries and level changes from
 * one test do not reach the next.
 */
package com.prilavia.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Test;

import com.prilavia.env.Env;
import com.prilavia.test.UnitTest;

@UnitTest.RunIn(group = "any")
public class TracerTest extends UnitTest {

    /**
     * Attaches a handler that turns each published record into "LEVEL:message". The returned list
     * is live and grows as the logger publishes, so the assertions can read it after the log
     * calls.
     */
    private static List<String> capture(Logger logger) {
        final List<String> messages = new ArrayList<String>();
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) { messages.add(record.getLevel() + ":" + record.getMessage()); }
            public void flush() {}
            public void close() {}
        });
        return messages;
    }

    @Before
    public void resetEnvironment() {
        Env.resetEnvironment();
    }

    @Test
    public void testBoundTracerFiltersByLevel() {
        // No logger is registered under this name before create, so the logger captured below is
        // the one the tracer set up.
        assertNull(TraceLoggerFactory.getInstance().getLogger("nv.demo", false));
        final Tracer tracer = Tracer.create("nv.demo", Tracer.Level.INFO);
        final List<String> messages = capture(TraceLoggerFactory.getInstance().getLogger("nv.demo", false));
        tracer.log("severe", Tracer.Level.SEVERE);
        tracer.log("info", Tracer.Level.INFO);
        tracer.log("config", Tracer.Level.CONFIG);
        tracer.log("debug", Tracer.Level.DEBUG);
        // At an INFO threshold only SEVERE and INFO pass, and CONFIG and DEBUG are dropped before
        // reaching the handler.
        assertEquals("[SEVERE:severe, INFO:info]", messages.toString());

        // The name is given in different case, yet the size check below shows the tracer no longer
        // publishes.
        tracer.unbind("NV.DEMO");
        tracer.log("unbound", Tracer.Level.SEVERE);
        assertEquals(2, messages.size());
    }

    @Test
    public void testInvalidLevelKeepsDefault() {
        final Map<String, Object> env = Env.getBootstrapEnvironment();
        env.put("nv.bogus.trace", "bogus");
        Env.setEnvironment(env);
        // The unparseable value "bogus" is ignored, and the level passed to create stays in force.
        assertEquals(Tracer.Level.WARNING, Tracer.create("nv.bogus", Tracer.Level.WARNING).getLevel());
    }

    @Test
    public void testLiveLevelChangeThroughEnv() {
        final Tracer tracer = Tracer.create("nv.live", Tracer.Level.INFO);
        assertEquals(Tracer.Level.INFO, tracer.getLevel());
        final Map<String, Object> env = Env.getBootstrapEnvironment();
        env.put("nv.live.trace", "debug");
        Env.setEnvironment(env);
        // The level follows the environment after creation, and the value "debug" is expected to
        // read back as FINEST.
        assertEquals(Tracer.Level.FINEST, tracer.getLevel());
        env.put("nv.live.trace", "bogus");
        Env.setEnvironment(env);
        // A bad value does not reset anything, and the last valid level (FINEST) is kept.
        assertEquals(Tracer.Level.FINEST, tracer.getLevel());
        env.remove("nv.live.trace");
        Env.setEnvironment(env);
        // Removing the key falls back to Tracer.defaultLevel, not to the INFO given at create.
        assertEquals(Tracer.defaultLevel, tracer.getLevel());
    }

    @Test
    public void testSlf4jBindingTakesTheLoggerLevel() {
        // Set before the tracer exists so that the SLF4J simple logger for "nv.slf" is configured
        // at debug when the tracer binds to it.
        System.setProperty("org.slf4j.simpleLogger.log.nv.slf", "debug");
        final Map<String, Object> env = Env.getBootstrapEnvironment();
        env.put("nv.trace.useslf4j", "true");
        Env.setEnvironment(env);
        final Tracer tracer = Tracer.create("nv.slf", Tracer.Level.SEVERE);
        // The level comes from the SLF4J logger's debug setting rather than the SEVERE given to
        // create, and the test compares only the val fields.
        assertEquals(Tracer.Level.VERBOSE.val, tracer.getLevel().val);
        // With SLF4J routing on, no java.util.logging logger is registered for the name.
        assertNull(TraceLoggerFactory.getInstance().getLogger("nv.slf", false));
        tracer.log("through slf4j", Tracer.Level.VERBOSE);
    }
}
