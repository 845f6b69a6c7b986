package com.prilavia.config;

import java.util.Properties;

/**
 * A named set of configuration properties.
 */
public interface IConfigSimpleEntity {
    /**
     * Gets the entity name.
     * 
     * @return The name.
     */
    public String getName();

    /**
     * Gets a copy of the entity properties.
     * 
     * @return The properties.
     */
    public Properties getProperties();

    /**
     * Adds (or replaces) a set of properties.
     * 
     * @param props The properties to add, or null to clear them all.
     * @throws EConfigException Thrown if the update failed.
     */
    public void setProperties(Properties props) throws EConfigException;

    /**
     * Sets (or replaces) a property.
     * 
     * @param name The property name.
     * @param value The property value.
     * @throws EConfigException Thrown if the update failed.
     */
    public void setProperty(String name, String value) throws EConfigException;

    /**
     * Gets a property.
     * 
     * @param name The property name.
     * @param defValue The value to return if the property is absent.
     * @return The property value or the default.
     */
    public String getProperty(String name, String defValue);
}
