package com.prilavia.config.impl.mem;

import com.prilavia.config.EConfigException;
import com.prilavia.config.IConfigRepository;
import com.prilavia.config.IConfigSimpleEntity;
import com.prilavia.config.IConfigSimpleEntityContainer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;

/**
 * A configuration repository held in memory: containers by path, each holding named entities in
 * creation order.
 * <p>
 * Its serialized form has one section per entity, headed by the entity path in brackets, with the
 * entity properties in java.util.Properties text form as its body:
 * <pre>
 *     [/env/default]
 *     nv.optimizefor=latency
 * </pre>
 * Subclasses that keep the repository elsewhere too override the change methods.
 */
public class MemConfigRepository implements IConfigRepository {

    /**
     * Entity paths split at the last separator, so container paths may hold it but entity names
     * cannot.
     */
    private static final char PATH_SEPARATOR = '/';

    /**
     * Kept in creation order, which fixes the order of the sections serialize writes.
     */
    private final LinkedHashMap<String, MemConfigSimpleEntityContainer> containers = new LinkedHashMap<String, MemConfigSimpleEntityContainer>();

    /**
     * Called when a container has been created.
     * 
     * @param path The container path.
     * @throws EConfigException Thrown if the change could not be kept.
     */
    protected void containerCreated(String path) throws EConfigException {
    }

    /**
     * Called when an entity has been created or its properties changed.
     * 
     * @param path The container path.
     * @param entity The entity.
     * @throws EConfigException Thrown if the change could not be kept.
     */
    protected void entityChanged(String path, IConfigSimpleEntity entity) throws EConfigException {
    }

    /**
     * Called when an entity has been removed.
     * 
     * @param path The container path.
     * @param name The entity name.
     * @throws EConfigException Thrown if the change could not be kept.
     */
    protected void entityRemoved(String path, String name) throws EConfigException {
    }

    /**
     * "/env/default" gives container "/env" and entity "default"; "/x" gives container "" and
     * entity "x". A path with no separator finds nothing.
     */
    @Override
    public final IConfigSimpleEntity getSimpleEntity(String path) {
        final int index = path.lastIndexOf(PATH_SEPARATOR);
        final IConfigSimpleEntityContainer container = index < 0 ? null : containers.get(path.substring(0, index));
        return container == null ? null : container.getEntity(path.substring(index + 1));
    }

    @Override
    public final IConfigSimpleEntityContainer getSimpleEntityContainer(String path) {
        return containers.get(path);
    }

    @Override
    public final IConfigSimpleEntityContainer createSimpleEntityContainer(String path) throws EConfigException {
        // The hook runs only when the container is new; a second create returns the same one
        // without it.
        MemConfigSimpleEntityContainer container = containers.get(path);
        if (container == null) {
            // The container is in the map before the hook runs, so it stays there even if the hook
            // throws.
            containers.put(path, container = new MemConfigSimpleEntityContainer(this, path));
            containerCreated(path);
        }
        return container;
    }

    @Override
    public final void serialize(StringBuilder builder) {
        for (MemConfigSimpleEntityContainer container : containers.values()) {
            final Iterator<IConfigSimpleEntity> iterator = container.iterator();
            while (iterator.hasNext()) {
                final IConfigSimpleEntity entity = iterator.next();
                // Container "" with entity "x" gives the header "[/x]".
                builder.append('[').append(container.getPath()).append(PATH_SEPARATOR).append(entity.getName()).append("]\n");
                final StringWriter writer = new StringWriter();
                try {
                    entity.getProperties().store(writer, null);
                } catch (IOException e) {
                    // Writing to a StringWriter does not raise IOException, so reaching this is an
                    // internal error.
                    throw new InternalError("properties store to a string failed", e);
                }
                // Properties.store escapes a leading '#' in keys and values, so only its own
                // comment lines start with one.
                for (String line : writer.toString().split("\\R")) {
                    // Drops blank lines and the date comment Properties.store writes first.
                    if (line.length() > 0 && !line.startsWith("#")) {
                        builder.append(line).append('\n');
                    }
                }
            }
        }
    }

    @Override
    public final void deserialize(String text, boolean clear) throws EConfigException {
        // Clearing removes entities, each through the removal hook; containers stay. The iterator
        // is a copy, so removing while iterating is allowed.
        if (clear) {
            for (MemConfigSimpleEntityContainer container : containers.values()) {
                final Iterator<IConfigSimpleEntity> iterator = container.iterator();
                while (iterator.hasNext()) {
                    container.removeEntity(iterator.next().getName());
                }
            }
        }
        String path = null;
        final StringBuilder body = new StringBuilder();
        // \R splits on any line break, so CRLF and LF text read alike.
        for (String line : text.split("\\R")) {
            final String header = line.trim();
            if (header.startsWith("[") && header.endsWith("]")) {
                // Flushes the section just ended; before the first header the path is null and
                // nothing is kept.
                deserializeEntity(path, body.toString());
                // Spaces inside the brackets are dropped: "[ /a/b ]" gives "/a/b".
                path = header.substring(1, header.length() - 1).trim();
                body.setLength(0);
            } else {
                // Body lines stay untrimmed; Properties.load deals with leading blanks and
                // continuation lines.
                body.append(line).append('\n');
            }
        }
        // The last section has no header after it, so it is flushed here.
        deserializeEntity(path, body.toString());
    }

    /*
     * Merges one serialized entity into the repository.
     */
    private final void deserializeEntity(String path, String body) throws EConfigException {
        // Text before the first section belongs to no entity.
        if (path == null) {
            return;
        }
        // "/default" names entity "default" in container ""; "default" alone has no container and
        // fails.
        final int index = path.lastIndexOf(PATH_SEPARATOR);
        if (index < 0) {
            throw new EConfigException("Invalid entity path '" + path + "' [missing container path]");
        }
        final Properties props = new Properties();
        try {
            props.load(new StringReader(body));
        } catch (IOException e) {
            throw new EConfigException(e);
        }
        // Creates the container and entity if absent. setProperties adds to what is there, so with
        // clear false, keys missing from the text keep their old values.
        createSimpleEntityContainer(path.substring(0, index)).createEntity(path.substring(index + 1)).setProperties(props);
    }
}
