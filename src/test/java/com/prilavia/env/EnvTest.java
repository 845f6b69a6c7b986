/*
 * Checks how Env builds the bootstrap map from system properties, an application property file and
 * a higher-ranked source. Also checks how change callbacks fire when setEnvironment installs a new
 * map. Each changed name reaches its callbacks with the old and new values, and an exception from
 * one callback stops neither the others nor the update.
 */
package com.prilavia.env;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.prilavia.test.UnitTest;

@UnitTest.RunIn(group = "any")
public class EnvTest extends UnitTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates the parent folders first, then writes the text with the platform default charset.
     */
    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    @Test
    public void testBootstrapPrecedence() throws Exception {
        System.setProperty("nv.test.sysonly", "fromsys");
        System.setProperty("nv.test.file", "fromsys");
        System.setProperty("nv.test.env", "fromsys");
        final File propfile = write(new File(folder.getRoot(), "app.conf"), "nv.test.file=fromfile\nnv.test.env=fromfile\n");
        // APP_PROPFILE_PROPNAME names the property file to read.
        System.setProperty(Env.APP_PROPFILE_PROPNAME, propfile.getPath());
        Map<String, Object> env = Env.getBootstrapEnvironment();
        // A system-only name keeps fromsys, and the file overrides system properties. nv.test.env
        // reads fromenv, a value found in neither the system properties nor the file, so its
        // source outranks both; the same value also appears under nv_test_env.
        assertEquals("fromsys", env.get("nv.test.sysonly"));
        assertEquals("fromfile", env.get("nv.test.file"));
        assertEquals("fromenv", env.get("nv.test.env"));
        assertEquals("fromenv", env.get("nv_test_env"));

        // Without nv.app.propfile, NVROOT/conf/rumi.conf is read when it exists.
        System.clearProperty(Env.APP_PROPFILE_PROPNAME);
        System.setProperty("NVROOT", folder.getRoot().getPath());
        write(new File(folder.getRoot(), "conf/rumi.conf"), "nv.test.file=fromrumiconf\n");
        env = Env.getBootstrapEnvironment();
        // The fallback file overrides the system property as well.
        assertEquals("fromrumiconf", env.get("nv.test.file"));
    }

    @Test
    public void testChangeCallbacks() {
        final List<String> changes = new ArrayList<String>();
        // This callback throws after recording the change, to show that a failing callback does
        // not stop setEnvironment.
        Env.addChangeCallback("nv.test.cb", new Env.PropertyChangeCallback() {
            public void onPropertyChange(String name, Object oldval, Object newval) {
                changes.add("throwing:" + oldval + "->" + newval);
                throw new RuntimeException("callback failure");
            }
        });
        final Env.PropertyChangeCallback recording = new Env.PropertyChangeCallback() {
            public void onPropertyChange(String name, Object oldval, Object newval) {
                changes.add(name + ":" + oldval + "->" + newval);
            }
        };
        // Starts from the bootstrap map with the watched name added.
        final Map<String, Object> env = Env.getBootstrapEnvironment();
        env.put("nv.test.cb", "1");
        Env.setEnvironment(env);
        // Passing a callback to getValue also registers it, but only after the first change, so
        // only the throwing callback saw null->1.
        assertEquals("1", Env.getValue("nv.test.cb", recording));
        assertEquals("[throwing:null->1]", changes.toString());
        changes.clear();

        // Installing the same values again fires nothing.
        Env.setEnvironment(env);
        assertEquals(0, changes.size());
        env.put("nv.test.cb", "2");
        Env.setEnvironment(env);
        env.remove("nv.test.cb");
        Env.setEnvironment(env);
        // Two changes, 1->2 and 2->null, each reach both callbacks, giving 4 entries; a removal
        // reports null as the new value.
        assertEquals(4, changes.size());
        assertEquals(true, changes.contains("nv.test.cb:1->2") && changes.contains("nv.test.cb:2->null"));
        assertEquals(null, Env.getValue("nv.test.cb"));

        try {
            // A null callback is rejected with IllegalArgumentException.
            Env.addChangeCallback("nv.test.cb", null);
            fail("expected a null callback to be rejected");
        } catch (IllegalArgumentException e) {
            assertEquals("callback cannot be null", e.getMessage());
        }
    }
}
