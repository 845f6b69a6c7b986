/*
 * Keeps one process-wide map from provider type name to a created IConfigProvider, each built by
 * reflection. The built-in types "mem" and "pft" are created when the class initializes. Any other
 * name is created lazily on its first getProvider call, from the descriptor of that name stored
 * under /config/providers in the active repository. createProvider(String) loads that descriptor
 * and passes its class name, name and properties to the reflective createProvider, which calls the
 * provider class's create(String, Properties) method.
 */
package com.prilavia.config;

import com.prilavia.trace.Tracer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Properties;

/*
 * A registry of configuration providers.
 */
final class ConfigProviderRegistry extends ConfigObject {
    /**
     * Static initializers run in textual order, so this field must stay above the static block;
     * below it, instance would still be null when the block fills its map.
     */
    private static final ConfigProviderRegistry instance = new ConfigProviderRegistry();
    private final HashMap<String, IConfigProvider> providers = new HashMap<String, IConfigProvider>();

    static {
        // A failure to build either built-in provider ends the process, so no caller ever sees a
        // registry without them.
        try {
            instance.providers.put("mem", instance.createProvider("com.prilavia.config.impl.mem.MemConfigProvider", "mem",
                                                                  new Properties()));
        }catch(Exception e) {
            instance.tracer.log("Failed to load 'mem' configuration provider class " + " [" + e.toString()
                                + "]. Cannot proceed!", Tracer.Level.SEVERE);
            // The process exits with a failure status, so a wrapper that checks the exit code sees
            // the failure.
            System.exit(1);
        }

        try {
            instance.providers.put("pft", instance.createProvider("com.prilavia.config.impl.pft.PftConfigProvider", "pft",
                                                                  new Properties()));
        }catch(Exception e) {
            instance.tracer.log("Failed to load 'pft' configuration provider class " + " [" + e.toString()
                                + "]. Cannot proceed!", Tracer.Level.SEVERE);
            System.exit(1);
        }
    }

    /* Hidden ctor */
    private ConfigProviderRegistry() {
    }

    /*
     * Returns the singleton instance.
     */
    static final ConfigProviderRegistry getInstance() {
        return instance;
    }

    /*
     * Creates a provider instance.
     */
    private final IConfigProvider createProvider(String className, String name, Properties props) throws EConfigException {
        Class<?> providerClass = null;
        try {
            providerClass = Class.forName(className);
        }catch(ClassNotFoundException e) {
            throw new EConfigException("Configuration provider class [" + className + "] could not be found");
        }catch(UnsupportedClassVersionError e) {
            throw new EConfigException("Configuration provider class [" + className + "] is not supported by this VM <version=" +
                                       System.getProperty("java.vm.version") + ">");
        }

        Method providerCreateMethod = null;
        try {
            // The lookup needs a public method taking exactly (String, Properties). A
            // ClassNotFoundException here can only come from these two core class lookups, which
            // is why it becomes an InternalError rather than an EConfigException.
            providerCreateMethod = providerClass.getMethod("create", new Class<?>[] { Class.forName("java.lang.String"), Class.forName("java.util.Properties") });
        }catch(ClassNotFoundException e) {
            throw new InternalError("Failed to load java.util.Properties during instantiation of configuration provider class [" + className + "]");
        }catch(SecurityException e) {
            throw new EConfigException("Access to instantiation method in configuration provider class [" + className + "] is denied");
        }catch(NoSuchMethodException e) {
            throw new EConfigException("Instantiation method in configuration provider class [" + className + "] could not be found");
        }

        IConfigProvider provider = null;
        try {
            // Invoking with a null target needs create to be static. The cast turns a result of
            // the wrong type into a ClassCastException, caught below.
            provider = (IConfigProvider)providerCreateMethod.invoke(null, new Object[] { name, props });
            // This EConfigException matches none of the catches below, so it reaches the caller
            // unchanged.
            if(provider == null)
                throw new EConfigException("Instantiation method in configuration provider class [" + className + "] returned a null object");
        }catch(ClassCastException e) {
            throw new EConfigException("Instantiation method in configuration provider class [" + className + "] returned object of incorrect type");
        }catch(IllegalAccessException e) {
            throw new EConfigException("Access to instantiation method in configuration provider class [" + className + "] is denied");
        }catch(InvocationTargetException e) {
            // An EConfigException thrown inside create is rethrown as is; any other cause is
            // wrapped in a new EConfigException.
            if(e.getCause() instanceof EConfigException)
                throw (EConfigException)e.getCause();
            else
                throw new EConfigException(e.getCause());
        }

        return provider;
    }

    /* Loads a provider from a descriptor */
    private final IConfigProvider createProvider(String name) throws EConfigException {
        // Both exists and load read the repository returned by Config.getRepository(). A null name
        // makes exists throw IllegalArgumentException before anything is loaded.
        if(ConfigProviderDescriptor.exists(name)) {
            try {
                ConfigProviderDescriptor descriptor = ConfigProviderDescriptor.load(name);
                return (createProvider(descriptor.getClassName(), descriptor.getName(), descriptor.getProperties()));
            }catch(EConfigException e) {
                throw new EConfigException("Failed to load provider descriptor from configuration repository [" + e.toString() + "]");
            }
        }
        else
            throw new EConfigException("invalid provider '" + name + "'");
    }

    /* Gets a provider by name */
    final IConfigProvider getProvider(String name) throws EConfigException {
        // Locking the map makes lookup and lazy creation one step, so concurrent callers asking
        // for the same name all get the same provider instance.
        synchronized(this.providers) {
            if(tracer.debug)
                tracer.log("[ConfigProviderRegistry] Getting provider '" + name + "'...", Tracer.Level.DEBUG);
            IConfigProvider provider = this.providers.get(name);
            if(provider == null) {
                if(tracer.debug)
                    tracer.log("[ConfigProviderRegistry] Configuration provider not created. Creating...", Tracer.Level.DEBUG);
                // The map is updated only after createProvider returns, so a failed creation
                // caches nothing and the next call for that name tries again.
                this.providers.put(name, provider = this.createProvider(name));
            }
            else if(tracer.debug)
                tracer.log("[ConfigProviderRegistry] Configuration provider already created. Returning...", Tracer.Level.DEBUG);
            return provider;
        }
    }
}
