package com.fenvetra.remoteservices.util;

import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Uses Java reflection to build an array of getter methods for a class.
 */
public class GetterRepository
{
    private Method m_getters[];
    private String m_getterNames[];

    /**
     * Creates a new class method inspector that inspects getter methods for a class.
     * @param cls the Class to inspect.
     */
    public GetterRepository(Class cls)
    {
        this(cls, null);
    }

    /**
     * Creates a new class method inspector that inspects getter methods for a class.
     * @param cls the Class to inspect.
     * @param useMethod specifies whether to be inclusive as to which methods qualify as getters or not.
     * If useMethod is null, only Java primitive (int or boolean), String, or long-typed getters
     * will be inspected.
     */
    public GetterRepository(Class cls, MethodFilter useMethod)
    {
        Method[] methods = cls.getDeclaredMethods();
        Vector acc = new Vector();
        for (int i = 0; i < methods.length; i++)
        {
            Method m = methods[i];
            String name = m.getName();
            // Only methods with no parameters whose names start with "get" or "is" are considered.
            // A method named just "get" or "is" qualifies and gives an empty property name.
            if (m.getParameterTypes().length != 0)
                continue;
            if (!name.startsWith("get") && !name.startsWith("is"))
                continue; // not a getter
            Class returnType = m.getReturnType();

            boolean acceptableType = returnType == String.class || returnType == long.class || returnType == int.class
                    || returnType == boolean.class;
            // The filter can only add methods beyond the default types; it cannot exclude a
            // String, long, int or boolean getter.
            boolean shouldAccept = (useMethod != null && useMethod.shouldInclude(m));
            if (shouldAccept || acceptableType)
                acc.add(m);
        }
        m_getters = new Method[acc.size()];
        m_getterNames = new String[m_getters.length];
        for (int j = 0; j < m_getters.length; j++)
        {
            m_getters[j] = (Method) acc.get(j);
            // Names and methods share an index. For example, isEnabled and getEnabled both map to
            // "Enabled", so duplicate names are possible.
            String propname = propertyName(m_getters[j]);
            m_getterNames[j] = propname;
        }
    }
    
    /**
     * Obtains a list of Method instances on the inspected class.
     * @return the array of Method instances on the inspected class.
     */
    public Method[] getGetters()
    {
        return m_getters;
    }

    /**
     * Obtains an array of names, each element of which is the property name 
     * referring to the getter in the same position of the result of getGetters.
     * A 'property name' is the name formed by stripping the prefix 'get' or 'is' from a getter's name.
     * @return the list of property names on the inspected class.
     */
    public String[] getGetterNames()
    {
        return m_getterNames;
    }
    
    /**
     * Computes the default property name for a getter method.
     * @param m the getter method to inspect.
     * @return the name of the property the method is a getter for.
     */
    public static String propertyName(Method m)
    {
        String name = m.getName();
        // Any name not starting with "get" is assumed to start with "is", which the constructor
        // guarantees for the methods it collects.
        int prefixSize = name.startsWith("get") ? 3 : 2;
        String propname = capitalize(name.substring(prefixSize));
        return propname;
    }

    public static String capitalize(String src)
    {
        if (src == null)
        {
            return null;
        }
        int sz = src.length();
        if (sz == 0)
        {
            return src;
        }
        String dest = Character.toUpperCase(src.charAt(0)) + src.substring(1);
        return dest;
    }


}
