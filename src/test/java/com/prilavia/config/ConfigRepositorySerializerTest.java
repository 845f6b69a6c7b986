/*
 * Drives ConfigRepositorySerializer's command line (-r repository, -d output directory, -f file
 * name) against a pft directory tree and against the repository named "default". Each result is
 * checked either by reading the file back or by comparing its text. In the tree layout, each
 * entity is a properties file named after it, inside a folder named after its container.
 */
package com.prilavia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.prilavia.test.UnitTest;

@UnitTest.RunIn(group = "any")
public class ConfigRepositorySerializerTest extends UnitTest {

    /**
     * The folder is class-level, so the default tree built in makeDefaultRepository stays in place
     * for every test.
     */
    @ClassRule public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the alternating names and values to container/name.properties under tree and returns
     * the same Properties. Callers compare loaded entities with that object rather than with the
     * file text, because store() puts comment lines before the entries.
     */
    private static Properties writeEntity(File tree, String container, String name, String... nameValues) throws Exception {
        final Properties props = new Properties();
        for (int i = 0; i < nameValues.length; i += 2) {
            props.setProperty(nameValues[i], nameValues[i + 1]);
        }
        final File dir = new File(tree, container);
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".properties"))) {
            props.store(out, "written by hand");
        }
        return props;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @BeforeClass
    public static void makeDefaultRepository() throws Exception {
        // Read once, when the environment is first used in this JVM.
        final File tree = new File(folder.getRoot(), "default");
        // The default repository holds one entity, /env/default, with nv.tool=default.
        writeEntity(tree, "env", "default", "nv.tool", "default");
        System.setProperty("nv.config.descriptor", "pft://" + tree);
    }

    @Test
    public void testSerializePftTree() throws Exception {
        final File tree = new File(folder.getRoot(), "tree");
        // The value x,y=z contains separators that the serialized form must carry through
        // unchanged.
        final Properties env = writeEntity(tree, "env", "default", "a", "1", "b", "x,y=z");
        final Properties provider = writeEntity(tree, "config/providers", "p", "Class", "com.example.P");
        final File out = new File(folder.getRoot(), "out");
        ConfigRepositorySerializer.main(new String[] { "-r", "pft://" + tree, "-d", out.getPath(), "-f", "app.repo" });

        // The output is loaded into a fresh repository with replace set to true, so equal
        // properties prove that both entities round-trip.
        final IConfigRepository repo = ConfigRepositoryFactory.getInstance().createRepository("mem://.");
        repo.deserialize(read(new File(out, "app.repo")), true);
        assertEquals(env, repo.getSimpleEntity("/env/default").getProperties());
        assertEquals(provider, repo.getSimpleEntity("/config/providers/p").getProperties());
    }

    @Test
    public void testDefaultRepositoryAndMissingOption() throws Exception {
        final File out = new File(folder.getRoot(), "default-out");
        ConfigRepositorySerializer.main(new String[] { "-r", "default", "-d", out.getPath(), "-f", "default.repo" });
        // The serialized text is a bracketed entity path line followed by name=value lines.
        assertEquals("[/env/default]\nnv.tool=default\n", read(new File(out, "default.repo")));

        // Without -f nothing is written, so default.repo stays the only entry in the folder.
        ConfigRepositorySerializer.main(new String[] { "-r", "default", "-d", out.getPath() });
        assertEquals(1, out.list().length);
        // Without -d, no file appears in the working directory either.
        ConfigRepositorySerializer.main(new String[] { "-r", "default", "-f", "other.repo" });
        assertFalse(new File("other.repo").exists());
    }
}
