package com.prilavia.config.impl.pft;

import com.prilavia.config.EConfigException;
import com.prilavia.config.IConfigProvider;
import com.prilavia.config.IConfigRepository;
import com.prilavia.util.UtlAddressDescriptor;

import java.io.File;
import java.util.Properties;

/**
 * The 'pft' (properties file tree) configuration provider: pft://DIRECTORY is a tree of properties
 * files, where the container "/a/b" is the folder DIRECTORY/a/b and each of its entities the file
 * NAME.properties in it.
 */
public final class PftConfigProvider implements IConfigProvider {

    /* Hidden ctor */
    private PftConfigProvider() {
    }

    /**
     * Creates the provider (called by the provider registry).
     * 
     * @param name The provider name.
     * @param props The provider properties.
     * @return The provider.
     */
    public static final PftConfigProvider create(String name, Properties props) {
        return new PftConfigProvider();
    }

    @Override
    public final IConfigRepository createRepository(UtlAddressDescriptor descriptor) throws EConfigException {
        // A relative address resolves against the working directory.
        final File directory = new File(descriptor.address);
        // An existing directory is reused, not emptied, and its tree is loaded; mkdirs also
        // creates missing parent folders.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new EConfigException("Failed to create configuration repository directory '" + descriptor.address + "'");
        }
        return new PftConfigRepository(directory);
    }

    @Override
    public final IConfigRepository openRepository(UtlAddressDescriptor descriptor) throws EConfigException {
        // Unlike create, open never makes the directory.
        if (!repositoryExists(descriptor)) {
            throw new EConfigException("Configuration repository directory '" + descriptor.address + "' does not exist");
        }
        // The whole tree is read in the constructor, so read failures are thrown here.
        return new PftConfigRepository(new File(descriptor.address));
    }

    @Override
    public final boolean repositoryExists(UtlAddressDescriptor descriptor) {
        // A plain file at the address counts as no repository.
        return new File(descriptor.address).isDirectory();
    }
}
