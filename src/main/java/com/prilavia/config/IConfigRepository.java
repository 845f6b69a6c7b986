package com.prilavia.config;

/**
 * A configuration repository: containers of named entities, addressed by path (e.g. <code>/env/default</code>).
 */
public interface IConfigRepository {
    /**
     * Gets an entity by its full path.
     * 
     * @param path The entity path (container path, '/', entity name).
     * @return The entity, or null if absent.
     */
    public IConfigSimpleEntity getSimpleEntity(String path);

    /**
     * Gets a container by its path.
     * 
     * @param path The container path.
     * @return The container, or null if absent.
     */
    public IConfigSimpleEntityContainer getSimpleEntityContainer(String path);

    /**
     * Creates a container, or gets the one already at the path.
     * 
     * @param path The container path.
     * @return The container.
     * @throws EConfigException Thrown if the create failed.
     */
    public IConfigSimpleEntityContainer createSimpleEntityContainer(String path) throws EConfigException;

    /**
     * Serializes the repository.
     * 
     * @param builder The builder to receive the serialized repository.
     */
    public void serialize(StringBuilder builder);

    /**
     * Deserializes a serialized repository into this one.
     * 
     * @param text The serialized repository.
     * @param clear True to empty this repository first, false to merge into it.
     * @throws EConfigException Thrown if the update failed.
     */
    public void deserialize(String text, boolean clear) throws EConfigException;
}
