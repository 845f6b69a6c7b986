/*
 * Reports the kernel component's fixed version data, printed either as one readable line or, with
 * -forbuild, as two key=value lines.
 */
package com.prilavia.nvx.rumi.kernel;

public class Version  {
    public final String getComponentName() { return "nvx-rumi-kernel"; }
    public final int getMajorVersion() { return 4; }
    public final String getMinorVersion() { return "0"; }
    public final int getBuildNumber() { return 460; }
    public final String getReleaseVersion() {
        return getMajorVersion()+"."+getMinorVersion();
    }
    /**
     * Appends the build number to the release version, giving 4.0.460.
     */
    public final String getFullVersion() {
        return getReleaseVersion()+"."+getBuildNumber();
    }
    public final String getComponentString() {
        return getComponentName()+" v"+getReleaseVersion()+" (build "+getBuildNumber()+")";
    }
    public final String getComponentStringShort() {
        return getComponentName() + "-" + getFullVersion();
    }

    public Version() { }

    public Version(String args[]) {
        // Accepts no arguments or exactly one equal to -forbuild ignoring case; anything else
        // throws before printing.
        if(args.length != 0 && (args.length != 1 || args[0].compareToIgnoreCase("-forbuild") != 0)) {
            throw new RuntimeException("[Incorrect usage] Usage: Version [-forbuild]");
        }
        // Past the check, one argument can only be -forbuild.
        if(args.length == 1) {
            System.out.println("build.version=" + getFullVersion());
            System.out.println("build.releaseversion=" + getReleaseVersion());
        } else {
            // Prints, for example, nvx-rumi-kernel v4.0 (build 460).
            System.out.println(getComponentString());
        }
    }

    public static void main(String args[]) {
        new Version(args);
    }
}
