/*
 * Periodically writes statistics text from a Callback through a Tracer, on a daemon thread.
 * startPeriodicOutput launches the thread, which calls init once and then, every interval seconds,
 * fills a buffer with a fixed prefix and the callback's text and logs it between the before and
 * after calls. stopPeriodicOutput zeroes the interval and interrupts the thread, which ends the
 * loop, and then waits for the thread to finish.
 */
package com.prilavia.stats;

import com.prilavia.config.Config;
import com.prilavia.trace.Tracer;

public final class StatsLogger {
    
    private final class StatisticsLoggerThread extends Thread {
    	
    	private final StringBuilder sb = new StringBuilder();
    	
    	StatisticsLoggerThread() {
    		this.setName("X-Stats-Logger [" + name + "]");
    	}
    	
    	@Override
    	public final void run() {
    	    try {
        	    cb.init();
        		// A zero or negative interval ends the loop at once, so only init runs; with 60
        		// the thread sleeps 60,000 ms between outputs.
        		while (interval > 0) {
        			try {
        				Thread.sleep(interval * 1000);
    					sb.append(prefix);
        			    cb.get(sb);
        			    cb.before();
        			    tracer.log(sb.toString(), Tracer.Level.INFO);
        			    cb.after();
    				} catch (InterruptedException e) {
    					// An interrupt that arrives outside sleep leaves the flag set, so the next
    					// sleep throws at once and the loop still ends here.
    					interval = 0;
    				} finally {
        				sb.setLength(0);
    				}
        		}
    	    } finally {
    	        // Clearing the field, also when a callback throws, lets startPeriodicOutput start a
    	        // fresh thread later.
    	        thread = null;
    	    }
    	}
    };
    
    public interface Callback
    {
        void init();
        void get(StringBuilder stringBuilder);
        void before();
        void after();

    }
    
    private final String name;
    private final String prefix;
    private final Tracer tracer;
    private final Callback cb;
    private Thread thread;
	private int interval;	
    
    public StatsLogger(String name, String logger, Callback cb) {
    	this.name = name;
    	// For the name orders the prefix is "[ <orders> STATS]\n", so the callback text starts on
    	// its own line.
    	this.prefix = "[ <" + name + "> STATS]\n";
		
        String level = Config.getValue(logger + ".trace");
		// Without a "<logger>.trace" setting the level is INFO, but the bind on the next line
		// replaces it when an slf4j logger is bound.
		this.tracer = Tracer.create(level != null ? Tracer.getLevel(level) : Tracer.Level.INFO);
		this.tracer.bind(logger);
		
		this.cb = cb;
    }

    public final Tracer tracer() {
    	return this.tracer;
    }
    
    public final void startPeriodicOutput(final int intervalInSeconds) {
        if (this.thread == null) {
        	interval = intervalInSeconds;
            thread = new StatisticsLoggerThread();
            thread.setDaemon(true);
            thread.start();
        }
    }

    public final void stopPeriodicOutput() {
    	Thread thread = this.thread;
        if (thread != null) {
        	interval = 0;
            thread.interrupt();
            // The logger thread cannot join itself, for example when stop is called from inside a
            // callback, so that case only signals the stop.
            if (Thread.currentThread() != thread) {
                boolean interrupted = false;
                do {
                    try {
                        thread.join();
                        break;
                    }
                    catch(InterruptedException ex) {interrupted = true; /* Keep spinning */}
                } while(true);
                // The interrupt is passed on once the logger thread has ended.
                if (interrupted) Thread.currentThread().interrupt();
            }
        }
    }
}
