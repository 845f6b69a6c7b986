package com.prilavia.env;

import com.prilavia.util.UtlLinkedHashMap;
import com.prilavia.util.UtlProps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Environment holds properties that control various aspects of the system.
 * This defines a consolidated view of the system properties, the properties from
 * the application properties file and the environment, with the environment taking
 * precedence. Each environment variable is also exposed under the name obtained by
 * replacing its underscores with dots.
 */
public final class Env {

    /** 
     * Callback that is fired whenever a property changes.
     */       
    public static interface PropertyChangeCallback {
        /** 
         * Callback that is fired whenever a property that it was registered for (with addChangeCallback) changes.
         * 
         * @param name name of property that changed
         * @param oldval the previous value of the property (null if not set)
         * @param newval the value that has been set for the property after its change (null if property has been unset)
         * 
         * @note exceptions thrown by the callback are ignored
         */       
        public void onPropertyChange(String name, Object oldval, Object newval);
    }

    /** Map representing the rumi environment */
    private static final Map<String, Object> env = getBootstrapEnvironment();
    /** Map of property change callbacks */
    private static final Map<String, Set<PropertyChangeCallback>> cbs = new UtlLinkedHashMap<String, Set<PropertyChangeCallback>>();

    /** Optional property that indicates which property file to load properties from */
    public static final String APP_PROPFILE_PROPNAME = "nv.app.propfile";
    /** Default property file relative to NVROOT */
    private static final String APP_PROPFILE_DEFAULT = "conf/rumi.conf";

    /**
     * Dispatch change notification to callbacks.
     * 
     * @param newEnv
     *            the new environment
     */
    private static final void dispatchChangeNotifications(Map<String,Object> newEnv) {
        // Every property with callbacks is visited; a property missing from the current or the new
        // environment has the value null there, so setting or removing it is a change too.
        Iterator<Map.Entry<String, Set<PropertyChangeCallback>>> iterator = cbs.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Set<PropertyChangeCallback>> entry = iterator.next();
            String key = entry.getKey();
            Set<PropertyChangeCallback> cbset = entry.getValue();
            if (cbset != null) {
                Object currentValue = env.get(key);
                Object newValue = newEnv.get(key);
                // Compares from whichever side is non-null so equals never runs on null; if both
                // values are null nothing fires.
                Object nonNullValue = currentValue != null ? currentValue : newValue;  
                
                if (nonNullValue != null) {
                    // Fires only on a real change: "5" to "5" is silent, "5" to "6" or "5" to null
                    // fires once per registered callback.
                    if (!nonNullValue.equals(nonNullValue == currentValue ? newValue : currentValue)) {
                    	for (PropertyChangeCallback cb : cbset) {
                    		try {
                    			// Each callback is isolated; a throw from one does not stop the
                    			// others or the environment swap that follows.
                    			cb.onPropertyChange(key, currentValue, newValue);
                    		} catch (Throwable ignore) {
                    				// ignore
                    		}
                    	}
                    }
                }
            }
        }
    }
    
    /**
     * Get the bootstrap environment for rumi based on the following merge, each later source overriding the earlier ones:
     * <ul>
     * <li>System properties
     * <li>Properties from property file (the file named by the nv.app.propfile system property or
     * nv_app_propfile environment variable if specified, otherwise conf/rumi.conf under NVROOT if it exists)
     * <li>Environment
     * </ul>
     * 
     * @return the bootstrap environment
     */
    public static final Map<String, Object> getBootstrapEnvironment() {
        // Later puts override earlier ones, so the source order below sets precedence: system
        // properties, then the property file, then environment variables.
        Map<String, Object> env = new UtlLinkedHashMap<String, Object>();
        // NVROOT comes from the system property, then the environment variable, then "." (the
        // working directory).
        String nvRoot = UtlProps.getValue(System.getProperties(), "NVROOT", System.getenv("NVROOT")==null?".":System.getenv("NVROOT"));
        // APP_PROPFILE_PROPNAME and APP_PROPFILE_DEFAULT are compile-time constants, so they can
        // be read here even though env is initialised above their declarations. The environment
        // fallback is nv_app_propfile.
        String propfile = System.getProperty(APP_PROPFILE_PROPNAME, System.getenv(APP_PROPFILE_PROPNAME.replace('.', '_')));
        
        // The default file is used only if it exists; an explicitly named file is tried even when
        // missing and then contributes nothing.
        if (propfile==null&&new File(nvRoot+File.separator+APP_PROPFILE_DEFAULT).exists()) {
        	propfile = nvRoot+File.separator+APP_PROPFILE_DEFAULT;
        }
                
        // load system properties first (into bootstrap config)
        for (String key: System.getProperties().stringPropertyNames()) {
            String value = System.getProperties().getProperty(key);
            if (value!=null) {
                env.put(key, value);
            }
        }
        
        // load properties from application properties file (into bootstrap config)
        Properties props = new Properties();
        if (propfile!=null) {
        	FileInputStream fis = null;
	        try {        
	            // Any failure to open or parse the file is swallowed, leaving props empty or
	            // partly loaded, so bootstrap never fails on a bad file.
	            fis = new FileInputStream(propfile);
	            props.load(fis);
	        } catch (Exception ignore) {
	            // ignore silently
	        } finally {
	        	// Closing is attempted whenever the stream was opened, including after a failed
	        	// load.
	        	try {
	        		if (fis!=null) {
	        			fis.close();
	        		}
	        	} catch (IOException ignore) {}
	        }
        }
        
        // take all stored properties into the final env (overriding existing Java props if specified in app props)
        Iterator<String> propsIterator = props.stringPropertyNames().iterator();
        while (propsIterator.hasNext()) {
            String key = propsIterator.next();
            String value = props.getProperty(key); 
            env.put(key, value);
        }
            
        // override with all environment variables, also under their name with underscores replaced by dots
        for (Iterator<Map.Entry<String,String>> iterator=System.getenv().entrySet().iterator();iterator.hasNext();) {
            Map.Entry<String,String> entry = iterator.next();
            // include the original name and the dot equivalent name (both can be used)
            env.put(entry.getKey(), entry.getValue());
            // Put after the raw name, so for nv_app_propfile the dotted entry nv.app.propfile also
            // overrides any system property or file entry with that name.
            env.put(entry.getKey().replace('_', '.'), entry.getValue());
        }

        return env;
    }

    /**
     * Sets the environment to the given map.
     * 
     * @param val map representing the application environment to replace the current environment with 
     * 
     * @note the map is copied into the Env and the environment maintained in Env is not the set map itself
     * 
     * @note property change callbacks are fired for properties that change */
    public static final void setEnvironment(Map<String,Object> val) {
        // Rejected before any callback fires, so a null leaves the environment and listeners
        // untouched.
        if (val==null) throw new IllegalArgumentException("supplied environment cannot be null");
        // Notifications go out before the swap, so a callback that reads Env still sees the old
        // values.
        dispatchChangeNotifications(val);
        env.clear();
        // Entries are copied; later changes to val do not reach Env.
        env.putAll(val);
    }

    /**
     * Sets the environment to the bootstrap environment (see {@link #getBootstrapEnvironment()}) give currently defined System properties and properties defined in application property file or rumi.conf
     * 
     * @note property change callbacks are fired for properties that change 
     */
    public static final void resetEnvironment() {
        setEnvironment(getBootstrapEnvironment());
    }

    /** 
     * Get any property change callbacks registered for the specified property.
     * 
     * @param name
     *            property name
     *            
     * @return copy of the set of callbacks defined for the property or null if none registered */
    public static final Set<PropertyChangeCallback> getChangeCallbacks(String name) {
        if (name==null) throw new IllegalArgumentException("name cannot be null");
        Set<PropertyChangeCallback> cbset = cbs.get(name);
        // A copy, so callers cannot change the registrations through the returned set.
        return cbset!=null?new HashSet<PropertyChangeCallback>(cbset):null;
    }

    /** 
     * Add a property change callback to receive callbacks with any property named by name changes value.
     * 
     * @param name
     *            property name to associate callback with
     * @param cb
     *            callback
     *            
     * @return copy of the set of callbacks defined for the property
     *            
     * @throws IllegalArgumentException if name or cb is null */
    public static final Set<PropertyChangeCallback> addChangeCallback(String name, PropertyChangeCallback cb) {
        if (name==null) throw new IllegalArgumentException("name cannot be null");
        // The set is a HashSet, so adding the same callback instance twice keeps a single entry
        // and it fires once per change.
        if (cb==null) throw new IllegalArgumentException("callback cannot be null");
        
        Set<PropertyChangeCallback> cbset = cbs.get(name);
        if (cbset==null) {
            // Once created, a name's set is kept even after all callbacks are removed.
            cbs.put(name, cbset=new HashSet<PropertyChangeCallback>());
        }
        cbset.add(cb);
        return new HashSet<PropertyChangeCallback>(cbset);
    }

    /** 
     * Remove a property change callback from any property named by name for which it may have been registered.
     * 
     * @param name
     *            property name to remove callback from
     * @param cb
     *            callback to remove
     * @return copy of the set of callbacks defined for the property or null if none registered
     *            
     * @throws IllegalArgumentException if name or cb is null */
    public static final Set<PropertyChangeCallback> removeChangeCallback(String name, PropertyChangeCallback cb) {
        if (name==null) throw new IllegalArgumentException("name cannot be null");
        if (cb==null) throw new IllegalArgumentException("callback cannot be null");
        
        Set<PropertyChangeCallback> cbset = cbs.get(name);
        if (cbset!=null) {
            cbset.remove(cb);
        }
        // Returns an empty set rather than null when the name had callbacks that have all been
        // removed.
        return cbset!=null?new HashSet<PropertyChangeCallback>(cbset):null;
    }

    /** 
     * Get env value for property <code>name</code>
     * 
     * @param name
     *            property name.
     * @param onPropertyChange
     *            callback fired whenever the property changes (can be null)
     * 
     * @throws IllegalArgumentException if name is null
     *             
     * @return value of the property or null if not specified
     */
    public static final String getValue(String name, PropertyChangeCallback onPropertyChange) {
    	if (name==null) throw new IllegalArgumentException("name cannot be null");
        // The callback is registered on every call, even when the property is absent; repeated
        // calls with the same instance add nothing.
        if (onPropertyChange!=null) addChangeCallback(name, onPropertyChange);
        return UtlProps.getValue(env, name, null);
    }

    /**
     * @see #getValue(String, PropertyChangeCallback) with null change listener
     * */
    public static final String getValue(String name) {
        return getValue(name, (PropertyChangeCallback)null);
    }

    /** 
     * Get env value for property <code>name</code>.
     * 
     * @param name
     *            property name.
     * @param defValue
     *            default value. Used if value is not specified.
     * @param onPropertyChange
     *            callback fired whenever the property changes (can be null)
     * 
     * @throws IllegalArgumentException if name is null
     * 
     * @return value of the property or defValue if not set
     */
    public static final String getValue(String name, String defValue, PropertyChangeCallback onPropertyChange) {
    	if (name==null) throw new IllegalArgumentException("name cannot be null");
        if (onPropertyChange!=null) addChangeCallback(name, onPropertyChange);
        return UtlProps.getValue(env, name, defValue);
    }

    /**
     * @see #getValue(String, String, PropertyChangeCallback) with null change listener
     * */
    public static final String getValue(String name, String defValue) {
        return getValue(name, defValue, null);
    }

    /** 
     * Get env value short for property <code>name</code>.
     * 
     * @param name
     *            property name.
     * @param defValue
     *            default value. Used if value is not specified.
     * @param onPropertyChange
     *            callback fired whenever the property changes (can be null)
     * 
     * @return value of the property or defValue if not set
     * 
     * @throws IllegalArgumentException if name is null
     * @throws NumberFormatException if the property exists but its value cannot be converted
     */
    public static final short getValue(String name, short defValue, PropertyChangeCallback onPropertyChange) {
    	if (name==null) throw new IllegalArgumentException("name cannot be null");
        if (onPropertyChange!=null) addChangeCallback(name, onPropertyChange);
        return UtlProps.getValue(env, name, defValue);
    }
    
    /**
     * @see #getValue(String, short, PropertyChangeCallback) with null change listener
     * */
    public static final short getValue(String name, short defValue) {
        return getValue(name, defValue, null);
    }

    /** 
     * Get env value int for property <code>name</code>.
     * 
     * @param name
     *            property name.
     * @param defValue
     *            default value. Used if value is not specified.
     * @param onPropertyChange
     *            callback fired whenever the property changes (can be null)
     * @return value of the property or defValue if not set
     * 
     * @throws IllegalArgumentException if name is null
     * @throws NumberFormatException if the property exists but its value cannot be converted
     */
    public static final int getValue(String name, int defValue, PropertyChangeCallback onPropertyChange) {
    	if (name==null) throw new IllegalArgumentException("name cannot be null");
        if (onPropertyChange!=null) addChangeCallback(name, onPropertyChange);
        return UtlProps.getValue(env, name, defValue);
    }

    /**
     * @see #getValue(String, int, PropertyChangeCallback) with null change listener
     * */
    public static final int getValue(String name, int defValue) {
        return getValue(name, defValue, null);
    }

    /** 
     * Get env value double for property <code>name</code>.
     * 
     * @param name
     *            property name.
     * @param defValue
     *            default value. Used if value is not specified.
     * @param onPropertyChange
     *            callback fired whenever the property changes (can be null)
     * @return value of the property or defValue if not set
     * 
     * @throws IllegalArgumentException if name is null
     * @throws NumberFormatException if the property exists but its value cannot be converted
     */
    public static final double getValue(String name, double defValue, PropertyChangeCallback onPropertyChange) {
    	if (name==null) throw new IllegalArgumentException("name cannot be null");
        if (onPropertyChange!=null) addChangeCallback(name, onPropertyChange);
        return UtlProps.getValue(env, name, defValue);
    }

    /**
     * @see #getValue(String, double, PropertyChangeCallback) with null change listener
     * */
    public static final double getValue(String name, double defValue) {
        return getValue(name, defValue, null);
    }

    /** 
     * Get env value boolean for property <code>name</code>.
     * 
     * @param name
     *            property name.
     * @param defValue
     *            default value. Used if value is not specified.
     * @param onPropertyChange
     *            callback fired whenever the property changes (can be null)
     * @return value of the property or defValue if not set
     * 
     * @throws IllegalArgumentException if name is null
     */
    public static final boolean getValue(String name, boolean defValue, PropertyChangeCallback onPropertyChange) {
    	if (name==null) throw new IllegalArgumentException("name cannot be null");
        if (onPropertyChange!=null) addChangeCallback(name, onPropertyChange);
        return UtlProps.getValue(env, name, defValue);
    }

    /**
     * @see #getValue(String, boolean, PropertyChangeCallback) with null change listener
     * */
    public static final boolean getValue(String name, boolean defValue) {
        return getValue(name, defValue, null);
    }
}
