/*
 * Exposes the RootConfig object configuration cached under nv.error, and drops it so the next read
 * rebuilds it.
 */
package com.prilavia.error;

import com.prilavia.root.RootConfig;

public abstract class ErrorConfig extends RootConfig {
	public static final String PACKAGE_NAME = "nv.error";
	public static ObjectConfig getConfig() {
		return getObjectConfig(PACKAGE_NAME);
	}
	public static void flushConfig() {
		flushObjectConfig(PACKAGE_NAME);
	}
}
