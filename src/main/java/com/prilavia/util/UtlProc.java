package com.prilavia.util;

import java.lang.management.ManagementFactory;

/**
 * Provides process related utilities.
 */
public final class UtlProc {
    
    static {
        // Runtime names usually take the form pid@host. "0" is used when there is no name or no
        // '@'.
        String name = ManagementFactory.getRuntimeMXBean().getName();
        if (name != null) {
            int pos = name.indexOf('@');
            pid = pos < 0 ? "0" : name.substring(0, pos);
        } else {
            pid = "0";
        }
    }
    
    /**
     * Gets the pid of the current process.
     * 
     * @return The pid of the current process.
     */
    public final static String getPid() {
        return pid;
    }

    /**
     * There is no initializer because one here would run after the static block and overwrite pid.
     */
    private static String pid;
}
