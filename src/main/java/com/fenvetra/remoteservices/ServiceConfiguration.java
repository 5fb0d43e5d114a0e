/*
 * Holds one remote service's settings, from kernel command and timeouts to license and host
 * details, each registered with the base Configuration by field name and exposed through matching
 * describe, get, set or init, and validate methods. The service name is not read from the file. It
 * is taken from the config file's name minus the service-config extension, and setName renames
 * that file on disk to keep the two in step. Validators report problems by adding error messages
 * to a MessageAccumulator rather than throwing. The copy helpers move every property except Name
 * into another configuration by property name, so the target keeps a name tied to its own path.
 */
package com.fenvetra.remoteservices;

import java.io.File;
import java.util.Iterator;

public class ServiceConfiguration extends Configuration
{   public static void main (String[] args)
    {   ServiceConfiguration config = new ServiceConfiguration();
        // Hands a configuration with no file, together with the raw arguments, to the base class's
        // command-line entry point.
        Configuration.commandLineMain(config, args);
    }

    /**
     * Passes null on, which setFilename replaces with the bare extension. That yields an empty
     * service name equal to the default, so no rename is attempted.
     */
    public ServiceConfiguration()
    {   this(null);
    }

    public ServiceConfiguration(String filename)
    {   super(filename);

        // Register all properties by name.
        addField("m_configVersion");
        addField("m_name");
        addField("m_enabled");
        addField("m_kernelCommand");
        addField("m_linkHost");
        addField("m_frontEndLaunchName");
        addField("m_frontEndLaunchFlags");
        addField("m_kernelNumber");
        addField("m_unconnectedTimeout");
        addField("m_kernelTimeout");
        addField("m_kernelInactiveTimeout");
        addField("m_kernelInitialization");
        addField("m_licenseState");
        addField("m_mathId");
        addField("m_hostname");
        addField("m_versionNumber");
        addField("m_platform");
        finishedRegistration();

        // Set the filename, which also hands it to the base class.
        //
        // Important: this must come after addField calls above so that
        //            the fields named in the file will have properties to
        //            go into.
        setFilename(filename);
    }
    
    // Extends the default implementation in the base class by
    // also setting the Name property based on the filename.
    public void setFilename(String filename)
    {   String ext = RemoteServicesProperties.instance().getServiceConfigExtension();
        // A null filename becomes just the extension, whose name part is empty, so Name stays the
        // empty string.
        if (filename == null)
            filename = ext;
        File configFile = new File(filename);
        String configFileName = configFile.getName();
        // Only the last path component is checked. With an extension of ".cfg",
        // "/srv/conf/alpha.cfg" yields the name "alpha", while "alpha.txt" leaves the name
        // unchanged and only logs.
        if (configFileName.endsWith(ext))
        {   String serviceName = configFileName.substring(
                0, configFileName.length() - ext.length());
            setName(serviceName);
        }
        else
        {   m_logger.error("Service config file name "
                + "\"" + configFileName + "\" does not end in the expected "
                + ext + " extension."
                + "  It will fail to load by design.");
        }
        // setName has already run while m_filename still held the previous path, so any rename it
        // performed started from that file. Only now does the base class record the given path.
        super.setFilename(filename);
    }

    // The name comes from the file's name, so a saved Name line is not applied: loading never
    // renames the file.
    protected boolean isLoadedFromFile(String name)
    {   return !name.equals("Name");
    }

    // This value is used only for maintaining compatibility if 
    // the on-disk format changes.
    public String describeConfigVersion()
    {   return "Revision of this configuration layout.  "
            + "It is changed when properties are added, removed, "
            + "or changed in internal structure or meaning.";
    }

    public String getConfigVersion()
    {   return m_configVersion;
    }

    /**
     * Null is stored as the empty string, so getConfigVersion does not return null after this
     * call; the field starts at "1".
     */
    public void initConfigVersion(String configVersion)
    {   if (configVersion == null)
            configVersion = "";
        m_configVersion = configVersion;
    }
    private String m_configVersion = "1";

    public String describeName()
    {   return "Name of Service to which this configuration is applied.";
    }

    /**
     * Renames the config file so its base name matches the new service name, then records the new
     * path and name and notifies Name listeners.
     */
    public void setName(String name)
    {   Object oldName = m_name;
        if (name == null)
            name = "";
        // Null counts as the empty string. An unchanged name returns here, so no file operation
        // and no listener notification happen.
        if (name.equals(oldName))
            return;
        // We must rename the config file since the service name
        // is based on the filename.
        File oldConfigFile = new File(m_filename);
        String configDir = oldConfigFile.getParent();
        // The new file sits beside the old one; a path with no parent gives a bare file name.
        File newConfigFile = new File(configDir, name
            + RemoteServicesProperties.instance().getServiceConfigExtension());
        String newConfigFilename = newConfigFile.getPath();
        // Path and name change together under this object's lock so readers holding the same lock
        // never see one updated without the other.  A rename that fails, or that would replace
        // another service's file, changes neither.
        synchronized (this)
        {   if (oldConfigFile.exists() && ((newConfigFile.exists() && !newConfigFile.equals(oldConfigFile))
                || !oldConfigFile.renameTo(newConfigFile)))
            {   m_logger.error("Cannot rename " + oldConfigFile + " to " + newConfigFile);
                return;
            }
            // When the old file does not exist, the rename is skipped entirely and path and name
            // are still updated, so a config not yet on disk can be renamed without touching the
            // file system.
            m_filename = newConfigFilename;
            m_name = name;
        }
        // Listeners are told after the lock is released, receiving the name captured before the
        // change and the new one. A missing Name field is only logged.
        PropertyField field = getFieldAndLogIfNotFound("Name");
        if (field != null)
            field.notifyListenersOfPropertyChange(oldName, m_name);
    }
    public String getName()
    {   return m_name;
    }
    /**
     * Listeners registered here are the ones setName notifies. If no Name field exists, the call
     * is logged and does nothing.
     */
    public void addNameListener(ConfigurationPropertyListener listener)
    {   PropertyField field = getFieldAndLogIfNotFound("Name");
        if (field != null)
            field.addListener(listener);
    }

    public void removeNameListener(ConfigurationPropertyListener listener)
    {   PropertyField field = getFieldAndLogIfNotFound("Name");
        if (field != null)
            field.removeListener(listener);
    }
    
    private String m_name = "";

    public String describeEnabled()
    {   return "Whether to enable this service on startup.";
    }

    public boolean getEnabled()
    {   return m_enabled;
    }
    public void setEnabled(boolean enabled)
    {   m_enabled = enabled;
    }
    private boolean m_enabled = true;

    public String describeKernelCommand()
    {   return "The command-line command for starting the Mathematica kernel.";
    }

    public String getKernelCommand()
    {   return m_kernelCommand;
    }
    public void setKernelCommand(String kernelCommand)
    {   m_kernelCommand = kernelCommand;
    }
    private String m_kernelCommand
        = RemoteServicesProperties.instance().getDefaultKernelCommand();

    /**
     * Installing null removes the validator. The separate lock object guards only this reference,
     * not the rest of the configuration.
     */
    public void installKernelCommandValidator(Validator validator)
    {   synchronized (m_kernelCommandValidatorLock)
        {   m_kernelCommandValidator = validator;
        }
    }

    public boolean isKernelCommandValidatorInstalled()
    {   boolean retval;
        synchronized (m_kernelCommandValidatorLock)
        {   retval = (m_kernelCommandValidator != null);
        }
        return retval;
    }
    
    public void validateKernelCommand(MessageAccumulator acc, String newValue)
    {   // Get the validator under the lock, but run the validator outside
        // the lock to avoid possible problems caused by running outside code
        // inside the lock.
        Validator validator;
        synchronized (m_kernelCommandValidatorLock)
        {   validator = m_kernelCommandValidator;
        }        
        // With no validator installed no messages are added, so any command is accepted.
        if (validator != null)
            validator.validate(acc, newValue);
    }
    private Validator m_kernelCommandValidator;
    private Object m_kernelCommandValidatorLock = new Object();

    public String describeLinkHost()
    {   return "Passed as an argument to the MathLink -linkhost option, "
            + "this property overrides the default behavior of which network "
            + "interface to use when creating the link used by the caller "
            + "for connecting.  This property may be overridden for example "
            + "to specify a high-speed network connection dedicated to "
            + "distributed computing rather than the default Ethernet "
            + "connection.";
    }

    public String getLinkHost()
    {   return m_linkHost;
    }

    /**
     * Null is stored as the empty string, so getLinkHost never returns null.
     */
    public void setLinkHost(String linkhost)
    {   if (linkhost == null)
            linkhost = "";
        m_linkHost = linkhost;
    }
    private String m_linkHost = "";

    public String describeFrontEndLaunchName()
    {   return "The path to the Mathematica front end executable, needed "
            + "only if configuring an X windows display server.";
    }

    public String getFrontEndLaunchName()
    {   return m_frontEndLaunchName;
    }
    
    public void setFrontEndLaunchName(String frontEndLaunchName)
    {   if (frontEndLaunchName == null)
            frontEndLaunchName = "";
        m_frontEndLaunchName = frontEndLaunchName;
    }
    private String m_frontEndLaunchName = "";
    
    public String describeFrontEndLaunchFlags()
    {   return "Used as the value for the LaunchFlags option of "
            + "Developer`InstallFrontEnd, this is the place to specify "
            + "things like the X windows display server.";
    }

    public String getFrontEndLaunchFlags()
    {   return m_frontEndLaunchFlags;
    }
    
    public void setFrontEndLaunchFlags(String frontEndLaunchFlags)
    {   if (frontEndLaunchFlags == null)
            frontEndLaunchFlags = "";
        m_frontEndLaunchFlags = frontEndLaunchFlags;
    }
    private String m_frontEndLaunchFlags = "";

    /**
     * These are the accepted LicenseState values; validateLicenseState compares input against them
     * after lowercasing.
     */
    public static final String VALID = "valid";
    public static final String INVALID_SECURED = "invalid:secured";
    public static final String INVALID_UNSECURED = "invalid:unsecured";
    public static final String UNKNOWN = "unknown";
    
    public String describeLicenseState()
    {   return "Indicates what is known about whether the kernel "
            + "has a valid license.";
    }

    public String getLicenseState()
    {   return m_licenseState;
    }
    
    /**
     * Stores the value as given, including null, without checking it against the accepted values;
     * that check lives only in validateLicenseState.
     */
    public void initLicenseState(String licenseState)
    {   m_licenseState = licenseState;
    }
    
    /**
     * Matching is case-insensitive: "VALID" and "Invalid:Secured" pass. Null becomes the empty
     * string and, like "expired", adds one error message.
     */
    public void validateLicenseState(MessageAccumulator acc,
        String value)
    {   if (value == null)
            value = "";
        value = value.toLowerCase();
        if (!UNKNOWN.equals(value)
            && !VALID.equals(value)
            && !INVALID_SECURED.equals(value)
            && !INVALID_UNSECURED.equals(value))
        {   acc.addMessage(new ErrorMessage(
                "LicenseState must be one of the following values: "
                + VALID + ", " + INVALID_SECURED + ", "
                + INVALID_UNSECURED + ", or " + UNKNOWN + "."));
        }
    }
    private String m_licenseState = UNKNOWN;
    
    public String describeMathId()
    {   return "MathID of the kernel indicated by KernelCommand, "
            + "or the empty string if unknown";
    }

    public String getMathId()
    {   return m_mathId;
    }

    public void initMathId(String mathId)
    {   if (mathId == null)
            mathId = "";
        m_mathId = mathId;
    }
    private String m_mathId = "";
    
    public String describeHostname()
    {   return "Name of the computer hosting the service.";
    }
    
    public String getHostname()
    {   return m_hostname;
    }

    public void initHostname(String hostname)
    {   if (hostname == null)
            hostname = "";
        m_hostname = hostname;
    }
    private String m_hostname = "";
    
    public String describeVersionNumber()
    {   return "The Mathematica version number of this service's kernel.";
    }
    
    public String getVersionNumber()
    {   return m_versionNumber;
    }

    public void initVersionNumber(String versionNumber)
    {   if (versionNumber == null)
            versionNumber = "";
        m_versionNumber = versionNumber;
    }
    private String m_versionNumber = "";

    public String describePlatform()
    {   return "The operating system of the computer hosting this service.";
    }
    
    public String getPlatform()
    {   return m_platform;
    }

    /**
     * Unlike the other init methods here, null is stored as is, so getPlatform can return null.
     */
    public void initPlatform(String platform)
    {   m_platform = platform;
    }
    private String m_platform = "";

    public String describeKernelInitialization()
    {   return "Mathematica commands to run on a newly "
            + "launched kernel";
    }

    public String getKernelInitialization()
    {   return m_kernelInitialization;
    }

    /**
     * Trims the input and stores null for blank text: "  Print[1]  " becomes "Print[1]", and "   "
     * or "" becomes null.
     */
    public void setKernelInitialization(String kernelInitialization)
    {   m_kernelInitialization = normalizeToNull(kernelInitialization);
    }
    /**
     * The default is non-empty, so until the setter receives blank text, getKernelInitialization
     * returns a command rather than null.
     */
    private String m_kernelInitialization = "$ProcessID";

    public String describeKernelNumber()
    {   return "The maximum number of kernels that can be running at the "
            + "same time.  A value of 0 means no limit.";
    }

    public long getKernelNumber()
    {   return m_kernelNumber;
    }

    /**
     * Stores any value, including negatives; the non-negative rule is enforced only by
     * validateKernelNumber.
     */
    public void setKernelNumber(long kernelNumber)
    {   m_kernelNumber = kernelNumber;
    }
    private long m_kernelNumber = 0L;

    public void validateKernelNumber(MessageAccumulator acc,
        String value)
    {   validateNonnegativeLong(acc, value);
    }
    
    /**
     * Every numeric validator here shares this check. "-5" adds the negative-number error, while
     * "abc", "1.5", null or "9223372036854775808" (one past Long.MAX_VALUE) fail parsing and add
     * the range error; "0" adds nothing.
     */
    private void validateNonnegativeLong(MessageAccumulator acc,
        String value)
    {   try
        {   long n = Long.parseLong(value);
            if (n < 0L)
                acc.addMessage(new ErrorMessage("Negative numbers not allowed."));
        }
        catch (NumberFormatException nfexn)
        {   acc.addMessage(new ErrorMessage("Not an integer in the range "
                + "0 to " + Long.MAX_VALUE));
        }    
    }
    
    public String describeKernelTimeout()
    {   return "A maximum amount of time in milliseconds "
            + "that a kernel is allowed to run before it is closed.  A value "
            + "of 0 means no limit.";
    }

    public long getUnconnectedTimeout()
    {   return m_unconnectedTimeout;
    }

    /**
     * Negative values are silently ignored and the previous value kept, whereas the setters for
     * the other timeouts store any value.
     */
    public void setUnconnectedTimeout(long unconnectedTimeout)
    {   if (unconnectedTimeout >= 0L)
            m_unconnectedTimeout = unconnectedTimeout;
    }
    /**
     * The default is 15000 ms, fifteen seconds, unlike the other limits, which default to 0,
     * meaning none.
     */
    private long m_unconnectedTimeout = 15000L;

    public void validateUnconnectedTimeout(MessageAccumulator acc,
        String value)
    {   validateNonnegativeLong(acc, value);
    }

    public String describeUnconnectedTimeout()
    {   return "The maximum time in milliseconds to wait in the available "
            + "state for the launching end to connect before closing the "
            + "kernel.  A value of 0 means no limit.";
    }

    public long getKernelTimeout()
    {   return m_kernelTimeout;
    }

    public void setKernelTimeout(long kernelTimeout)
    {   m_kernelTimeout = kernelTimeout;
    }
    private long m_kernelTimeout = 0L;

    public void validateKernelTimeout(MessageAccumulator acc,
        String value)
    {   validateNonnegativeLong(acc, value);
    }

    public String describeKernelInactiveTimeout()
    {   return "A maximum amount of time "
            + "that a kernel is allowed to remain "
            + "idle before it is closed.  A value "
            + "of 0 means no limit.";
    }

    public long getKernelInactiveTimeout()
    {   return m_kernelInactiveTimeout;
    }

    public void setKernelInactiveTimeout(long kernelInactiveTimeout)
    {   m_kernelInactiveTimeout = kernelInactiveTimeout;
    }
    private long m_kernelInactiveTimeout = 0L;

    public void validateKernelInactiveTimeout(MessageAccumulator acc,
        String value)
    {   validateNonnegativeLong(acc, value);
    }
        
    private static String normalizeToNull(String src)
    {   String dest = src;
        // Null input returns null at once, before any trimming.
        if (dest == null)
            return dest;
        // remove trailing and leading whitespace
        dest = dest.trim();
        // if the remaining string is empty, keep it as null
        if ("".equals(dest))
            dest = null;
        return dest;
    }
    
    /**
     * Copy properties from this configuration to a new configuration
     * in the same directory under the given service name.
     */
    public ServiceConfiguration copyAs(String newName)
    {   if (m_filename == null)
            return null;
        // Build the new path.
        File thisConfigFile = new File(m_filename);
        // A filename with no directory part gives a null parent here and a bare new file name.
        File configDir = thisConfigFile.getParentFile();
        // With an extension of ".cfg", copying "/srv/conf/alpha.cfg" as "beta" gives
        // "/srv/conf/beta.cfg". The constructor then derives the name "beta" from that path.
        String ext = RemoteServicesProperties.instance().getServiceConfigExtension();
        String newConfigPath = new File(configDir, newName + ext).getPath();
        // Copy properties to new config.
        ServiceConfiguration newCfg = new ServiceConfiguration(newConfigPath);
        // Every registered property except Name is copied through the base class's generic get and
        // set by property name, so a newly registered field is copied with no change here.
        Iterator it = getPropertyNames();
        while (it.hasNext())
        {   String propertyName = (String) it.next();
            // Don't set the name.
            if (propertyName.equals("Name"))
                continue;
            Object value = getPropertyObject(propertyName);
            boolean ok = newCfg.setProperty(propertyName, value);
            if (!ok)
            {   m_logger.error("Error setting property \"" + propertyName
                    + "\" in new config \"" + newName + "\"");
                // The first failing property aborts the copy and the partly filled configuration
                // is discarded. Callers therefore see null both for a missing source filename and
                // for a failed copy.
                return null;
            }
        }
        return newCfg;
    }
    
    /**
     * Derive a new config path from this one that is the same 
     * except the service name part of the filename is different.
     */
    public String deriveConfigPath(String newName)
    {   String oldConfigPath = getFilename();
        // Computes a path only; unlike setName, it touches no file and changes no state of this
        // object.
        File oldConfigFile = new File(oldConfigPath);
        String configDirPath = oldConfigFile.getParent();
        String newConfigPath = new File(configDirPath,
            newName + RemoteServicesProperties.instance().getServiceConfigExtension()).getPath();
        return newConfigPath;
    }
    
    /**
     * Copy properties from this configuration to destCfg and return
     * true for success.
     */
    public boolean copy(ServiceConfiguration destCfg)
    {   boolean returnFlag = true;
        // Fails without copying anything when this configuration has no filename or there is no
        // destination.
        if (m_filename == null || destCfg == null)
        {   returnFlag = false;
        }
        else
        {   Iterator it = this.getPropertyNames();
            while (it.hasNext())
            {   String propertyName = (String) it.next();
                // Don't set the name.
                if (propertyName.equals("Name"))
                    continue;
                Object value = getPropertyObject(propertyName);
                // The destination keeps its own Name and file path, since Name is skipped.
                boolean ok = destCfg.setProperty(propertyName, value);
                if (!ok)
                {   m_logger.error("Error setting property \"" + propertyName
                        + "\" in new config to \"" + value + "\".");
                    returnFlag = false;
                    // Stops at the first failing property. Properties copied before it stay set in
                    // destCfg, so a false result can leave it partly updated.
                    break;
                }
            }
        }
        return returnFlag;
    }
}
