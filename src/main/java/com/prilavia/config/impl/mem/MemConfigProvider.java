package com.prilavia.config.impl.mem;

import com.prilavia.config.IConfigProvider;
import com.prilavia.config.IConfigRepository;
import com.prilavia.util.UtlAddressDescriptor;

import java.util.Properties;

/**
 * The 'mem' configuration provider: repositories held in memory by whoever opened them.
 */
public final class MemConfigProvider implements IConfigProvider {

    /* Hidden ctor */
    private MemConfigProvider() {
    }

    /**
     * Creates the provider (called by the provider registry).
     * 
     * @param name The provider name.
     * @param props The provider properties.
     * @return The provider.
     */
    public static final MemConfigProvider create(String name, Properties props) {
        // Name and properties are not used; the provider holds no state.
        return new MemConfigProvider();
    }

    /**
     * Creates a new, empty repository.
     */
    @Override
    public final IConfigRepository createRepository(UtlAddressDescriptor descriptor) {
        // The descriptor is ignored: every call gives a separate, empty repository, even for one
        // address.
        return new MemConfigRepository();
    }

    /**
     * Opens a new, empty repository: nothing outlives the holder of a memory repository.
     */
    @Override
    public final IConfigRepository openRepository(UtlAddressDescriptor descriptor) {
        return new MemConfigRepository();
    }

    /**
     * Memory repositories never exist before they are opened.
     */
    @Override
    public final boolean repositoryExists(UtlAddressDescriptor descriptor) {
        // Always false, whatever the address.
        return false;
    }
}
