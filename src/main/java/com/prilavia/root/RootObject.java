package com.prilavia.root;

import com.prilavia.trace.Tracer;

/*
 * @exclude
 * Base class for objects configured by a RootConfig.ObjectConfig.
 */
public abstract class RootObject  {
	/** Settings cached from the object configuration. */
	protected volatile boolean threaded;
	protected volatile boolean checked;
	/**
	 * Fields are volatile so values set through the setters are seen by other threads without
	 * locking.
	 */
	protected volatile Tracer tracer;

	protected RootObject(RootConfig.ObjectConfig config) {
		// Without a config, checking is on and threading off, independent of the default
		// ObjectConfig.
		checked = config!=null?config.checked:true;
		threaded = config!=null?config.threaded:false;		
		tracer = RootConfig.ObjectConfig.createTracer(config);
	}

	/*
	 * Sets the tracer.
	 */
	public final void setTracer(Tracer tracer) { this.tracer = tracer; }

	/*
	 * Gets the tracer.
	 */
	public final Tracer getTracer() { return tracer; }

	/*
	 * Sets the checked mode.
	 */
	public final void setChecked(boolean chk) { this.checked = chk; }

	/*
	 * Gets the checked mode.
	 */
	public final boolean getChecked() { return checked; }

	/*
	 * Gets the threaded mode (ensures single-threaded access or not).
	 */
	public final boolean getThreaded() { return threaded; }
}
