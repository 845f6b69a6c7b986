package com.prilavia.root;

import com.prilavia.config.Config;
import com.prilavia.trace.Tracer;

import java.util.HashMap;
import java.util.Hashtable;

/*
 * @exclude
 * Pseudo-Abstract class that defines the base object configuration.
 */
public class RootConfig {

	/*
	 * @exclude
	 * <p>Represents the configuration of a RootObject.
	 * 
	 * @note can be bound to a named logger using the configuration settings
	 */
	public static class ObjectConfig {
		public String name;
		public boolean threaded;
		public boolean checked;
		public Tracer.Level traceLevel;
		public String logger;

		private ObjectConfig(String name, boolean thr, boolean chk, Tracer.Level trc, String logger) {
			this.name = name;
			threaded = thr;
			checked = chk;
			traceLevel = trc;
			this.logger = logger;
		}

		private ObjectConfig(String name) {
			// Reads each setting through the per-name lookups, which fall back to the defaults, at
			// construction time only.
			this(name, getThreaded(name), getChecked(name), getTraceLevel(name), getLogger(name));
		}

		/**
		 * Create a tracer based on this object configuration.
		 * 
		 * @param config
		 *            the object configuration, or null to use the default
		 * 
		 * @return the tracer
		 */
		public static Tracer createTracer(ObjectConfig config) {
			// A null config gives a tracer at the default level that is not bound to any logger.
			Tracer tracer = Tracer.create(config!=null?config.traceLevel:Tracer.defaultLevel);

			if (config != null && config.logger != null) {
				tracer.bind(config.logger);
			}

			return tracer;
		}

		/** 
		 * {@inheritDoc} 
		 */
		@Override
		public final String toString() {
			return "[name="+name+
				" thr="+threaded+
				" chkd="+checked+
				" trlvl="+traceLevel+
			    " logger="+logger+"]";
		}
	}

	private static final Hashtable<String, Boolean> threadedTable = new Hashtable<String, Boolean>();
	private static final Hashtable<String, Boolean> checkedTable = new Hashtable<String, Boolean>();
	private static final Hashtable<String, Tracer.Level> traceLevelTable = new Hashtable<String, Tracer.Level>();
	private static final Hashtable<String, String> loggerTable = new Hashtable<String, String>();

	/**
	 * checked comes from nv.checked and, when unset, is true only when no latency, throughput or
	 * memory optimisation is enabled.
	 */
	private static final ObjectConfig defaultObjectConfig = new ObjectConfig(
			"default",
			false, 
			Config.getValue("nv.checked", !Config.optimizeForLatency() && !Config.optimizeForThroughput() && !Config.optimizeMemoryUsage()),
			Tracer.defaultLevel,  
			null
	);

	private static final HashMap<String, ObjectConfig> objectConfigs = new HashMap<String, ObjectConfig>();

	/*
	 * Sets the default threaded config property for the given name
	 * 
	 * @param name
	 *            pkg name
	 * @param val
	 *            default threaded setting
	 */
	@SuppressWarnings("boxing")
	public static void setThreaded(String name, boolean val) {
		if (name == null) {
			// Changing a default does not flush cached ObjectConfigs; they keep the values read
			// when they were built.
			defaultObjectConfig.threaded = val;
		} else {
			// Flushing makes the next getObjectConfig for this name rebuild with the new value.
			threadedTable.put(name, val);
			flushObjectConfig(name);
		}
	}


	/*
	 * Determines whether an Object is thread safe or not.
	 * <p>
	 * This method returns the default threaded config for the given name.
	 * 
	 * @param name
	 *            pkg name
	 * 
	 * @return bool indicating if it is threaded
	 */
	public static boolean getThreaded(String name) {
		if (name == null) {
			return defaultObjectConfig.threaded;
		} else {
			Boolean val;
			return (val=threadedTable.get(name)) == null ? defaultObjectConfig.threaded : val;
		}
	}

	/*
	 * Sets the default checked config property for the given name
	 * 
	 * @param name
	 *            pkg name
	 * @param val
	 *            default checked setting
	 */
	@SuppressWarnings("boxing")
	public static void setChecked(String name, boolean val) {
		if (name == null) {
			defaultObjectConfig.checked = val;
		} else {
			checkedTable.put(name, val);
			flushObjectConfig(name);
		}
	}


	/*
	 * This method returns the default checked config for the given name.
	 * 
	 * @param name
	 *            pkg name
	 * 
	 * @return bool indicating if it is checked
	 */
	public static boolean getChecked(String name) {
		if (name == null) {
			return defaultObjectConfig.checked;
		} else {
			Boolean val;
			return (val=checkedTable.get(name)) == null ? defaultObjectConfig.checked : val;
		}
	}

	/*
	 * Sets the default trace level config property for the given name
	 * 
	 * @param name
	 *            pkg name
	 * @param val
	 *            default trace level setting
	 */
	public static void setTraceLevel(String name, Tracer.Level val) {
		if (name == null) {
			defaultObjectConfig.traceLevel = val;
		} else {
			traceLevelTable.put(name, val);
			flushObjectConfig(name);
		}
	}

	/*
	 * This method returns the default trace level config for the given name.
	 * 
	 * @param name
	 *            pkg name
	 * 
	 * @return the trace level
	 */
	public static Tracer.Level getTraceLevel(String name) {
		if (name == null) return defaultObjectConfig.traceLevel;
		final String traceLevelPropertyName = name+".trace";
		Tracer.Level val;
		// Order of lookup: explicit override, then the "<name>.trace" config property (for example
		// nv.error.trace), then the default level.
		return (val=traceLevelTable.get(name)) == null ? Tracer.getLevel(
				Config.hasValue(traceLevelPropertyName) ? 
					Config.getValue(traceLevelPropertyName) : 
					defaultObjectConfig.traceLevel.toString()
				) : val;
	}

	/**
	 * Sets the default logger config property for the given name.
	 * 
	 * @param name
	 *            pkg name
	 * @param val
	 *            default logger setting to be bound to
	 */
	public static void setLogger(String name, String val) {
		if (name == null) {
			defaultObjectConfig.logger = val;
		}
		else {
			loggerTable.put(name, val);
			flushObjectConfig(name);
		}
	}

	/*
	 * This method returns the default logger config for the given name.
	 * 
	 * @param name
	 *            pkg name
	 * 
	 * @return the logger configured for name, or name itself if none is configured; the default logger if name is null
	 */
	public static String getLogger(String name) {
		if (name == null) {
			return defaultObjectConfig.logger;
		}
		else {
			String val;
			// With no override the logger name is the package name itself, not the default logger,
			// so createTracer binds to it.
			return (val=loggerTable.get(name)) == null ? name : val;
		}
	}

	/*
	 * This method returns the object configuration for the specified name
	 * 
	 * @param name
	 *            pkg name
	 * 
	 * @return the object configuration
	 */
	public static ObjectConfig getObjectConfig(String name) {
		// Lookup and creation share one lock so concurrent callers get the same instance for a
		// name.
		synchronized(objectConfigs) {
			ObjectConfig objectConfig = objectConfigs.get(name);
			if (objectConfig == null) {
				objectConfigs.put(name, objectConfig = new ObjectConfig(name));
			}
			return objectConfig;
		}
	}

	public static void flushObjectConfig(String name) {
		synchronized(objectConfigs) {
			// A null name drops every cached configuration; the next lookup for any name rebuilds
			// it.
			if (name == null) {
				objectConfigs.clear();
			}
			else {
				objectConfigs.remove(name);
			}
		}
	}
}
