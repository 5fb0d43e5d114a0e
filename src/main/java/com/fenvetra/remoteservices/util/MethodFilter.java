package com.fenvetra.remoteservices.util;

import java.lang.reflect.Method;

/**
 * Decides which methods a reflective scan such as GetterRepository takes in
 * beyond the ones it accepts by itself.
 */
public interface MethodFilter
{
    /**
     * @param m a method found by the scan.
     * @return true if m should be included.
     */
    public boolean shouldInclude(Method m);
}
