package com.prilavia.config;

import com.prilavia.trace.Tracer;

/**
 * Base class for configuration objects, providing a config tracer.
 */
public abstract class ConfigObject
{
	/***************************
	 ***************************
	 * Data 
	 ***************************
	 ***************************/
	protected final Tracer tracer = Tracer.create("nv.config", Tracer.Level.INFO);
	
	/***************************
	 ***************************
	 * Accessors
	 ***************************
	 ***************************/
	public final Tracer getTracer() {return tracer;}
}
