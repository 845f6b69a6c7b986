package com.prilavia.util;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Utility methods for handling generic name-value property sets
 */
public final class UtlProps {
    
    /**
     * Gets the property by the given name
     * 
     * @param props A property set.
     * @param name The name of the property to return.
     * @param defValue The default to use if the given property cannot be found.
     * 
     * @return The value of the property with the given name if it is found or the
     *         default value if not.
     */
    public static final byte getValue(Properties props, String name, byte defValue) {
        // Missing or unparsable values give defValue. The text is trimmed first, so " 12 " gives
        // 12, and "300" is out of byte range, so it gives defValue.
        byte value = defValue;
        
        try {
            final String valueStr = getValue(props, name);
            if (valueStr != null) {
                value = Byte.parseByte(valueStr);
            }
        } catch(Exception ignored) {}
        
        return value;
    }
    
    /**
     * Gets the property by the given name
     * 
     * @param props A property set.
     * @param name The name of the property to return.
     * @param defValue The default to use if the given property cannot be found.
     * 
     * @return The value of the property with the given name if it is found or the
     *         default value if not.
     */
    public static final short getValue(Properties props, String name, short defValue) {
        // "70000" is out of short range and gives defValue.
        short value = defValue;
        
        try {
            final String valueStr = getValue(props, name);
            if (valueStr != null) {
                value = Short.parseShort(valueStr);
            }
        } catch(Exception ignored) {}
        
        return value;
    }
    
    /**
     * Gets the property by the given name
     * 
     * @param props A property set.
     * @param name The name of the property to return.
     * @param defValue The default to use if the given property cannot be found.
     * 
     * @return The value of the property with the given name if it is found or the
     *         default value if not.
     */
    public static final int getValue(Properties props, String name, int defValue) {
        // Decimal text only: "1.5" or "0x10" gives defValue.
        int value = defValue;
        
        try {
            final String valueStr = getValue(props, name);
            if (valueStr != null) {
                value = Integer.parseInt(valueStr);
            }
        } catch(Exception ignored) {}
        
        return value;
    }

    /**
     * Gets the property by the given name
     * 
     * @param props A property set.
     * @param name The name of the property to return.
     * @param defValue The default to use if the given property cannot be found.
     * 
     * @return The value of the property with the given name if it is found or the
     *         default value if not.
     */
    public static final long getValue(Properties props, String name, long defValue) {
        // A suffix such as "10L" fails to parse and gives defValue.
        long value = defValue;
        
        try {
            final String valueStr = getValue(props, name);
            if (valueStr != null) {
                value = Long.parseLong(valueStr);
            }
        } catch(Exception ignored) {}             
        
        return value;
    }
    
    /**
     * Gets the property by the given name
     * 
     * @param props A property set.
     * @param name The name of the property to return.
     * @param defValue The default to use if the given property cannot be found.
     * 
     * @return The value of the property with the given name if it is found or the
     *         default value if not.
     */
    public static final float getValue(Properties props, String name, float defValue) {
        // Exponent forms parse: "1e3" gives 1000.0.
        float value = defValue;
        
        try {
            final String valueStr = getValue(props, name);
            if (valueStr != null) {
                value = Float.parseFloat(valueStr);
            }
        } catch(Exception ignored) {}
        
        return value;
    }
    
    /**
     * Gets the property by the given name
     * 
     * @param props A property set.
     * @param name The name of the property to return.
     * @param defValue The default to use if the given property cannot be found.
     * 
     * @return The value of the property with the given name if it is found or the
     *         default value if not.
     */
    public static final double getValue(Properties props, String name, double defValue) {
        double value = defValue;
        
        try {
            final String valueStr = getValue(props, name);
            if (valueStr != null) {
                value = Double.parseDouble(valueStr);
            }
        } catch(Exception ignored) {}
        
        return value;
    }
    
    /**
     * Gets the property by the given name
     * 
     * @param props A property set.
     * @param name The name of the property to return.
     * @param defValue The default to use if the given property cannot be found.
     * 
     * @return The value of the property with the given name if it is found or the
     *         default value if not.
     */
    public static final boolean getValue(Properties props, String name, boolean defValue) {
        // parseBoolean never fails. Any present value other than "true" (any case) gives false,
        // not defValue.
        boolean value = defValue;
        
        try {
            final String valueStr = getValue(props, name);
            if (valueStr != null) {
                value = Boolean.parseBoolean(valueStr);
            }
        } catch(Exception ignored) {}
        
        return value;
    }
    
    /**
     * Gets the property by the given name
     * 
     * @param props A property set.
     * @param name The name of the property to return.
     * 
     * @return The trimmed value of the property with the given name if it is found or
     *         null if not.
     */
    public static final String getValue(Properties props, String name) {
        // A null props or name is caught and gives null. The lookup includes the Properties'
        // defaults.
        String val = null;
        
        try {
            val = props.getProperty(name);
            val = (val == null ? null : val.trim());
        } catch(Exception ignored) {}
        
        return val;
    }
    
    /**
     * Gets the property by the given name
     * 
     * @param props A property set.
     * @param name The name of the property to return.
     * @param defValue The default to use if the given property cannot be found.
     * 
     * @return The value of the property with the given name if it is found or the
     *         default value if not.
     */
    public static final String getValue(Properties props, String name, String defValue) {
        // A value that is empty after trimming is returned as "", not defValue.
        String value = defValue;
        
        try {
            final String valueStr = getValue(props, name);
            if (valueStr != null) {
                value = valueStr;
            }
        } catch(Exception ignored) {}
        
        return value;
    }
    
    /**
     * Gets the property by the given name
     * 
     * @param props A property set.
     * @param name The name of the property to return.
     * @param defValue The default to use if the given property cannot be found.
     * 
     * @return The value of the property with the given name if it is found or the
     *         default value if not.
     */
    public static final byte getValue(Map<String, Object> props, String name, byte defValue) {
        // Only a Byte or a String is used. A value of another type, such as Integer 5, gives
        // defValue.
        byte value = defValue;
        
        try {
            final Object valueObj = getValue(props, name);
            if (valueObj != null) {
                if (valueObj instanceof Byte) {
                    value = (Byte)valueObj;
                } else if (valueObj instanceof String) {
                    value = Byte.parseByte((String)valueObj);
                }
            }
        } catch(Exception ignored) {}
        
        return value;
    }
    
    /**
     * Gets the property by the given name
     * 
     * @param props A property set.
     * @param name The name of the property to return.
     * @param defValue The default to use if the given property cannot be found.
     * 
     * @return The value of the property with the given name if it is found or the
     *         default value if not.
     */
    public static final short getValue(Map<String, Object> props, String name, short defValue) {
        short value = defValue;
        
        try {
            final Object valueObj = getValue(props, name);
            if (valueObj != null) {
                if (valueObj instanceof Short) {
                    value = (Short)valueObj;
                } else if (valueObj instanceof String) {
                    value = Short.parseShort((String)valueObj);
                }
            }
        } catch(Exception ignored) {}
        
        return value;
    }
    
    /**
     * Gets the property by the given name
     * 
     * @param props A property set.
     * @param name The name of the property to return.
     * @param defValue The default to use if the given property cannot be found.
     * 
     * @return The value of the property with the given name if it is found or the
     *         default value if not.
     */
    public static final int getValue(Map<String, Object> props, String name, int defValue) {
        // A Long or Short value gives defValue; only Integer or String is converted.
        int value = defValue;
        
        try {
            final Object valueObj = getValue(props, name);
            if (valueObj != null) {
                if (valueObj instanceof Integer) {
                    value = (Integer)valueObj;
                } else if (valueObj instanceof String) {
                    value = Integer.parseInt((String)valueObj);
                }
            }
        } catch(Exception ignored) {}
        
        return value;
    }

    /**
     * Gets the property by the given name
     * 
     * @param props A property set.
     * @param name The name of the property to return.
     * @param defValue The default to use if the given property cannot be found.
     * 
     * @return The value of the property with the given name if it is found or the
     *         default value if not.
     */
    public static final long getValue(Map<String, Object> props, String name, long defValue) {
        long value = defValue;
        
        try {
            final Object valueObj = getValue(props, name);
            if (valueObj != null) {
                if (valueObj instanceof Long) {
                    value = (Long)valueObj;
                } else if (valueObj instanceof String) {
                    value = Long.parseLong((String)valueObj);
                }
            }
        } catch(Exception ignored) {}             
        
        return value;
    }
    
    /**
     * Gets the property by the given name
     * 
     * @param props A property set.
     * @param name The name of the property to return.
     * @param defValue The default to use if the given property cannot be found.
     * 
     * @return The value of the property with the given name if it is found or the
     *         default value if not.
     */
    public static final float getValue(Map<String, Object> props, String name, float defValue) {
        float value = defValue;
        
        try {
            final Object valueObj = getValue(props, name);
            if (valueObj != null) {
                if (valueObj instanceof Float) {
                    value = (Float)valueObj;
                } else if (valueObj instanceof String) {
                    value = Float.parseFloat((String)valueObj);
                }
            }
        } catch(Exception ignored) {}
        
        return value;
    }

    /**
     * Gets the property by the given name
     * 
     * @param props A property set.
     * @param name The name of the property to return.
     * @param defValue The default to use if the given property cannot be found.
     * 
     * @return The value of the property with the given name if it is found or the
     *         default value if not.
     */
    public static final double getValue(Map<String, Object> props, String name, double defValue) {
        double value = defValue;
        
        try {
            final Object valueObj = getValue(props, name);
            if (valueObj != null) {
                if (valueObj instanceof Double) {
                    value = (Double)valueObj;
                } else if (valueObj instanceof String) {
                    value = Double.parseDouble((String)valueObj);
                }
            }
        } catch(Exception ignored) {}
        
        return value;
    }
    
    /**
     * Gets the property by the given name
     * 
     * @param props A property set.
     * @param name The name of the property to return.
     * @param defValue The default to use if the given property cannot be found.
     * 
     * @return The value of the property with the given name if it is found or the
     *         default value if not.
     */
    public static final boolean getValue(Map<String, Object> props, String name, boolean defValue) {
        // A String other than "true" (any case) gives false; other non-Boolean types give
        // defValue.
        boolean value = defValue;
        
        try {
            final Object valueObj = getValue(props, name);
            if (valueObj != null) {
                if (valueObj instanceof Boolean) {
                    value = (Boolean)valueObj;
                } else if (valueObj instanceof String) {
                    value = Boolean.parseBoolean((String)valueObj);
                }
            }
        } catch(Exception ignored) {}
        
        return value;
    }
    
    /**
     * Gets the property by the given name
     * 
     * @param props A property set.
     * @param name The name of the property to return.
     * 
     * @return The value of the property with the given name (trimmed if it is a string) if
     *         it is found or null if not.
     */
    public static final Object getValue(Map<String, Object> props, String name) {
        Object val = null;
        
        try {
            // Non-String values are returned as stored, without conversion.
            val = props.get(name);
            if (val != null && val instanceof String) {
                val = ((String)val).trim();
            }
        } catch(Exception ignored) {}
        
        return val;
    }
    
    /**
     * Gets the property by the given name
     * 
     * @param props A property set.
     * @param name The name of the property to return.
     * @param defValue The default to use if the given property cannot be found.
     * 
     * @return The value of the property with the given name if it is found or the
     *         default value if not.
     */
    public static final String getValue(Map<String, Object> props, String name, String defValue) {
        String value = defValue;
        
        try {
            final Object valueObj = getValue(props, name);
            // A non-String value gives defValue rather than its toString().
            if (valueObj != null && valueObj instanceof String) {
                value = (String)valueObj;
            }
        } catch(Exception ignored) {}
        
        return value;
    }
    
    /**
     * Serializes a java properties into a string.
     * 
     * @param props The java properties to serialize.
     * @param builder The builder to receive the serialized properties.
     */
    public static final void serialize(Properties props, StringBuilder builder) {
        // Only String keys and values are included, defaults among them, in set order. Output
        // looks like a=1,b=2, and nothing is escaped, so a ',' inside a key or value does not
        // survive deserialize().
        final Iterator<String> iterator = props.stringPropertyNames().iterator();
        while(iterator.hasNext()) {
            final String key = iterator.next();
            builder.append(key).append("=").append(props.getProperty(key));
            if (iterator.hasNext()) {
                builder.append(",");
            }
        }
    }
    
    /**
     * Deserializes a string into java properties.
     * 
     * @param serialized The string to parse.
     * 
     * @return The deserialized java properties.
     */
    public static final Properties deserialize(String serialized) {
        final Properties props = new Properties();
        // Entries without '=' are skipped, and the split happens at the first '=', so "a=b=c"
        // gives key a with value "b=c". Nothing is trimmed.
        for (String p: serialized.split(",")) {
            final int index = p.indexOf("=");
            if ( index != -1) {
                final String key = p.substring(0, index);
                final String value = p.substring(index + 1, p.length());
                props.setProperty(key, value);
            }
        }
        return props;
    }
    
    /**
     * Extracts the sub properties that match the given prefix from the source properties.
     * 
     * @param props The source properties.
     * @param prefix The prefix for matching.
     * @param removePrefix True if it should be removed, false otherwise.
     * @param subProps The collection to receive the subproperties.
     * 
     * @return The subproperties.
     */
    public static final <T extends Map<String, Object>> T getSubProps(Properties props, String prefix, boolean removePrefix, T subProps) {
        for (Object key: props.keySet()) {
            String prop = String.valueOf(key);
            // The key must be strictly longer than the prefix, so a key equal to the prefix is
            // skipped. With prefix "x.", the key "x.y" becomes "y" when removePrefix is set.
            // Values are stored as found, including non-Strings.
            if (prop.length() > prefix.length() && String.valueOf(key).startsWith(prefix)) {
                subProps.put(removePrefix ? prop.substring(prefix.length()) : prop, props.get(key));
            }
        }
        return subProps;
    }
    
    /**
     * Extracts the sub properties that match the given prefix from the source properties.
     * 
     * @param props The source properties.
     * @param prefix The prefix for matching.
     * @param removePrefix True if it should be removed, false otherwise.
     * @param subProps The collection to receive the subproperties.
     * 
     * @return The subproperties.
     */
    public static final Properties getSubProps(Properties props, String prefix, boolean removePrefix, Properties subProps) {
        for (Object key: props.keySet()) {
            String prop = String.valueOf(key);
            // Only entries held directly are scanned. Defaults of props are not copied.
            if (prop.length() > prefix.length() && String.valueOf(key).startsWith(prefix)) {
                subProps.put(removePrefix ? prop.substring(prefix.length()) : prop, props.get(key));
            }
        }
        return subProps;
    }
}
