/*
 * Exercises Config's move from bootstrap values to an initialized environment built from system
 * properties, an embedded repository and supplied properties. Also covers reads made before
 * initialization and repeated initialization. resetEnvironment runs before each test, so every
 * test starts from a fresh state.
 */
package com.prilavia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

import com.prilavia.test.UnitTest;

@UnitTest.RunIn(group = "any")
public class ConfigEnvironmentTest extends UnitTest {

    /**
     * Builds Properties from alternating name and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException on the last name.
     */
    private static Properties props(String... nameValues) {
        final Properties props = new Properties();
        for (int i = 0; i < nameValues.length; i += 2) {
            props.setProperty(nameValues[i], nameValues[i + 1]);
        }
        return props;
    }

    @Before
    public void resetEnvironment() {
        Config.resetEnvironment();
    }

    @Test
    public void testEmbeddedRepositoryBetweenSystemAndSuppliedProperties() {
        System.setProperty("nv.test.sysprop", "fromsys");
        Config.initializeEnvironment(props("nv.test.overridden", "fromprops"));
        assertEquals(Config.State.INITIALIZED, Config.getState());
        // The three lookups show the precedence: supplied properties beat the embedded repository,
        // and the repository beats system properties, since nv.test.sysprop set to fromsys still
        // reads fromrepo.
        assertEquals("fromrepo", Config.getValue("nv.test.embedded"));
        assertEquals("fromprops", Config.getValue("nv.test.overridden"));
        assertEquals("fromrepo", Config.getValue("nv.test.sysprop"));
    }

    @Test
    public void testEarlyAccessAndDuplicateInitialization() {
        // Before initialization, the embedded value is not visible.
        assertNull(Config.getValue("nv.test.embedded"));
        // Initializing with null properties is expected to return a set holding only the embedded
        // name.
        assertEquals(Collections.singleton("nv.test.embedded"), Config.initializeEnvironment(null));
        try {
            Config.initializeEnvironment(null);
            fail("expected a duplicate initialization error");
        } catch (IllegalStateException expected) {
        }

        Config.resetEnvironment();
        // This read happens before initialization, so once the early access flag is on,
        // initialization fails with IllegalStateException.
        assertNull(Config.getValue("nv.test.embedded"));
        try {
            Config.initializeEnvironment(props(ConfigConstants.CONFIG_ERRONEARLYACCESS_PROPNAME, "true"));
            fail("expected an early access error");
        } catch (IllegalStateException expected) {
        }

        Config.resetEnvironment();
        // Once duplicates are allowed, a second initialization replaces values, as the supplied
        // value "again" shows.
        Config.allowDuplicateEnvironmentInitialization(true);
        Config.initializeEnvironment(null);
        Config.initializeEnvironment(props("nv.test.embedded", "again"));
        assertEquals("again", Config.getValue("nv.test.embedded"));
    }
}
