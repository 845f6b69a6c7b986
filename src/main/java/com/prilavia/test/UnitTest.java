/*
 * Base class for JUnit 4 tests that prepares a shared testbed directory, filters test classes by
 * group, and reports test progress on standard output. Before each class it points NVROOT and the
 * data directory at the testbed and empties its rdat folder; afterwards it clears NVROOT only if
 * it set it. Before each test, an assumption skips any class whose RunIn group is not enabled by
 * the nv.test.groups property. A TestWatcher rule prints start, result and duration lines.
 */
package com.prilavia.test;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashSet;
import java.util.StringTokenizer;

import com.prilavia.config.Config;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.AssumptionViolatedException;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TestName;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;

public abstract class UnitTest {


    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE})
    public @interface RunIn {
        String group();
    }

    private static final HashSet<String> enabledTestGroups;
    static {
        System.setProperty("nv.enable.unsupported", "true");
        enabledTestGroups = new HashSet<String>();
        final String commaSeparatedEnabledTestGroups = System.getProperty("nv.test.groups", null);
        if (commaSeparatedEnabledTestGroups != null) {
            // Group names are lowercased, so -Dnv.test.groups=Perf,Smoke yields {perf, smoke};
            // without the property the set stays empty and only classes in the group "any" run.
            StringTokenizer tokenizer = new StringTokenizer(commaSeparatedEnabledTestGroups, ",", /*returnDelims:=*/false);
            while (tokenizer.hasMoreTokens()) enabledTestGroups.add(tokenizer.nextToken().toLowerCase());
        }
    }
    
    private static boolean verbose = false;
    /**
     * Records that NVROOT came from initializeUnitTest, so finalizeUnitTest leaves an externally
     * supplied NVROOT in place.
     */
    private static boolean testBedRootWasSet;

    /**
     * Null until the first initializeUnitTest needs it; later test classes reuse the detected
     * result.
     */
    private static Boolean inMavenOrIDE = null;
    /**
     * NOTE: Assumes the current thread has been called by the JVM directly by TestRunner
     * 
     * @return true of false for whether this is being run by Eclipse
     */
    private static boolean isEclipse() {
        StackTraceElement caller[] = Thread.currentThread().getStackTrace();        
        // The last frame is the outermost call on the thread, so it names the launcher that
        // started the run.
        return caller[caller.length - 1].toString().indexOf("eclipse") > 0;
    }
    
    /**
     * NOTE: Assumes the current thread has been called by the JVM directly by TestRunner
     * 
     * @return true of false for whether this is being run by IntelliJ
     */
    private static boolean isIntelliJ() {
        StackTraceElement caller[] = Thread.currentThread().getStackTrace();        
        return caller[caller.length - 1].toString().contains("intellij");
    }
    
    private static boolean isMavenSurefire() {
        return System.getProperties().containsKey("surefire.test.class.path");
    }
    
    private static void deleteDirectory(File dir) throws IOException {
        // listFiles returns null for a non-directory or on an I/O error; delete results are
        // ignored throughout.
        File children[] = dir.listFiles();
        if (children != null) {
            for (int i=0; i < children.length; i++) {
                if (children[i].isDirectory()) deleteDirectory(children[i]);
                else children[i].delete();
            }
        }
        dir.delete();
    }
    
    protected static File getProjectBaseDirectory() {
        String basedir = System.getProperty("basedir");
        if (basedir != null) return new File(basedir);
        else return new File(".");
    }
    
    /**
     * Example: with groups {smoke}, a class in "SMOKE" or "any" runs, while one in "perf" or with
     * no group (null) is skipped; with "all" enabled every class runs.
     */
    protected static boolean isTestInEnabledGroups(final String testGroup) {
        
        // If all groups are enabled then this of course is a success
        boolean ret = enabledTestGroups.contains("all");
        
        // If not all groups are enabled we now check
        if (ret == false && testGroup != null) {
            
            // If the testGroup is any then the test should be enabled.
            ret = testGroup.equalsIgnoreCase("any") || enabledTestGroups.contains(testGroup.toLowerCase());
        }
        
        // Test should run?
        return ret;
    }
    
    private boolean isTestInEnabledGroups() {
        String testGroup = null;
        final RunIn runInAnnotation = getClass().getAnnotation(RunIn.class);
        if (runInAnnotation != null) testGroup = runInAnnotation.group();
        return isTestInEnabledGroups(testGroup);
    }

    private int counter = 0;    
    @Rule public TestName testcaseName = new TestName();

    protected static void configureForInMemoryConfigRepo(final Class<?> testClass) {  
        // The next use of the default repository opens a fresh one.
        Config.resetRepository();
    }

    @Rule public TestWatcher watcher = new TestWatcher() {
        // JUnit 4 builds a new test instance, and so a new rule, for each test method, so timing
        // starts when that instance is created.
        private long startTime = System.currentTimeMillis();

        private long testDuration() {
            // Whole seconds, truncated: 12,345 ms gives 12.
            return (System.currentTimeMillis() - startTime) / 1000;
        }

        @Override
        protected void starting(final Description description) {
            if (verbose()) System.out.println("STARTING testcase " + description.getMethodName());
        }

        @Override
        protected void succeeded(final Description description) {
            // Successful tests are printed only in verbose mode or when they took longer than 10
            // seconds.
            if (verbose() || (System.currentTimeMillis() - startTime) > 10000) {
                System.out.println("FINISHED testcase " + description.getMethodName()  + " [SUCCESS] (" + testDuration() + "s)");
            }
        }

        @Override
        protected void failed(final Throwable e, final Description description) {
            System.out.println("FAILED testcase " + description.getMethodName() + "[FAILED" + (e != null ? " (" + e.getMessage() + ")]" : "]") + " (" + testDuration() + "s)");
        }
        
        @Override
        protected void skipped(final AssumptionViolatedException e, final Description description) {
            System.out.println("SKIPPED testcase " + description.getMethodName() + "[SKIPPED" + (e != null ? " (" +e.getMessage() + ")]" : "]"));
        }
    };
    
    protected void testDesc(final String desc) {
        // Prints without a newline so that testSuccess or testFailure finishes the same line; the
        // number counts calls on this test instance.
        System.out.print("#" + (++counter) + "-" + desc);
    }

    protected static void testSuccess(final String desc) {
        System.out.println("OK [" + desc + "]");
    }

    protected static void testFailure(final String desc) {
        System.out.println("FAIL [" + desc + "]");
        // Throwing Error makes the JUnit test fail after the FAIL line is printed.
        throw new Error(desc);
    }

    protected static boolean verbose() {
        return verbose;
    }

    protected static void setVerbose(final boolean verbose) {
        UnitTest.verbose = verbose;
    }

    protected static File getTestbedRoot() {
        // Requires NVROOT to be set, either by initializeUnitTest or externally; new File(null)
        // throws otherwise.
        return new File(System.getProperty("NVROOT"));
    }
    
    @BeforeClass
    public static void initializeUnitTest() throws IOException {
        if (System.getProperty("NVROOT") == null) {
            File testRoot = getProjectBaseDirectory().getCanonicalFile();
            if (inMavenOrIDE == null) {
                inMavenOrIDE = (isEclipse() || isIntelliJ() || isMavenSurefire());
            }
            if (inMavenOrIDE) {
                // Under Maven or an IDE the testbed moves to target/testbed when a target
                // directory exists, which keeps test data under the build output.
                if (new File(testRoot, "target").exists()) {
                    testRoot = new File(testRoot, "target/testbed");
                }
                System.setProperty("nv.data.directory", new File(testRoot, "rdat").getCanonicalPath());
            }
            System.setProperty("NVROOT", testRoot.getCanonicalPath());
            testBedRootWasSet = true;
            if (!testRoot.exists()) testRoot.mkdirs();
            final File rdat = new File(testRoot, "rdat");
            // Each class that sets NVROOT starts with an empty rdat directory.
            if (rdat.exists()) deleteDirectory(rdat);
        }

        // Configure verbosity
        verbose = new Boolean(System.getProperty("nv.test.verbose", "false"));
    }

    @Before
    public void shouldTestRun() {
        // Assume that the enabled test groups contains "all" or match the test case suite groups.
        Assume.assumeTrue(isTestInEnabledGroups());
    }
    
    @AfterClass
    public static void finalizeUnitTest() {
        if (testBedRootWasSet) {
            System.clearProperty("NVROOT");
            testBedRootWasSet = false;
        }
    }
}
