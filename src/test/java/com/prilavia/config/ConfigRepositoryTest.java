/*
 * Covers opening, creating and reopening repositories through ConfigRepositoryFactory, and saving
 * and deleting provider descriptors. Also checks that a descriptor's scheme resolves to a provider
 * registered in Config's repository, and tests the serialize and deserialize text format in both
 * replace and merge modes. A child-JVM test checks the serializer's exit status when a broken
 * embedded repository is on the classpath.
 */
package com.prilavia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.prilavia.config.impl.mem.MemConfigProvider;
import com.prilavia.test.UnitTest;

@UnitTest.RunIn(group = "any")
public class ConfigRepositoryTest extends UnitTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every test creates and opens repositories through this shared factory instance.
     */
    private final ConfigRepositoryFactory factory = ConfigRepositoryFactory.getInstance();

    @BeforeClass
    public static void configure() {
        // Base class setup, run once before any test in the class.
        configureForInMemoryConfigRepo(ConfigRepositoryTest.class);
    }

    /**
     * Opening without creation must throw EConfigException; an open that succeeds fails the test.
     */
    private static void assertOpenFails(ConfigRepositoryFactory factory, String descriptor) {
        try {
            factory.openRepository(descriptor, false);
            fail("expected opening '" + descriptor + "' to fail");
        } catch (EConfigException expected) {
        }
    }

    @Test
    public void testPftProviderDescriptorsSurviveReopen() throws Exception {
        final String descriptor = "pft://" + new File(folder.getRoot(), "repo");
        // The folder does not exist yet, so opening without creating it fails first.
        assertOpenFails(factory, descriptor);
        final ConfigProviderDescriptor provider = ConfigProviderDescriptor.create("myprov", "com.example.MyProvider");
        provider.setProperty("host", "localhost");
        // Saving through createRepository builds the folder tree, so the later reopen finds the
        // descriptor.
        provider.save(factory.createRepository(descriptor));

        final IConfigRepository reopened = factory.openRepository(descriptor, false);
        final Set<ConfigProviderDescriptor> all = ConfigProviderDescriptor.loadAll(reopened);
        assertEquals(1, all.size());
        final ConfigProviderDescriptor loaded = all.iterator().next();
        assertEquals("myprov", loaded.getName());
        assertEquals("com.example.MyProvider", loaded.getClassName());
        // Only the user property appears in the map; the class name is read through getClassName.
        assertEquals("{host=localhost}", loaded.getProperties().toString());

        // Each descriptor is stored as one properties file under config/providers.
        final File file = new File(folder.getRoot(), "repo/config/providers/myprov.properties");
        assertTrue(file.isFile());
        loaded.delete(reopened);
        assertFalse(file.exists());
        // A fresh open confirms that the delete reached disk, not just the reopened instance.
        assertFalse(ConfigProviderDescriptor.exists(factory.openRepository(descriptor, false), "myprov"));
    }

    @Test
    public void testProviderNamedByDescriptor() throws Exception {
        ConfigProviderDescriptor.create("custommem", MemConfigProvider.class.getName()).save(Config.getRepository());
        ConfigRepositorySerializer.serializeRepositoryToFile("custommem://x", folder.getRoot().getPath(), "out.repo");
        assertEquals("", new String(Files.readAllBytes(new File(folder.getRoot(), "out.repo").toPath()), "UTF-8"));

        // This entry has no class property, so its scheme cannot be resolved and opening fails
        // like an unknown scheme.
        Config.getRepository().createSimpleEntityContainer("/config/providers").createEntity("noclass");
        assertOpenFails(factory, "noclass://x");
        assertOpenFails(factory, "nosuchprovider://x");
    }

    @Test
    public void testSerializeDeserializeRoundTrip() throws Exception {
        final IConfigRepository repo = factory.createRepository("mem://.");
        repo.createSimpleEntityContainer("/a/b").createEntity("empty");
        final IConfigSimpleEntity entity = repo.createSimpleEntityContainer("/env").createEntity("default");
        // The value mixes commas, an equals sign, a colon, a backslash and a hash to check that
        // escaping round-trips.
        entity.setProperty("list", "x,y=z:\\w #1");
        final StringBuilder serialized = new StringBuilder();
        repo.serialize(serialized);

        final IConfigRepository copy = factory.createRepository("mem://.");
        copy.createSimpleEntityContainer("/old").createEntity("gone");
        // With replace set to true, entities missing from the text, such as /old/gone, are
        // dropped, while an entity with no properties survives as an empty entry.
        copy.deserialize(serialized.toString(), true);
        assertNull(copy.getSimpleEntity("/old/gone"));
        assertNotNull(copy.getSimpleEntity("/a/b/empty"));
        assertTrue(copy.getSimpleEntity("/a/b/empty").getProperties().isEmpty());
        assertEquals("x,y=z:\\w #1", copy.getSimpleEntity("/env/default").getProperty("list", null));

        final Properties merged = new Properties();
        merged.setProperty("other", "1");
        // Leaves /env/default with only other=1.
        copy.getSimpleEntity("/env/default").setProperties(merged);
        // With replace set to false, the text is merged in: list takes the new value and other is
        // kept.
        copy.deserialize("[/env/default]\nlist=new\n", false);
        assertEquals("new", copy.getSimpleEntity("/env/default").getProperty("list", null));
        assertEquals("1", copy.getSimpleEntity("/env/default").getProperty("other", null));
    }

    @Test
    public void testBrokenEmbeddedRepositoryExitsWithFailure() throws Exception {
        final File repoFolder = folder.newFolder("META-INF", "repo");
        // The header lacks the leading slash that serialized paths such as /env/default carry, and
        // the file sits under META-INF/repo on the child's classpath.
        Files.write(new File(repoFolder, "broken.repo").toPath(), "[broken]\na=b\n".getBytes("UTF-8"));
        final Process tool = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path") + File.pathSeparator + folder.getRoot(), ConfigRepositorySerializer.class.getName(),
                "-r", "nosuchprovider://x", "-d", folder.getRoot().getPath(), "-f", "out.repo").inheritIO().start();
        // The serializer's main is expected to exit with status 1 here.
        assertEquals(1, tool.waitFor());
    }
}
