package com.prilavia.util;

/**
 * An address descriptor of the form <code>type://address</code>.
 */
public final class UtlAddressDescriptor {

    private static final String TYPE_SEPARATOR = "://";

    /**
     * The descriptor type (e.g. <code>mem</code> in <code>mem://.</code>).
     */
    public final String type;

    /**
     * The address (e.g. <code>conf/repo</code> in <code>pft://conf/repo</code>).
     */
    public final String address;

    /* Hidden .ctor */
    private UtlAddressDescriptor(String type, String address) {
        this.type = type;
        this.address = address;
    }

    /**
     * Parses a descriptor string.
     * 
     * @param descriptor The descriptor string.
     * @param defaultType The type to use if the descriptor names none (may be null).
     * 
     * @return The parsed descriptor.
     * 
     * @throws IllegalArgumentException if the descriptor names no type and there is no default type.
     */
    public static final UtlAddressDescriptor parse(String descriptor, String defaultType) {
        final int index = descriptor.indexOf(TYPE_SEPARATOR);
        if (index >= 0) {
            return new UtlAddressDescriptor(descriptor.substring(0, index), descriptor.substring(index + TYPE_SEPARATOR.length()));
        }
        if (defaultType == null) {
            throw new IllegalArgumentException("invalid descriptor '" + descriptor + "' [missing type]");
        }
        // With no "://", the whole string is the address: "conf/repo" with default "pft" gives
        // type "pft", address "conf/repo".
        return new UtlAddressDescriptor(defaultType, descriptor);
    }
}
