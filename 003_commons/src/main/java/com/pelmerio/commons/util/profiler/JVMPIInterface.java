package com.pelmerio.commons.util.profiler;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;

public class JVMPIInterface {
    
    static private Instrumentation instrumentation;
    
    static {
        try {
            // If we get this far, we have the Instrumentation class, we'll load the agent
            ClassLoader cl = JVMPIInterface.class.getClassLoader();
            // The agent class is resolved through the system class loader.
            cl = ClassLoader.getSystemClassLoader();
            Class<?> clsAgent = cl.loadClass("com.pelmerio.util.profiler.JVMPIAgent");
            Field f = clsAgent.getField("instrumentation");
            // Static field, so the receiver is null. Any Throwable, such as an absent class or
            // field, leaves instrumentation null.
            instrumentation = (Instrumentation) f.get(null);
        } catch(Throwable t) {
            // Whatever happened, we continue
        }
    }
    
    /**
     * Gets the agent instrumentation if any
     */
    static public Instrumentation getInstrumentation() {
        // Null when no agent was found.
        return instrumentation;
    } 
    
}
