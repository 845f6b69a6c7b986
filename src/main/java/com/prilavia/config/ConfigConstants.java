/*
 * Names and defaults of properties read by Config, covering the root, data and log directories and
 * the early-access checks.
 */
package com.prilavia.config;

public class ConfigConstants
{
	// Bootstrap config property names
    public static final String  CONFIG_ERRONEARLYACCESS_PROPNAME = "nv.config.erronearlyaccess";
    /**
     * False means properties that changed after bootstrap only produce a printed warning.
     */
    public static final boolean CONFIG_ERRONEARLYACCESS_DEFAULT = false;
	public static final String  CONFIG_DEBUGEARLYACCESS_PROPNAME = "nv.config.debugearlyaccess";
	public static final boolean CONFIG_DEBUGEARLYACCESS_DEFAULT = false;
	
	public static final String  NVROOT_PROPNAME = "NVROOT";
	public static final String  NVDATADIR_PROPNAME = "nv.data.directory";
	public static final String  NVLOGDIR_PROPNAME = "nv.log.directory";
}
