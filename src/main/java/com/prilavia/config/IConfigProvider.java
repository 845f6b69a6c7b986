package com.prilavia.config;

import com.prilavia.util.UtlAddressDescriptor;

/**
 * A configuration provider: creates and opens the repositories of its type.
 */
public interface IConfigProvider {
    /**
     * Creates a repository.
     * 
     * @param descriptor The repository descriptor.
     * @return The created repository, open.
     * @throws EConfigException Thrown if the create failed.
     */
    public IConfigRepository createRepository(UtlAddressDescriptor descriptor) throws EConfigException;

    /**
     * Opens a repository.
     * 
     * @param descriptor The repository descriptor.
     * @return The opened repository.
     * @throws EConfigException Thrown if the open failed.
     */
    public IConfigRepository openRepository(UtlAddressDescriptor descriptor) throws EConfigException;

    /**
     * Determines whether a repository exists.
     * 
     * @param descriptor The repository descriptor.
     * @return True iff the repository exists.
     * @throws EConfigException Thrown if the check failed.
     */
    public boolean repositoryExists(UtlAddressDescriptor descriptor) throws EConfigException;
}
