/*
 * Mirrors a properties-file tree in memory. The constructor walks the directory once and rebuilds
 * containers and entities through the ordinary create methods. It then sets loaded, which turns on
 * the hooks inherited from the memory repository, so each later change is written straight to
 * disk. Containers map to folders under the root and entities to NAME.properties files; a change
 * rewrites the whole file and a removal deletes it.
 */
package com.prilavia.config.impl.pft;

import com.prilavia.config.EConfigException;
import com.prilavia.config.IConfigSimpleEntity;
import com.prilavia.config.IConfigSimpleEntityContainer;
import com.prilavia.config.impl.mem.MemConfigRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * A properties file tree repository: loaded whole when opened, and every change written to the
 * tree at once.
 */
final class PftConfigRepository extends MemConfigRepository {

    private static final String ENTITY_FILE_SUFFIX = ".properties";

    /**
     * The root folder; container paths such as "/a/b" resolve under it.
     */
    private final File directory;
    // Changes are written only once the tree has been loaded, so loading rewrites nothing.
    private boolean loaded;

    PftConfigRepository(File directory) throws EConfigException {
        this.directory = directory;
        // The root has path "", so a file DIR/app.properties becomes entity "app" of container "",
        // reachable as "/app".
        load(directory, "");
        loaded = true;
    }

    /*
     * Loads a folder as a container, its properties files as entities, and its folders below it.
     */
    private final void load(File folder, String path) throws EConfigException {
        final IConfigSimpleEntityContainer container = createSimpleEntityContainer(path);
        final File[] files = folder.listFiles();
        // Sorting by name fixes the creation order, and so the iteration and serialize order of
        // entities and containers.
        Arrays.sort(files);
        for (File file : files) {
            final String name = file.getName();
            if (file.isDirectory()) {
                // A folder "a" under the root gives container "/a", and its subfolder "b" gives
                // "/a/b".
                load(file, path + "/" + name);
            } else if (name.endsWith(ENTITY_FILE_SUFFIX)) {
                final Properties props = new Properties();
                try (InputStream in = new FileInputStream(file)) {
                    props.load(in);
                } catch (IOException e) {
                    throw new EConfigException("Failed to read configuration file '" + file + "' [" + e.toString() + "]");
                }
                // Strips the suffix, so "db.properties" becomes entity "db"; files without the
                // suffix are ignored.
                container.createEntity(name.substring(0, name.length() - ENTITY_FILE_SUFFIX.length())).setProperties(props);
            }
        }
    }

    private final File entityFile(String path, String name) {
        // For example, path "/a/b" and name "db" give DIR/a/b/db.properties.
        return new File(new File(directory, path), name + ENTITY_FILE_SUFFIX);
    }

    @Override
    protected final void containerCreated(String path) throws EConfigException {
        final File folder = new File(directory, path);
        // mkdirs also creates missing parent folders, and an existing folder is not an error.
        if (loaded && !folder.isDirectory() && !folder.mkdirs()) {
            throw new EConfigException("Failed to create configuration folder '" + folder + "'");
        }
    }

    @Override
    protected final void entityChanged(String path, IConfigSimpleEntity entity) throws EConfigException {
        if (loaded) {
            final File file = entityFile(path, entity.getName());
            try (OutputStream out = new FileOutputStream(file)) {
                // Writes a copy of every property, replacing the file's previous contents.
                entity.getProperties().store(out, null);
            } catch (IOException e) {
                throw new EConfigException("Failed to write configuration file '" + file + "' [" + e.toString() + "]");
            }
        }
    }

    @Override
    protected final void entityRemoved(String path, String name) throws EConfigException {
        final File file = entityFile(path, name);
        // A file that is already absent is not an error.
        if (loaded && file.exists() && !file.delete()) {
            throw new EConfigException("Failed to delete configuration file '" + file + "'");
        }
    }
}
