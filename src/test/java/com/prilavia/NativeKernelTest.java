/*
 * Checks that the native runtime library ends up in the directory named by
 * NativeKernel.PROP_NATIVE_LIBDIR, first in this JVM and then in a child JVM that finds the
 * library inside a jar stored under a path with a space.
 */
package com.prilavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.prilavia.test.UnitTest;

@UnitTest.RunIn(group = "any")
public class NativeKernelTest extends UnitTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void testInitializeExtractsAndLoadsTheNativeRuntime() throws Exception {
        // Loads and initializes the class before initialize() is called, so its static setup has
        // already run.
        Class.forName(NativeKernel.class.getName());
        NativeKernel.initialize();
        // Expects the library file in the directory that PROP_NATIVE_LIBDIR names once initialize
        // returns.
        assertTrue(new File(System.getProperty(NativeKernel.PROP_NATIVE_LIBDIR), "libnvrtjni.so").isFile());
    }

    @Test
    public void testExtractsFromAJarInAFolderWithASpace() throws Exception {
        final File jarFile = new File(folder.newFolder("with space"), "native.jar");
        // The jar stream must be closed by the end of this block, before the child JVM reads the
        // jar.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(jarFile));
             InputStream library = getClass().getClassLoader().getResourceAsStream("nvx-native/libnvrtjni.so")) {
            // The directory entry comes first, then the library entry, whose bytes are copied from
            // the test classpath resource with the same path.
            jar.putNextEntry(new JarEntry("nvx-native/"));
            jar.putNextEntry(new JarEntry("nvx-native/libnvrtjni.so"));
            library.transferTo(jar);
        }
        final File libdir = new File(folder.getRoot(), "native");
        // The jar comes before the test classpath, and both the libdir property and
        // java.library.path point at a folder that has not been created yet.
        final Process kernel = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-D" + NativeKernel.PROP_NATIVE_LIBDIR + "=" + libdir,
                "-Djava.library.path=" + libdir, "-cp", jarFile + File.pathSeparator + System.getProperty("java.class.path"), NativeKernel.class.getName())
                .inheritIO().start();
        // Exit status 0 from NativeKernel's main, together with the extracted file, shows that
        // extraction works from the path with a space.
        assertEquals(0, kernel.waitFor());
        assertTrue(new File(libdir, "libnvrtjni.so").isFile());
    }
}
