package com.prilavia.config;

import com.prilavia.env.Env;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlLinkedHashMap;
import com.prilavia.util.UtlPlatform;
import com.prilavia.util.UtlProps;
import com.prilavia.util.UtlThrowable;

import java.io.File;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Access to the configuration environment.
 */
public final class Config
{
	/***************************
	 * Constants
	 ***************************/
	private static final String CONFIG_ENVCONTAINER_NAME = "/env";
	private static final String CONFIG_ENVENTITY_NAME = "default";	

	/***************************
	 * Enums
	 ***************************/
	public static enum State {
		PREBOOTSTRAP,
		BOOTSTRAP,
		INITIALIZED
	}
	
	/**
	 * Optimization levels
	 *
	 */
	public enum Optimization {
		latency,
		throughput
	}
	
	/***************************
	 ***************************
	 * Data 
	 ***************************
	 ***************************/
	private static final Properties bootstrapEnv = new Properties();
	private static final Set<String> bootstrapEnvAccessed = ConcurrentHashMap.newKeySet();
	private static final Map<String, String> bootstrapEnvAccessedStackTraces = new ConcurrentHashMap<String, String>();
	private static final Properties env = new Properties();
	private static volatile boolean allowDuplicateEnvironmentInitialization = false; 
    private static volatile String lastInitializerThreadContext = null;
	private static volatile State state = State.PREBOOTSTRAP;

	// Debugging support
	private static volatile boolean debugEarlyAccess = false;
	
	// Cached properties
	private static volatile Optimization optimization;
	private static volatile boolean optimizeMemoryUsage;
	private static volatile boolean conserveCPU;
	private static volatile boolean disableDisruptorWaitStrategyOptimizations;
	
	// Obvious names for certain things 
	public static final String CONFIG_ENVENTITY_FULLNAME = "/env/default";

	/***************************
	 ***************************
	 * Implementation Methods
	 ***************************
	 ***************************/
	private static final Properties toProps(Map<String,Object> map) {
		// Non-string values are dropped silently; only strings survive into the properties table.
		Properties props = new Properties();
		for(Iterator<Map.Entry<String,Object>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
			Map.Entry<String,Object> entry = iterator.next();
			String key = entry.getKey();
			Object value = entry.getValue();
			if(value instanceof String) props.setProperty(key, (String)value);
		}
		return props;
	}
	
	/**
	 * Keeps only string-valued entries through Properties.propertyNames, which also includes
	 * defaults chained into the table.
	 */
	private static final Map<String,Object> toMap(Properties props) {
		Map<String,Object> map = new UtlLinkedHashMap<String,Object>();
		Enumeration<?> e = props.propertyNames();
		while(e.hasMoreElements()) {
			String key = (String)e.nextElement();
			map.put(key, props.getProperty(key));
		}
		return map;
	}
	
	private static final Set<String> keysAsSet(Properties props) {
		Set<String> set = new HashSet<String>();
		Enumeration<?> e = props.propertyNames();
		while(e.hasMoreElements()) {
			set.add((String)e.nextElement());
		}
		return set;
	}
	
	/**
	 * Reads each setting through hasValue/getValue, so during bootstrap these names are recorded
	 * as early accesses and get checked against the initialized environment.
	 */
	private static final void updateCachedProps() {
		debugEarlyAccess = hasValue("nv.config.debugearlyaccess") ? getValue("nv.config.debugearlyaccess", false) : false;
		// The nv.optimizations.* name wins; the older short name is only consulted when the new
		// one is absent.
		String optimizationStr = hasValue("nv.optimizations.performance") ?
				getValue("nv.optimizations.performance") : 
					(hasValue("nv.optimizefor") ? getValue("nv.optimizefor") : null); 
		// An unparsable value resets the optimization to none.
		try {
			optimization = optimizationStr != null ? Optimization.valueOf(optimizationStr) : null;
		} catch(Exception ex) {
			optimization = null;
			System.err.println("Invalid global optimization '"+optimizationStr+"'. Defaulting to none");
		}
		optimizeMemoryUsage = hasValue("nv.optimizations.memory.enable") ? 
				getValue("nv.optimizations.memory.enable", false) : 
					(hasValue("nv.optimizeMemoryUsage") ?  getValue("nv.optimizeMemoryUsage", false) : false);
		disableDisruptorWaitStrategyOptimizations = hasValue("nv.optimizations.disabledisruptorwaitstrategyoptimizations") ? 
				getValue("nv.optimizations.disabledisruptorwaitstrategyoptimizations", false) : 
					(hasValue("nv.disabledisruptorwaitstrategyoptimizations") ?  getValue("nv.disabledisruptorwaitstrategyoptimizations", false) : false);
		conserveCPU = hasValue("nv.optimizations.cpu.conserve") ? 
				getValue("nv.optimizations.cpu.conserve", false) : 
					(hasValue("nv.conservecpu") ?  getValue("nv.conservecpu", false) : false);
	}

	private static final Properties env()
	{
		// PREBOOTSTRAP deliberately falls through into BOOTSTRAP so the first caller both loads
		// and receives the bootstrap table.
		switch(state) {
		case PREBOOTSTRAP:
			// Initialize bootstrap environment
			bootstrapEnv.putAll(toProps(Env.getBootstrapEnvironment()));
			// The state must become BOOTSTRAP before updateCachedProps runs, because that call
			// reenters env() through hasValue/getValue and would otherwise reload the bootstrap
			// table.
			state = State.BOOTSTRAP;
			updateCachedProps();
		case BOOTSTRAP:
			return bootstrapEnv;
		case INITIALIZED:
			return env;
		}
		// Only reachable if a new State constant is added without a case here; every current value
		// returns above.
		throw new InternalError("unknown state '"+state+"'");
	}
	
	/**
	 * Only names read while not INITIALIZED are compared, so a property never read early may
	 * change freely. A name is reported when it exists in only one table or its values differ.
	 */
	private static final void getChangedPropertiesBetweenBootstrapAndInitializedEnv(Set<String> changedProps) {
	    for(String propName : bootstrapEnvAccessed) {
	        if(bootstrapEnv.containsKey(propName) != env.containsKey(propName)) {
	            changedProps.add(propName);
	        } else if(bootstrapEnv.containsKey(propName)) {
	            if(!bootstrapEnv.getProperty(propName).equals(env.getProperty(propName))) {
	                changedProps.add(propName);    
	            }
	        } else if(env.containsKey(propName)) {
	            if(!env.getProperty(propName).equals(bootstrapEnv.getProperty(propName))) {
	                changedProps.add(propName);    
	            }
	        }
	    }
	}

    /***************************
     ***************************
     * Public Methods
     ***************************
     ***************************/
    /**
     * Allows duplicate initialization of the configuration environment.
     * Must be called before the environment has been initialized.
     */
    public static final void allowDuplicateEnvironmentInitialization(boolean val) {
        // Rejected after initialization because the flag only matters for the next
        // initializeEnvironment call.
        if(state == State.INITIALIZED) throw new IllegalStateException("config environment has already been initialized");
        allowDuplicateEnvironmentInitialization = val;
    }

	/**
	 * Initializes the environment.
	 * <p>
	 * Use this call to initialize the environment. If the env was previously initialized (i.e. the state is already INITIALIZED), then the call would cause an error unless
	 * duplicate initialization has been allowed via {@link #allowDuplicateEnvironmentInitialization(boolean)}.
	 * <p>
	 * If properties accessed during bootstrapping change values in the initialized environment, a warning is printed; this becomes an error when the
	 * 'nv.config.erronearlyaccess' property is set to true.
	 * 
	 * @param props Properties supplied to override settings loaded from the configuration repository.
	 * 
	 * @return the set of properties that changed between bootstrap and initialization
	 * 
	 */
	public static final synchronized Set<String> initializeEnvironment(Properties props) {
	    // Any unsynchronized read of state elsewhere still sees INITIALIZED only after this method
	    // finishes, since state is volatile and set last.
	    if(!allowDuplicateEnvironmentInitialization && state == State.INITIALIZED)  {
            final String thisInitializerThreadContext = UtlThrowable.prepareStackTrace(new Exception("Initializing Thread: "+Thread.currentThread().getName()));
	        String err = "*****\nFATAL ERROR: Duplicate initialization of configuration environment: [\nLast inititializer:\n"+lastInitializerThreadContext+"'\nThis initializer:\n"+thisInitializerThreadContext+"\n]\n*****";
	        System.err.println(err);
	        throw new IllegalStateException(err);
	    }
        // Recorded before loading so a later duplicate call can print where this initialization
        // came from.
        lastInitializerThreadContext = UtlThrowable.prepareStackTrace(new Exception("Initializing Thread: "+Thread.currentThread().getName()));
		// Layering order sets precedence: bootstrap values, then the repository's /env/default
		// entity, then the caller's props, each overriding the one before.
		env.putAll(toProps(Env.getBootstrapEnvironment()));
		// getRepository creates the /env/default entity when missing, so getSimpleEntity here does
		// not return null for a fresh repository.
		env.putAll(Config.getRepository().getSimpleEntity(CONFIG_ENVENTITY_FULLNAME).getProperties());
		if(props != null) env.putAll(props);
		Env.setEnvironment(toMap(env));
		final Set<String> changedProps = new HashSet<String>();
		// bootstrapEnv is a final field and never null, so this check always passes.
		if(Config.bootstrapEnv != null) {
		    // Read from the freshly merged env rather than through getValue, so it is not itself
		    // recorded as an early access.
		    boolean errorIfPropsChanged = UtlProps.getValue(env, ConfigConstants.CONFIG_ERRONEARLYACCESS_PROPNAME, ConfigConstants.CONFIG_ERRONEARLYACCESS_DEFAULT);
			getChangedPropertiesBetweenBootstrapAndInitializedEnv(changedProps);
			if(changedProps.size() > 0) {
				StringBuilder sb = new StringBuilder();
				sb
					.append("*****\n")
					.append(errorIfPropsChanged ? "FATAL ERROR" : "WARNING")
					.append(": The following properties were accessed during the bootstrap state but changed after initialization of the configuration environment:")
					.append("\n");
				for(String propName : changedProps) {
					sb
						.append("...")
						.append(propName)
						.append(" (")
						.append(Config.bootstrapEnv.getProperty(propName))
						.append("->")
						.append(Config.env.getProperty(propName))
						.append(")\n");
					if(debugEarlyAccess) {
					    sb
					        .append("......")
					        .append(" was last accessed during bootstrap at ")
					        .append(Config.bootstrapEnvAccessedStackTraces.get(propName))
					        .append("\n");
					}
				}
				sb.append("*****");
				System.err.println(sb.toString());
				// Throwing here leaves state unchanged, but env and the global Env environment
				// have already been overwritten with the new values.
				if(errorIfPropsChanged) throw new IllegalStateException("some properties were accessed during the bootstrap state but changed after initialization of the configuration environment");
			}
		}
		// Switching state is what redirects every later read from bootstrapEnv to env.
		state = State.INITIALIZED;
		// Re-derives the cached flags from the initialized environment; readers see the
		// bootstrap-time values until this point.
		updateCachedProps();
		return changedProps;
	}
	
	/**
	 * Initializes the environment.
	 * 
	 * @see #initializeEnvironment(Properties)
	 */
	public static final void initializeEnvironment() {
		initializeEnvironment(null);
	}

	/**
	 * Returns the current environment state.
	 * @return An environment state.
	 */
	public static final State getState() {
		return state;
	}
	
	/**
	 * Returns the tracer level specified by the named property, or the supplied default trace level if the property does not exist.
	 * @param prop
	 * @param defaultLevel
	 * @return
	 */
	public static final Tracer.Level getTraceLevel(String prop, Tracer.Level defaultLevel) {
		Tracer.Level level = defaultLevel;
		String levelStr = getValue(prop);
		if(levelStr != null) {
			try { level = Tracer.getLevel(levelStr); } catch(IllegalArgumentException e) { /* no-op */ }
		}
		return level;
	}

	/**
	 * Returns the tracer level specified by the named property, or the default level if the property does not exist.
	 * @param prop
	 * @return
	 */
	public static final Tracer.Level getTraceLevel(String prop) {
		return getTraceLevel(prop, Tracer.defaultLevel);
	}

	/**
	 * Sets the level of the supplied tracer to that specified by the named property, or the supplied default trace level if the property does not exist.
	 * @param tracer
	 * @param prop
	 * @param defaultLevel
	 */
	public static final void setTraceLevel(Tracer tracer, String prop, Tracer.Level defaultLevel) {
		tracer.setLevel(getTraceLevel(prop, defaultLevel));
	}

	/**
	 * Sets the level of the supplied tracer to that specified by the named property, or the existing level of the tracer if the property does not exist.
	 * @param tracer
	 * @param prop
	 */
	public static final void setTraceLevel(Tracer tracer, String prop) {
		setTraceLevel(tracer, prop, tracer.getLevel());
	}

	/**
	 * Returns a set of the names of all configuration properties.
	 * 
	 * @return A set of the names of all configuration properties.
	 */
	public static final Set<String> getPropertyNames() {
		return keysAsSet(env());
	}

	/**
	 * Copies all configuration properties into the supplied properties table and returns its reference.
	 * 
	 * @param props A properties table into which to copy the configuration properties.
	 * @return The supplied properties table.
	 */
	public static final Properties getPropertiesTo(Properties props) {
		if(props == null) throw new IllegalArgumentException("supplied properties table cannot be null");
		// Copies from whichever table is current, so before initialization the caller gets only
		// bootstrap values.
		props.putAll(env());
		return props;
	}

	/**
	 * Returns a copy of the configuration properties as a properties table.
	 * 
	 * @return A copy of the configuration properties as a properties table.
	 */
	public static final Properties getPropertiesCopy() {
		return getPropertiesTo(new Properties());
	}

	/**
	 * Determines if a configuration property exists.
	 * 
	 * @param name The property name.
	 * @return True if the property name exists, false otherwise.
	 */
	public static final boolean hasValue(String name) {
		if(name == null) throw new IllegalArgumentException("name cannot be null");
		return env().containsKey(name);
	}

	/**
	 * Returns the value of a configuration property of the name specified as a byte.
	 * 
	 * @param name The property name.
	 * @param defValue The default value to return if the property does not exist or is not a parsable byte value.
	 * @return The value of the configuration property as a byte or the default.
	 */
	public static final byte getValue(String name, byte defValue)
	{
		if(name == null) throw new IllegalArgumentException("name cannot be null");
		// Records the name even when the property is absent, so a value added later during
		// initialization is reported as a change. This set and map are concurrent, so reads on
		// several threads may record names while initializeEnvironment iterates them.
		if(state != State.INITIALIZED) {
			bootstrapEnvAccessed.add(name);
	        // Stack capture happens only with nv.config.debugearlyaccess on, since building a
	        // trace on every early read is costly.
	        if(debugEarlyAccess) bootstrapEnvAccessedStackTraces.put(name, UtlThrowable.prepareStackTrace(new Exception()));
		}
		return UtlProps.getValue(env(), name, defValue);
	}

	/**
	 * Returns the value of a configuration property of the name specified as a short.
	 * 
	 * @param name The property name.
	 * @param defValue The default value to return if the property does not exist or is not a parsable short value.
	 * @return The value of the configuration property as a short or the default.
	 */
	public static final short getValue(String name, short defValue)
	{
		if(name == null) throw new IllegalArgumentException("name cannot be null");
		if(state != State.INITIALIZED) {
			bootstrapEnvAccessed.add(name);
	        if(debugEarlyAccess) bootstrapEnvAccessedStackTraces.put(name, UtlThrowable.prepareStackTrace(new Exception()));
		}
		return UtlProps.getValue(env(), name, defValue);
	}

	/**
	 * Returns the value of a configuration property of the name specified as a int.
	 * 
	 * @param name The property name.
	 * @param defValue The default value to return if the property does not exist or is not a parsable integer value.
	 * @return The value of the configuration property as a integer or the default.
	 */
	public static final int getValue(String name, int defValue)
	{
		if(name == null) throw new IllegalArgumentException("name cannot be null");
		if(state != State.INITIALIZED) {
			bootstrapEnvAccessed.add(name);
	        if(debugEarlyAccess) bootstrapEnvAccessedStackTraces.put(name, UtlThrowable.prepareStackTrace(new Exception()));
		}
		return UtlProps.getValue(env(), name, defValue);
	}

	/**
	 * Returns the value of a configuration property of the name specified as a long.
	 * 
	 * @param name The property name.
	 * @param defValue The default value to return if the property does not exist or is not a parsable long value.
	 * @return The value of the configuration property as a long or the default.
	 */
	public static final long getValue(String name, long defValue)
	{
		if(name == null) throw new IllegalArgumentException("name cannot be null");
		if(state != State.INITIALIZED) {
			bootstrapEnvAccessed.add(name);
	        if(debugEarlyAccess) bootstrapEnvAccessedStackTraces.put(name, UtlThrowable.prepareStackTrace(new Exception()));
		}
		return UtlProps.getValue(env(), name, defValue);
	}

	/**
	 * Returns the value of a configuration property of the name specified as a float.
	 * 
	 * @param name The property name.
	 * @param defValue The default value to return if the property does not exist or is not a parsable float value.
	 * @return The value of the configuration property as a float or the default.
	 */
	public static final float getValue(String name, float defValue)
	{
		if(name == null) throw new IllegalArgumentException("name cannot be null");
		if(state != State.INITIALIZED) {
			bootstrapEnvAccessed.add(name);
			if(debugEarlyAccess) bootstrapEnvAccessedStackTraces.put(name, UtlThrowable.prepareStackTrace(new Exception()));
		}
		return UtlProps.getValue(env(), name, defValue);
	}

	/**
	 * Returns the value of a configuration property of the name specified as a double.
	 * 
	 * @param name The property name.
	 * @param defValue The default value to return if the property does not exist or is not a parsable double value.
	 * @return The value of the configuration property as a double or the default.
	 */
	public static final double getValue(String name, double defValue)
	{
		if(name == null) throw new IllegalArgumentException("name cannot be null");
		if(state != State.INITIALIZED) {
			bootstrapEnvAccessed.add(name);
	        if(debugEarlyAccess) bootstrapEnvAccessedStackTraces.put(name, UtlThrowable.prepareStackTrace(new Exception()));
		}
		return UtlProps.getValue(env(), name, defValue);
	}

	/**
	 * Returns the value of a configuration property of the name specified as a boolean.
	 * 
	 * @param name The property name.
	 * @param defValue The default value to return if the property does not exist or is not a parsable boolean value.
	 * @return The value of the configuration property as a boolean or the default.
	 */
	public static final boolean getValue(String name, boolean defValue)
	{
		if(name == null) throw new IllegalArgumentException("name cannot be null");
		if(state != State.INITIALIZED) {
			bootstrapEnvAccessed.add(name);
			if(debugEarlyAccess) bootstrapEnvAccessedStackTraces.put(name, UtlThrowable.prepareStackTrace(new Exception()));
		}
		return UtlProps.getValue(env(), name, defValue);
	}

	/**
	 * Returns the value of a configuration property of the name specified as a String.
	 * 
	 * @param name The property name.
	 * @return The value of the configuration property as a string or null if it does not exist.
	 */
	public static final String getValue(String name) {
		if(name == null) throw new IllegalArgumentException("name cannot be null");
		if(state != State.INITIALIZED) {
			bootstrapEnvAccessed.add(name);
			if(debugEarlyAccess) bootstrapEnvAccessedStackTraces.put(name, UtlThrowable.prepareStackTrace(new Exception()));
		}
		return UtlProps.getValue(env(), name, null);			
	}
	
	/**
	 * Returns the value of a configuration property of the name specified as a String.
	 * 
	 * @param name The property name.
	 * @param defValue The default value to return if the property does not exist or is not a parsable string value.
	 * @return The value of the configuration property as a string or the default.
	 */
	public static final String getValue(String name, String defValue)
	{
		if(name == null) throw new IllegalArgumentException("name cannot be null");
		if(state != State.INITIALIZED) {
			bootstrapEnvAccessed.add(name);
            if(debugEarlyAccess) bootstrapEnvAccessedStackTraces.put(name, UtlThrowable.prepareStackTrace(new Exception()));
		}
		return UtlProps.getValue(env(), name, defValue);			
	}

	/**
	 * Returns the currently configured platform.
	 * 
	 * @return The currently configured platform.
	 */
	public static final String getPlatform() {
		return Config.getValue("NVPLATFORM", null);
	}

	/**
	 * Determines if the configured platform is windows based.
	 * 
	 * @return true if the configured platform is windows based, false otherwise.
	 */
	public static final boolean isWindowsPlatform() {
		return UtlPlatform.isWindowsPlatform(getPlatform());
	}

	/**
	 * Returns the NVROOT directory.
	 * 
	 * @return The NVROOT directory.
	 */
	public static final String getRootDirectory() {
		return Config.getValue(ConfigConstants.NVROOT_PROPNAME, ".");
	}
	
	/**
	 * Returns the bin directory.
	 * 
	 * @return The bin directory. 
	 */
	public static final String getBinDirectory() {
		return getRootDirectory()+"/bin";
	}

	/**
	 * Returns the conf directory.
	 * 
	 * @return The conf directory. 
	 */
	public static final String getConfigDirectory() {
		return getRootDirectory()+"/conf";
	}

	/**
	 * Returns the managed java lib directory.
	 * 
	 * @return The managed java lib directory. 
	 */
	public static final String getJavaLibDirectory() {
		return getRootDirectory()+"/bin/java/lib";
	}

	/**
	 * Returns the unmanaged java lib directory.
	 * 
	 * @return The unmanaged java lib directory.
	 */
	public static final String getUnmanagedJavaLibDirectory() {
		return getJavaLibDirectory()+"/unmanaged";
	}

	/**
	 * Returns the data directory. If the data directory does not exist and the 'createIfAbsent' parameter is true, it is created if necessary. If it does not exist and the
	 * 'createIfAbsent' property is false, it is not created and the call merely returns the absolute path of the data directory if configured as such, otherwise it returns
	 * the relative path.
	 * 
	 * @param createIfAbsent true to create the data directory if necessary, false otherwise.
	 * @return The data directory. 
	 */
	public static final String getDataDirectory(boolean createIfAbsent)
	{
		String dirname = Config.getValue(ConfigConstants.NVDATADIR_PROPNAME, null);
		File dir;
		if(dirname == null) {
			dirname = getRootDirectory()+"/rdat";
			dir = new File(dirname);
		} else {
			// A relative nv.data.directory resolves against NVROOT and is returned as an absolute
			// path; the default root/rdat is returned as it stands and may be relative.
			if(new File(dirname).isAbsolute()) {
				dir = new File(dirname);
			} else {
				dir = new File(getRootDirectory(), dirname);
				dirname = dir.getAbsolutePath();
			}
		}
		
		// A missing directory returns the name whether or not mkdirs succeeded; its result is not
		// checked.
		if(!dir.exists()) {
			if(createIfAbsent) dir.mkdirs();
			return dirname;
		} 
		// An existing plain file at the path ends the process with status 1.
		if(!dir.isDirectory()) {
			System.err.println("configured data directory is actually a file!");
			System.exit(1);
		}
		return dirname;
	}

	/**
	 * Returns the data directory. If the data directory does not exist it is created if necessary.
	 * 
	 * @return The data directory. 
	 */
	public static final String getDataDirectory()
	{
		return Config.getDataDirectory(true);
	}
	
	/**
	 * Returns the logs directory. If the logs directory does not exist and the 'createIfAbsent' parameter is true, it is created if necessary. If it does not exist and the
	 * 'createIfAbsent' property is false, it is not created and the call merely returns the absolute path of the logs directory if configured as such, otherwise it returns
	 * the relative path.
	 * 
	 * @param createIfAbsent true to create the logs directory if necessary, false otherwise.
	 * @return The logs directory. 
	 */
	public static final String getLogsDirectory(boolean createIfAbsent)
	{
		String dirname = Config.getValue(ConfigConstants.NVLOGDIR_PROPNAME, null);
		File dir;
		if(dirname == null) {
			// The default logs directory sits under the data directory, and getDataDirectory()
			// with no argument creates it even when createIfAbsent is false.
			dirname = getDataDirectory()+"/logs";
			dir = new File(dirname);
		} else {
			if(new File(dirname).isAbsolute()) {
				dir = new File(dirname);
			} else {
				// Relative nv.log.directory values resolve against the data directory, not NVROOT.
				dir = new File(getDataDirectory(), dirname);
				dirname = dir.getAbsolutePath();
			}
		}
		
		if(!dir.exists()) {
			if(createIfAbsent) dir.mkdirs();
			return dirname;
		} 
		if(!dir.isDirectory()) {
			System.err.println("configured log directory is actually a file!");
			System.exit(1);
		}
		return dirname;
	}

	/**
	 * Returns the logs directory. If the logs directory does not exist it is created if necessary.
	 * 
	 * @return The logs directory. 
	 */
	public static final String getLogsDirectory()
	{
		return Config.getLogsDirectory(true);
	}
	
	/**
	 * Determines if the app is optimizing for latency.
	 * @return true if the app is optimizing for latency, false otherwise.
	 */
	public static final boolean optimizeForLatency() {
		env();
		return optimization == Optimization.latency;
	}
	
	/**
	 * Determines if the app is optimizing for throughput.
	 * @return true if the app is optimizing for throughput, false otherwise.
	 */
	public static final boolean optimizeForThroughput() {
		env();
		return optimization == Optimization.throughput;
	}

	/**
	 * Determines if memory usage should be optimized.
	 * @return true if memory usage should be optimized, false otherwise.
	 */
	public static final boolean optimizeMemoryUsage() {
		env();
		return optimizeMemoryUsage;
	}
	
	/**
	 * Determines if CPU should be conserved.
	 * @return true if CPU should be conserved, false otherwise.
	 */
	public static final boolean conserveCPU() {
		env();
		return conserveCPU;
	}
	
	/**
     * Specifies if disruptor based wait strategies should disable optimizations. 
     * @return true if optimizations for wait strategies should be disabled, false otherwise.
     */
	public static final boolean disableDisruptorWaitStrategyOptimizations() {
		env();
		return disableDisruptorWaitStrategyOptimizations;
	}
	
	/**
	 * Returns the default configuration repository, creating the environment entity in it if absent.
	 * @return The default configuration repository.
	 */
	public static final IConfigRepository getRepository() {
		IConfigRepository repo = ConfigRepositoryFactory.getInstance().getDefaultRepository();
		IConfigSimpleEntity repoEnv = repo.getSimpleEntity(Config.CONFIG_ENVENTITY_FULLNAME);
		// The entity is created in the repository once; later calls find it and skip creation.
		if(repoEnv == null) {
			try { 
				repo.createSimpleEntityContainer(CONFIG_ENVCONTAINER_NAME).createEntity(CONFIG_ENVENTITY_NAME); 
			} catch(EConfigException e) { 
				throw new RuntimeException("Failed to create environment container in configuration repository", e); 
			}
		}
		return repo;
	}
	
    /**
     * Resets the environment.
     */
    public static final synchronized void resetEnvironment() {
        // Clears the state without taking part in lastInitializerThreadContext, so after a reset a
        // fresh initializeEnvironment succeeds without allowing duplicates. The cached
        // optimization flags keep their last values until the next load.
        env.clear();
        bootstrapEnv.clear();
        bootstrapEnvAccessed.clear();
        bootstrapEnvAccessedStackTraces.clear();
        state = State.PREBOOTSTRAP;
    }

    /**
     * Resets the repository.
     */
    public static final synchronized void resetRepository() {
        ConfigRepositoryFactory.getInstance().resetDefaultRepository();
    }
    
    /**
     * Resets the system properties, config repository, and environment.
     */
    public static final synchronized void reset(Properties systemProperties) {
        // Replaces system properties first so the recreated repository and the next bootstrap load
        // see the new values.
        if(systemProperties != null) System.setProperties(systemProperties);
        Config.resetRepository();
        Config.resetEnvironment();
    }
}
