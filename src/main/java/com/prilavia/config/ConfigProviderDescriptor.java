package com.prilavia.config;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * An object for manipulating properties of providers registered in configuration
 * repositories.
 */
public final class ConfigProviderDescriptor extends ConfigObject {

    private final String name;
    private final String className;
    private final Properties props;

    /* Hidden .ctor */
    private ConfigProviderDescriptor(String name, String className) {
        this.name = name;
        this.className = className;
        this.props = new Properties();
    }

    /**
     * Gets the descriptor name.
     *
     * @return The desciptor name.
     */
    public final String getName() {
        return this.name;
    }

    /**
     * Gets the provider implementation class name.
     *
     * @return The class name.
     */
    public final String getClassName() {
        return this.className;
    }

    /**
     * Sets (or replaces) a property.
     * @param name The property name.
     * @param val The property value. If null then any value associated with the name is removed
     */
    public final void setProperty(String name, String val) {
        if(val != null) {
            this.props.setProperty(name, val);
        }
        else {
            this.props.remove(name);
        }
    }

    /**
     * Sets (or replaces) a set of properties.
     * @param props The properties to add.
     */
    public final void setProperties(Properties props) {
        // Entries are merged in, not replaced: keys absent from props keep their current values. A
        // null props fails in Properties.putAll.
        this.props.putAll(props);
    }

    /**
     * Gets the properties for this descriptor (not a copy).
     * @return The properties.
     */
    public final Properties getProperties() {
        // Callers that change the returned object change this descriptor directly.
        return this.props;
    }

    /**
     * Saves this provider descriptor to the specified configuration repository.
     * @param repo The configuration repository to save to.
     * @throws EConfigException Thrown if an error occurs during the save.
     */
    public final void save(IConfigRepository repo) throws EConfigException {
        if(repo == null) {
            throw new IllegalArgumentException("configuration respository cannot be null");
        }
        // The providers container is created on first save, so saving into an empty repository
        // works.
        IConfigSimpleEntityContainer container = repo.getSimpleEntityContainer("/config/providers");
        if(container == null)
            container = repo.createSimpleEntityContainer("/config/providers");
        IConfigSimpleEntity entity = container.getEntity(this.name);
        if(entity == null)
            entity = container.createEntity(this.name);
        // Clears every existing property on the entity first, so keys removed from this descriptor
        // since the last save do not linger in the repository.
        entity.setProperties(null);
        entity.setProperties(this.props);
        // Written after the bulk copy so the stored "Class" always matches getClassName(), even
        // when props holds its own "Class" key.
        entity.setProperty("Class", this.getClassName());
    }

    /**
     * Deletes this provider descriptor from the specified configuration repository.
     * @param repo The configuration repository.
     * @throws EConfigException Thrown if an error occurs updating the repository.
     */
    public final void delete(IConfigRepository repo) throws EConfigException {
        if(repo == null) {
            throw new IllegalArgumentException("configuration respository cannot be null");
        }
        IConfigSimpleEntityContainer container = repo.getSimpleEntityContainer("/config/providers");
        // Deleting from a repository that has no providers container does nothing.
        if(container != null)
            container.removeEntity(this.name);
    }
    
    /* For debug */
    @Override
    public final String toString() {
        return "(" + this.name + ", \'" + this.className + "\', " + this.props + ")";
    }

    /**
     * Determines whether a descriptor of the given name exists in the specified configuration repository.
     * @param repo The configuration repository.
     * @param name The name of the descriptor.
     * @return True iff the descriptor exists in the repository.
     */
    public static boolean exists(IConfigRepository repo, String name) {
        if(repo == null) {
            throw new IllegalArgumentException("configuration respository cannot be null");
        }
        if(name == null) {
            throw new IllegalArgumentException("provider name cannot be null");
        }
        // The name is appended to the path as is; a name containing '/' addresses a deeper path.
        return repo.getSimpleEntity("/config/providers/" + name) != null;
    }

    /**
     * Determines whether a configuration provider descriptor of the given name exists in the active configuration repository.
     * @param name The name of the descriptor.
     * @return True iff the descriptor exists in the active repository.
     */
    public static boolean exists(String name) {
        return exists(Config.getRepository(), name);
    }

    /**
     * Creates a descriptor
     * @param name The name of the descriptor.
     * @param className The configuration provider implementation class name.
     * @return The descriptor.
     */
    public static ConfigProviderDescriptor create(String name, String className) {
        if(name == null) {
            throw new IllegalArgumentException("provider name cannot be null");
        }
        if(className == null) {
            throw new IllegalArgumentException("provider class name cannot be null");
        }
        return new ConfigProviderDescriptor(name, className);
    }

    /**
     * Loads a provider descriptor from the given configuration repository.
     * @param repo The configuration repository.
     * @param name The name of the descriptor.
     * @return The descriptor.
     * @throws EConfigException Thrown if an error occurs.
     */
    public static ConfigProviderDescriptor load(IConfigRepository repo, String name) throws EConfigException {
        if(repo == null) {
            throw new IllegalArgumentException("configuration repository cannot be null");
        }
        if(name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }
        IConfigSimpleEntity entity = repo.getSimpleEntity("/config/providers/" + name);
        if(entity != null) {
            String className = entity.getProperty("Class", null);
            if(className != null) {
                ConfigProviderDescriptor providerDescriptor = create(name, className);
                // The entity's properties include "Class"; it is copied here and stripped next, so
                // the descriptor's property set never carries the class name, which save() writes
                // back separately.
                providerDescriptor.setProperties(entity.getProperties());
                providerDescriptor.getProperties().remove("Class");
                return providerDescriptor;
            }
            else {
                // An entity without "Class" cannot be turned into a provider, so it is rejected
                // here rather than producing a descriptor with a null class name.
                throw new EConfigException("Invalid provider configuration [Missing \'Class\' property]");
            }
        }
        else
            throw new EConfigException("Provider \'" + name + "\' not found in repository");
    }

    /**
     * Loads a named configuration provider descriptor from the active configuration repository.
     * @param name The name of the descriptor.
     * @return The descriptor.
     * @throws EConfigException Thrown if an error occurs.
     */
    public static ConfigProviderDescriptor load(String name) throws EConfigException {
        if(name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }
        return load(Config.getRepository(), name);
    }

    /**
     * Loads all descriptors from the specified configuration repository.
     * @param repo The configuration repository.
     * @return The descriptors.
     * @throws EConfigException Thrown if an error occurs.
     */
    public static Set<ConfigProviderDescriptor> loadAll(IConfigRepository repo) throws EConfigException {
        if(repo == null) {
            throw new IllegalArgumentException("configuration respository cannot be null");
        }
        // Keeps the container's iteration order; duplicates are judged by ConfigObject equality,
        // as this class does not override equals.
        Set<ConfigProviderDescriptor> providers = new LinkedHashSet<ConfigProviderDescriptor>();
        IConfigSimpleEntityContainer container = repo.getSimpleEntityContainer("/config/providers");
        if(container != null) {
            Iterator<IConfigSimpleEntity> iterator =  container.iterator();
            while(iterator.hasNext()) {
                IConfigSimpleEntity entity = iterator.next();
                try {
                    providers.add(load(repo, entity.getName()));
                }catch(EConfigException e) {
                    // The first failing entity aborts the whole load; descriptors already read are
                    // dropped and the message names the entity that failed.
                    throw new EConfigException("Failure in loading descriptor for provider \'" + entity.getName()+ "\' [" + e.toString() + "]");
                }
            }
        }
        return providers;
    }

    /**
     * Loads all configuration provider descriptors from the active configuration repository.
     * @return The descriptors.
     * @throws EConfigException Thrown if an error occurs.
     */
    public static Set<ConfigProviderDescriptor> loadAll() throws EConfigException {
        return loadAll(Config.getRepository());
    }
}
