/*
 * Holds one named entity's properties in memory and reports each change to its owning container,
 * which passes it on to the repository's entityChanged hook so that a subclass can persist the
 * entity.
 */
package com.prilavia.config.impl.mem;

import com.prilavia.config.EConfigException;
import com.prilavia.config.IConfigSimpleEntity;

import java.util.Properties;

/**
 * An entity of a memory configuration repository.
 */
final class MemConfigSimpleEntity implements IConfigSimpleEntity {

    private final MemConfigSimpleEntityContainer container;
    private final String name;
    private final Properties props = new Properties();

    MemConfigSimpleEntity(MemConfigSimpleEntityContainer container, String name) {
        this.container = container;
        this.name = name;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final Properties getProperties() {
        // Returns a clone, so edits to the result do not reach the stored properties or fire a
        // change notification.
        return (Properties)props.clone();
    }

    @Override
    public final void setProperties(Properties props) throws EConfigException {
        if (props == null) {
            this.props.clear();
        } else {
            // This merges: keys absent from props keep their old values, and only a null argument
            // clears them.
            this.props.putAll(props);
        }
        container.entityChanged(this);
    }

    @Override
    public final void setProperty(String name, String value) throws EConfigException {
        props.setProperty(name, value);
        container.entityChanged(this);
    }

    @Override
    public final String getProperty(String name, String defValue) {
        return props.getProperty(name, defValue);
    }
}
