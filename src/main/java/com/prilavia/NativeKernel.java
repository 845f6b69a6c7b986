/*
 * When the class is first loaded, its static initializer copies native libraries bundled under a
 * classpath folder into a local directory, then loads the "nvrtjni" library and calls the native
 * initialize method. A failure during extraction is printed but does not stop loading. A failure
 * in load or initialize is rethrown, so class initialization fails. copyBinaries either reads the
 * entries of the containing jar or lists a plain directory, and copyFile streams each file out.
 * System properties set the destination, skip extraction, or make the process exit when nothing is
 * bundled.
 */
package com.prilavia;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Extracts the bundled native libraries and loads the native runtime.
 */
public final class NativeKernel
{
	// Debug support
    private static final boolean DEBUG = Boolean.getBoolean("nv.native.debug");

	// Defines
	public static final String PROP_NATIVE_LIBDIR = "nv.native.libdir";
	/**
	 * When true, copyBinaries neither clears nor writes the destination and only logs, if
	 * debugging is on.
	 */
	public static final String PROP_NATIVE_SUPPRESSEXTRACTION = "nv.native.suppressextraction";
    /**
     * When true and the resource folder is not on the classpath, copyBinaries prints a message and
     * exits the JVM with status 1, before any library load is attempted.
     */
    public static final String PROP_NATIVE_EXITIFNONATIVELIBS = "nv.native.exitifnonativelibs";
	/**
	 * The trailing slash matters: it is part of the ".jar!/" path check and of the prefix stripped
	 * from entry names.
	 */
	private static final String RESOURCE_ROOT = "nvx-native/";
	
	// Static initializer
	static {
		if(DEBUG) System.err.println("[nv.native] Initializing X native runtime...");
		// Stays false unless initialize returns normally, so the finally log reports UNAVAILABLE
		// for every rethrown failure.
		boolean success = false;
		try {
			// copy and load all native libraries
			try {
				// Catching Throwable lets loading go ahead even if extraction fails, for example
				// when the destination cannot be written.
				copyBinaries();
			} catch (Throwable t) {
				System.err.println("**** FAILED TO EXTRACT NATIVE BINARIES. SYSTEM WILL FALL BACK TO USING NON-NATIVE CODE ***");
				t.printStackTrace();
			}

			if(DEBUG) System.err.println("[nv.native] ...attempting to load native libraries.");
			try {
				// Failures here, typically an UnsatisfiedLinkError, are only logged when debugging
				// and then rethrown.
				System.loadLibrary("nvrtjni");
			} catch(RuntimeException re) {
				if(DEBUG) System.err.println("[nv.native] ...failed to load native libraries ["+re.getMessage()+"].");
				throw re;
			} catch(Error e) {
				if(DEBUG) System.err.println("[nv.native] ...failed to load native libraries ["+e.getMessage()+"].");
				throw e;
			}
			if(DEBUG) System.err.println("[nv.native] ...native libraries loaded");
			try {
				initialize();
				success = true;
			} catch(RuntimeException re) {
				if(DEBUG) System.err.println("[nv.native] ...failed to initialize X native runtime ["+re.getMessage()+"].");
				throw re;
			} catch(Error e) {
				if(DEBUG) System.err.println("[nv.native] ...failed to initialize X native runtime ["+e.getMessage()+"].");
				throw e;
			}
		} finally {
			if(DEBUG) System.err.println("[nv.native] ...initialization complete: X native runtime is "+(success ? "AVAILABLE" : "UNAVAILABLE")+".");
		}
	}

	/***************************
	 * Implementation Methods
	 ***************************/
	private static final void copyFile(InputStream is, File dest) throws Exception
	{
		if(DEBUG) System.err.println("[nv.native] extracting " + dest);
		try (final BufferedInputStream bis = new BufferedInputStream(is);
		     final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dest))) {
			// Copies 8192-byte chunks until read returns -1; try-with-resources closes both
			// streams, including the caller's stream wrapped by bis.
			final byte[] data = new byte[8192];
			int len;
			while ((len = bis.read(data, 0, data.length)) >= 0) bos.write(data, 0, len);
		}
	}

	private static final void copyBinaries() throws Exception
	{
		if(!Boolean.getBoolean(PROP_NATIVE_SUPPRESSEXTRACTION)) {
			// Get destination dir & clean out previous contents
			final File dest = new File(System.getProperty(PROP_NATIVE_LIBDIR, System.getProperty("user.home")+File.separator+".nvx"+File.separator+"native"));
			// Files left by an earlier run are removed before copying; only the top-level entries
			// are deleted, and each result is ignored.
			if(dest.exists()) {
				for(final File f : dest.listFiles()) {
					f.delete();
				}
			} else {
				dest.mkdirs();
			}

			// Locate the bundled native libraries on the classpath
			final URL url = NativeKernel.class.getClassLoader().getResource(RESOURCE_ROOT);
			if(url != null) {
				if(DEBUG) System.err.println("[nv.native] ...bundled native libs found: "+url);
				// If bundled inside a jar
				if(url.getPath().contains(".jar!/"+RESOURCE_ROOT)) {
					// For a jar URL the path looks like file:/x/y.jar!/nvx-native/; the part
					// before "!" gives file:/x/y.jar, whose decoded path is /x/y.jar.
					String fileName = url.getPath().split("!")[0];
					// Going through URI decodes escapes in the path, so a jar under a folder with
					// %20 in its URL is opened at the real name with a space.
					final String jarFileName = new URI(fileName).getPath();
					try (final JarFile jar = new JarFile(new File(jarFileName))) {
						final Enumeration<JarEntry> jarEntries = jar.entries();
						while (jarEntries.hasMoreElements()) {
							final JarEntry entry = jarEntries.nextElement();
							if (entry.getName().startsWith(RESOURCE_ROOT) && !entry.isDirectory()) {
								// An entry named "nvx-native/libx.so" is written to dest/libx.so;
								// directory entries are skipped.
								copyFile(jar.getInputStream(entry), new File(dest.getAbsolutePath()+File.separator+entry.getName().substring(RESOURCE_ROOT.length())));
							}
						}
					}
				} else {
					// The directory case applies when the resource folder is on the file system,
					// not in a jar; each entry directly inside it is copied under its own name.
					final File dir = new File(url.toURI());
					for(final File f : dir.listFiles()) {
						copyFile(new FileInputStream(f), new File(dest.getAbsolutePath()+File.separator+f.getName()));
					}
				}
			} else {
                if(Boolean.getBoolean(PROP_NATIVE_EXITIFNONATIVELIBS)) {
                    System.err.println("[nv.native] ...no bundled native libraries found. exiting... (configured to exit if no native libs found on classpath).");
                    System.exit(1);
                } else if(DEBUG) {
                    System.err.println("[nv.native] ...no bundled native libraries found.");
                }
			}
		} else {
			if(DEBUG) System.err.println("[nv.native] ...native library extraction suppressed.");
		}
	}

	/***************************
	 * Native Methods
	 ***************************/
	public static final native void initialize();
	
	/***************************
	 * Main
	 ***************************/
	public static final void main(String[] args)
	{
		// Do nothing
	}

}
