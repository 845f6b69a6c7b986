package com.prilavia.util;

/**
 * Platform related utility functions.
 */
public class UtlPlatform {
    
    /**
     * Checks if a platform is a windows based one.
     * 
     * @param platform The name of the platform to check.
     * 
     * @return True if it is, false otherwise.
     */
    public static final boolean isWindowsPlatform(String platform) {
        if (platform == null) {
            throw new IllegalArgumentException("platform cannot be null");
        }
        
        // A case-insensitive prefix match: "Windows 10" gives true.
        return platform.toLowerCase().startsWith("win");
    }
}
