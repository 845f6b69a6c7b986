/*
 * Keeps one container's entities by name in creation order and passes creations, changes and
 * removals to the repository's hooks along with this container's path, so an entity only needs a
 * reference to its container.
 */
package com.prilavia.config.impl.mem;

import com.prilavia.config.EConfigException;
import com.prilavia.config.IConfigSimpleEntity;
import com.prilavia.config.IConfigSimpleEntityContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A container of a memory configuration repository.
 */
final class MemConfigSimpleEntityContainer implements IConfigSimpleEntityContainer {

    private final MemConfigRepository repository;
    private final String path;
    /**
     * Insertion order gives the creation order that iterator promises, and each name maps to at
     * most one entity.
     */
    private final LinkedHashMap<String, IConfigSimpleEntity> entities = new LinkedHashMap<String, IConfigSimpleEntity>();

    MemConfigSimpleEntityContainer(MemConfigRepository repository, String path) {
        this.repository = repository;
        this.path = path;
    }

    final String getPath() {
        return path;
    }

    /*
     * Tells the repository that an entity of this container was created or changed.
     */
    final void entityChanged(IConfigSimpleEntity entity) throws EConfigException {
        repository.entityChanged(path, entity);
    }

    @Override
    public final IConfigSimpleEntity getEntity(String name) {
        return entities.get(name);
    }

    @Override
    public final IConfigSimpleEntity createEntity(String name) throws EConfigException {
        IConfigSimpleEntity entity = entities.get(name);
        // Only a new entity fires entityChanged, so creating the same name twice notifies once and
        // returns the first entity.
        if (entity == null) {
            entities.put(name, entity = new MemConfigSimpleEntity(this, name));
            entityChanged(entity);
        }
        return entity;
    }

    @Override
    public final void removeEntity(String name) throws EConfigException {
        if (entities.remove(name) != null) {
            // The hook runs only when an entity was actually removed, so removing an absent name
            // neither notifies nor throws.
            repository.entityRemoved(path, name);
        }
    }

    /**
     * Iterates over a copy of the entities, so the container may change meanwhile.
     */
    @Override
    public final Iterator<IConfigSimpleEntity> iterator() {
        // The copy is what lets deserialize with clear set call removeEntity on each entity while
        // it iterates.
        return new ArrayList<IConfigSimpleEntity>(entities.values()).iterator();
    }
}
