package com.fennerix.backend.impl;

import java.lang.management.ManagementFactory;
import java.lang.management.PlatformManagedObject;
import java.lang.reflect.Method;

public class HeapDumper
{
    // This is the name of the HotSpot Diagnostic MBean
    private static final String HOTSPOT_BEAN_INTERFACE = "com.sun.management.HotSpotDiagnosticMXBean";
    
    /**
     * Call this method from your application whenever you 
     * want to dump the heap snapshot into a file.
     *
     * @param fileName name of the heap dump file
     * @param live flag that tells whether to dump
     * only the live objects
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void dumpHeap(String fileName, boolean live)
            throws Exception
    {
        // The diagnostic interface is looked up by name at run time, so this compiles without a
        // com.sun.management dependency; on a JVM lacking it, this throws ClassNotFoundException.
        Class hotspotMBeanClass = Class.forName(HOTSPOT_BEAN_INTERFACE);
        PlatformManagedObject hotspotMBean = ManagementFactory.getPlatformMXBean(hotspotMBeanClass);
        Method dumpHeapMethod = hotspotMBeanClass.getMethod("dumpHeap",
                new Class[] {String.class, boolean.class});
        // The second argument must be a boxed Boolean to match the boolean parameter; false dumps
        // all objects, not only reachable ones.
        dumpHeapMethod.invoke(hotspotMBean, new Object[] { fileName, Boolean.valueOf(live) } );
    }
}
