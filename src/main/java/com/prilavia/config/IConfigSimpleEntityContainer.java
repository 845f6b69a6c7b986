package com.prilavia.config;

import java.util.Iterator;

/**
 * A container of named configuration entities.
 */
public interface IConfigSimpleEntityContainer {
    /**
     * Gets an entity.
     * 
     * @param name The entity name.
     * @return The entity, or null if absent.
     */
    public IConfigSimpleEntity getEntity(String name);

    /**
     * Creates an entity, or gets the one already of that name.
     * 
     * @param name The entity name.
     * @return The entity.
     * @throws EConfigException Thrown if the create failed.
     */
    public IConfigSimpleEntity createEntity(String name) throws EConfigException;

    /**
     * Removes an entity; removing an absent one does nothing.
     * 
     * @param name The entity name.
     * @throws EConfigException Thrown if the remove failed.
     */
    public void removeEntity(String name) throws EConfigException;

    /**
     * Gets an iterator over the entities, in creation order.
     * 
     * @return The iterator.
     */
    public Iterator<IConfigSimpleEntity> iterator();
}
