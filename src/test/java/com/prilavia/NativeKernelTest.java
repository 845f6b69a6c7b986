package com.prilavia;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.prilavia.test.UnitTest;

@UnitTest.RunIn(group = "any")
public class NativeKernelTest extends UnitTest {

    @Test
    public void testInitializeExtractsAndLoadsTheNativeRuntime() throws Exception {
        Class.forName(NativeKernel.class.getName());
        NativeKernel.initialize();
        assertTrue(new File(System.getProperty(NativeKernel.PROP_NATIVE_LIBDIR), "libnvrtjni.so").isFile());
    }
}
