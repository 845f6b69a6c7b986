package com.prilavia.config;

import com.prilavia.env.Env;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlAddressDescriptor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * A <code>com.prilavia.config.IConfigRepository</code> factory.
 */
public final class ConfigRepositoryFactory extends ConfigObject {
    private static final ConfigRepositoryFactory instance = new ConfigRepositoryFactory();
    private IConfigRepository defaultRepo;

    /**
     * The default configuration repository descriptor string.
     */
    public static final String DEFAULT_REPO_DESCRIPTOR = Env.getValue("nv.config.descriptor", "mem://.");

    /* Descriptor of the in memory configuration repository */
    private static final String MEMORY_CONFIG_DESCRIPTOR = "mem://.";

    /* Hidden ctor */
    private ConfigRepositoryFactory() {
    }

    /**
     * Gets the singleton instance.
     * 
     * @return The singleton instance.
     */
    public static final ConfigRepositoryFactory getInstance() {
        return instance;
    }

    /*
     * Gets the list of embedded repos in the classpath
     */
    private final List<BufferedInputStream> getEmbeddedRepositories() {
        List<BufferedInputStream> repos = new ArrayList<BufferedInputStream>();
        try {
            tracer.log("Looking for config repositories in the classpath", Tracer.Level.VERBOSE);
            PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
            for(Resource resource : resolver.getResources("classpath*:/META-INF/repo/*.repo")) {
                tracer.log("...found repo '" + resource.getFilename() + "'.", Tracer.Level.VERBOSE);
                // Streams are opened here and closed by the caller only; if an IOException stops
                // this loop, the process exits with status 1, without closing streams opened so
                // far.
                repos.add(new BufferedInputStream(resource.getURL().openStream()));
            }
            tracer.log("...found a total of " + repos.size() + " repo(s)", Tracer.Level.VERBOSE);
        }catch(IOException e) {
            tracer.log("Failure encountered while getting embedded repositories [" + e.toString() + "]. Cannot proceed!", Tracer.Level.SEVERE);
            e.printStackTrace();
            System.exit(1);
        }
        return repos;
    }

    /*
     * Copies bytes from a bufferedinputstream to a bytearray.
     */
    private final byte[] toByteArray(BufferedInputStream bin) throws IOException {
        byte[] array = new byte[8192];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int len;
        // read returns -1 only at end of stream; a zero-length read writes nothing and the loop
        // continues.
        while((len = bin.read(array, 0, array.length)) >= 0) {
            baos.write(array, 0, len);
        }
        return baos.toByteArray();
    }

    /**
     * Creates a repository with the specified descriptor string.
     * 
     * @param descriptorStr
     *            The descriptor string.
     * @return The created repository.
     * @throws EConfigException
     *             Thrown if the create failed.
     */
    final IConfigRepository createRepository(String descriptorStr) throws EConfigException {
        if(descriptorStr == null)
            throw new IllegalArgumentException("descriptor string cannot be null");

        UtlAddressDescriptor descriptor = UtlAddressDescriptor.parse(descriptorStr, null);
        return (ConfigProviderRegistry.getInstance().getProvider(descriptor.type).createRepository(descriptor));
    }

    /**
     * Opens the repository with the specified descriptor string.
     * 
     * @param descriptorStr
     *            The descriptor string.
     * @param initializeFromEmbedded
     *            Whether to load the repositories embedded in the classpath into the opened repository.
     * @return The opened repository.
     * @throws EConfigException
     *             Thrown if the open fails.
     */
    final IConfigRepository openRepository(String descriptorStr, boolean initializeFromEmbedded) throws EConfigException {
        if(descriptorStr == null)
            throw new IllegalArgumentException("descriptor string cannot be null");

        UtlAddressDescriptor descriptor = UtlAddressDescriptor.parse(descriptorStr, null);
        IConfigRepository repo = ConfigProviderRegistry.getInstance().getProvider(descriptor.type).openRepository(descriptor);
        if(initializeFromEmbedded) {
            List<BufferedInputStream> bins = getEmbeddedRepositories();
            if(bins.size() > 0) {
                try {
                    tracer.log("Initializing configuration repository using the " + bins.size() + " embedded repositories found on classpath.", Tracer.Level.INFO);
                    for(BufferedInputStream bin : bins) {
                        try {
                            // Every embedded repository is deserialized into the same repo in
                            // classpath order, with false as the second argument for each. Any
                            // failure exits the process, not just the caller.
                            repo.deserialize(new String(toByteArray(bin), "UTF-8"), false);
                        }finally {
                            // Closes only the current stream; the rest stay open if an earlier one
                            // throws.
                            bin.close();
                        }
                    }
                }catch(Exception e) {
                    tracer.log("Failed to initialize config repository '" + descriptorStr + "' using embedded repositories [" + e.toString()
                                + "]. Cannot proceed!", Tracer.Level.SEVERE);
                    e.printStackTrace();
                    System.exit(1);
                }
            }
        }
        return repo;
    }

    /**
     * Opens the repository with the specified descriptor string.
     * 
     * @param descriptorStr
     *            The descriptor string.
     * @return The opened repository.
     * @throws EConfigException
     *             Thrown if the open fails.
     */
    final IConfigRepository openRepository(String descriptorStr) throws EConfigException {
        return openRepository(descriptorStr, true);
    }

    /**
     * Determines whether a repository identified by a descriptor string exists.
     * 
     * @param descriptorStr
     *            The descriptor string.
     * @return True iff the repository exists.
     * @throws EConfigException
     *             Thrown if the check fails.
     */
    final boolean repositoryExists(String descriptorStr) throws EConfigException {
        if(descriptorStr == null)
            throw new IllegalArgumentException("descriptor string cannot be null");

        UtlAddressDescriptor descriptor = UtlAddressDescriptor.parse(descriptorStr, null);
        return ConfigProviderRegistry.getInstance().getProvider(descriptor.type).repositoryExists(descriptor);
    }

    /**
     * Gets the default configuration repository. Exits the process if it cannot be opened.
     * 
     * @return The default configuration repository.
     */
    final synchronized IConfigRepository getDefaultRepository() {
        if(this.defaultRepo != null)
            return (this.defaultRepo);

        if(tracer.debug)
            tracer.log("Initializing default configuration repository...", Tracer.Level.DEBUG);

        try {
            // Determine whether the repo exists
            boolean defaultRepoExists;
            try {
                // A failed existence check is not treated as "missing": it becomes an Error and
                // the process exits below.
                defaultRepoExists = repositoryExists(DEFAULT_REPO_DESCRIPTOR);
                if(tracer.debug)
                    tracer.log("Default repository exists = " + defaultRepoExists + ".", Tracer.Level.DEBUG);
            }catch(EConfigException e) {
                tracer.log("Failure encountered while checking for existence of default repository " + "\'" + DEFAULT_REPO_DESCRIPTOR + "\' [" + e.toString() + "]. " +
                           "Cannot proceed!", Tracer.Level.SEVERE);
                throw new Error(e);
            }

            // Open a repo using descriptor if it exists, otherwise use the
            // in memory config repo
            String defaultRepoDescriptor = (defaultRepoExists) ? DEFAULT_REPO_DESCRIPTOR : MEMORY_CONFIG_DESCRIPTOR;
            try {
                if(tracer.debug)
                    tracer.log("Opening single configuration repository \'" + defaultRepoDescriptor + "\'...", Tracer.Level.DEBUG);
                // Opening also loads the embedded classpath repositories into the default
                // repository.
                this.defaultRepo = openRepository(defaultRepoDescriptor);
            }catch(EConfigException e) {
                tracer.log("Failed to open default configuration repository \'" + defaultRepoDescriptor + "\' [" + e.toString() + "]. Cannot proceed!",
                           Tracer.Level.SEVERE);
                throw new Error(e);
            }
        }catch(Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
        return (this.defaultRepo);
    }

    /*
     * Resets the default config repository
     */
    final synchronized void resetDefaultRepository() {
        // The next getDefaultRepository call reopens and reloads embedded repositories; the old
        // instance is not closed here.
        this.defaultRepo = null;
    }
}
