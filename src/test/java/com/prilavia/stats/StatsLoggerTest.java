/*
 * Runs a StatsLogger with period argument 1 and checks the order of callback calls and the report
 * text sent to the named logger. Also checks that stopping ends the logger thread and that a
 * restart calls init again.
 */
package com.prilavia.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Test;

import com.prilavia.test.UnitTest;
import com.prilavia.trace.TraceLoggerFactory;

@UnitTest.RunIn(group = "any")
public class StatsLoggerTest extends UnitTest {

    /**
     * Polls every 50 ms, up to 100 times (about five seconds), then asserts that at least size
     * entries arrived.
     */
    private static void awaitSize(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 100 && list.size() < size; i++) {
            Thread.sleep(50);
        }
        assertTrue("expected " + size + " reports, got " + list.size(), list.size() >= size);
    }

    private static boolean isLoggerThreadAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The thread name the logger is expected to use for the name orders.
            if (thread.getName().equals("X-Stats-Logger [orders]")) return true;
        }
        return false;
    }

    @Test
    public void testPeriodicOutput() throws Exception {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        final StatsLogger logger = new StatsLogger("orders", "nv.stats.test", new StatsLogger.Callback() {
            public void init() { calls.add("init"); }
            // The count is the list size after adding get: 2 on the first report (init, get) and 5
            // on the second (init, get, before, after, get).
            public void get(StringBuilder builder) { calls.add("get"); builder.append("count=" + calls.size()); }
            public void before() { calls.add("before"); }
            public void after() { calls.add("after"); }
        });
        final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
        // A handler on the logger named by the second constructor argument collects each report
        // message.
        TraceLoggerFactory.getInstance().getLogger("nv.stats.test", false).addHandler(new Handler() {
            public void publish(LogRecord record) { reports.add(record.getMessage()); }
            public void flush() {}
            public void close() {}
        });

        logger.startPeriodicOutput(1);
        awaitSize(reports, 2);
        logger.stopPeriodicOutput();
        // The thread is already gone when stopPeriodicOutput returns.
        assertFalse(isLoggerThreadAlive());
        assertEquals("[init, get, before, after, get, before, after]", calls.subList(0, 7).toString());
        // Each report is a header naming the logger, a newline, then the text appended by the
        // callback.
        assertEquals("[ <orders> STATS]\ncount=2", reports.get(0));
        assertEquals("[ <orders> STATS]\ncount=5", reports.get(1));

        final int count = reports.size();
        logger.startPeriodicOutput(1);
        awaitSize(reports, count + 1);
        logger.stopPeriodicOutput();
        // Restarting runs init again, giving two init calls in total.
        assertEquals(2, Collections.frequency(calls, "init"));
    }
}
