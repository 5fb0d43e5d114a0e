/*
 * Creates a RemoteServicesClient by loading the implementation class by name through a class
 * loader and building it by reflection, so callers compile only against the interface. Every
 * failure is printed and comes back as a null return rather than an exception, so callers must
 * check the result for null.
 */
package com.fenvetra.remoteservices.client;

import java.lang.reflect.Constructor;

/**
 * Factory used to create a new RemoteServicesClient instance.
 * Do not import RemoteServicesClientImpl in your code!
 *
 */
public class RemoteServicesClientFactory
{
    static public RemoteServicesClient createClient() {
        return createClient(RemoteServicesClientFactory.class.getClassLoader());
    }

    static public RemoteServicesClient createClient(String logFile) {
        return createClient(RemoteServicesClientFactory.class.getClassLoader(), logFile);
    }

    static public RemoteServicesClient createClient(ClassLoader classLoader, String logFile) {
        RemoteServicesClient client = null;

        try
        {
            String packageName = "com.fenvetra.remoteservices.client.impl";
            String clientImplNameStr = packageName + ".RemoteServicesClientImpl";
            Class clientCls = classLoader.loadClass(clientImplNameStr);


            // Requires a public constructor that takes one String; the log file path is passed
            // through unchanged.
            Constructor c = clientCls.getConstructor(String.class);
            Object newObj = c.newInstance(logFile);

            // If the loaded class does not implement RemoteServicesClient, client stays null and
            // no message is printed.
            if (newObj instanceof RemoteServicesClient) {
                client = (RemoteServicesClient) newObj;
            }
        }
        catch (Exception exn)
        {
            exn.printStackTrace();
        }
        
        return client;
    }


    static public RemoteServicesClient createClient(ClassLoader classLoader) {
        RemoteServicesClient client = null;

        try
        {
            String packageName = "com.fenvetra.remoteservices.client.impl";
            String clientImplNameStr = packageName + ".RemoteServicesClientImpl";
            Class clientCls = classLoader.loadClass(clientImplNameStr);
            // Requires a public no-argument constructor; anything it throws is caught below and
            // ends in a null return.
            Object newObj = clientCls.newInstance();
            if (newObj instanceof RemoteServicesClient)
                client = (RemoteServicesClient) newObj;
        }
        catch (Exception exn)
        {
            exn.printStackTrace();
        }
        return client;
    }
}
