package com.fenvetra.remoteservices.util;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

/**
 * Help class which helps classes determine things about the operating system
 * underwhich their code will be run. This code is different in so far that
 * its static Java VM runtime knowledge could be questionable.
 * 
 */
public class OperatingSystemConfiguration {

    /** Constant representing the fact that we are running on an unknown platform. */
    public static final int UNKNOWN_PLATFORM = 0;
    /** Constant representing the fact that we are running on windows. */
    public static final int WINDOWS_PLATFORM = 1;
    /** Constant representing the fact that we are running on unix. */
    public static final int FIRST_UNIX_PLATFORM = 2;
    /**
     * GENERIC_UNIX_PLATFORM and MACOS_PLATFORM equal the FIRST and LAST bounds, so isUnix depends
     * on every Unix constant staying within 2..8.
     */
    public static final int GENERIC_UNIX_PLATFORM = 2;
    public static final int SOLARIS_PLATFORM = 3;
    public static final int SUNOS_PLATFORM = 4;
    public static final int LINUX_PLATFORM = 5;
    public static final int HPUX_PLATFORM = 6;
    public static final int AIX_PLATFORM = 7;
    public static final int MACOS_PLATFORM = 8;
    public static final int LAST_UNIX_PLATFORM = 8;
    private String m_osName;
    private String m_osArch;
    private int m_osPlatform;
    private OperatingSystemMXBean bean;
    /**
     * Created when the class loads, so the system properties and MXBean are read only once per
     * class loader.
     */
    private static OperatingSystemConfiguration s_instance = new OperatingSystemConfiguration();
    
    public static OperatingSystemConfiguration instance() { return s_instance; }
    
    public static void main(String[] argv) {
        System.out.println("OS name:\t" + System.getProperty("os.name"));
        System.out.println("OS version:\t" + System.getProperty("os.version"));
        System.out.println("OS arch:\t" + System.getProperty("os.arch"));
        OperatingSystemConfiguration osconfig = new OperatingSystemConfiguration();
        int platform = osconfig.getPlatform();
        System.out.println("Platform:\t" + getPlatformText(platform));
    }

    /** Constructor for OperatingSystemConfiguration. */
    public OperatingSystemConfiguration() {
        m_osName = System.getProperty("os.name");
        // The cast assumes the platform MXBean is the com.sun.management subtype; on a JVM without
        // it this throws ClassCastException when the class loads.
        bean = (OperatingSystemMXBean) ManagementFactory
                .getOperatingSystemMXBean();
        m_osArch = bean.getArch();

        m_osPlatform = UNKNOWN_PLATFORM;
        // The value UNKNOWN_PLATFORM set above is always overwritten here. guessPlatform throws
        // NullPointerException if os.name is unset.
        m_osPlatform = guessPlatform(m_osName);
    }

    /**
     * Getter method for this class.
     * 
     * @return The operating system platform for this class.
     * */
    public int getPlatform() {
        return m_osPlatform;
    }

    /** @return true if running on windows */
    public boolean isWindows() {
        return m_osPlatform == WINDOWS_PLATFORM;
    }

    /** @return true if running on solaris. */
    public boolean isSolaris() {
        return (m_osPlatform == SOLARIS_PLATFORM);
    }
    
    /** @return true if running on SunOs */
    public boolean isSunOS() {
        return (m_osPlatform == SUNOS_PLATFORM); 
    }

    /** @return true if running on Linux */
    public boolean isLinux() {
        return m_osPlatform == LINUX_PLATFORM;
    }

    /** @return true if running on a mac */
    public boolean isMac() {
        return m_osPlatform == MACOS_PLATFORM;
    }

    /** @return true if running on any flavor of unix */
    public boolean isUnix() {
        return ((m_osPlatform >= FIRST_UNIX_PLATFORM) && (m_osPlatform <= LAST_UNIX_PLATFORM));
    }

    /** @return true if running on any flavor of unix whic is not mac */
    public boolean isNonMacUnix() {
        return !isMac() && isUnix();
    }

    /**
     * @return true if running on Mac OS X.  That is currently equivalent 
     * to isMac.
     */
    public boolean isLikeBsdUnix() {
        return isMac();
    }

    /** @return true if running on Linux. */
    public boolean isLikeSystemVUnix() {
        return isLinux();
    }

    /** returns whether or not this is a 64 bit platform. */
    public boolean is64Bit() {
        // This is a substring test, so any architecture name containing "64" counts, for example
        // "amd64" or "x86_64".
        return m_osArch.contains("64");
    }

    /**
     * Guesses the platform (one of the following constants): windows, solaris,
     * sunos, linux, mac. Returns unknown if not able to figure it out.
     */
    public static int guessPlatform(String osName) {
        // Prefixes are case-sensitive. guessPlatform never returns generic Unix, HPUX or AIX, so
        // on those systems isUnix is false.
        if (osName.startsWith("Windows")) {
            return WINDOWS_PLATFORM;
        } else if (osName.startsWith("Solaris")) {
            return SOLARIS_PLATFORM;
        } else if (osName.startsWith("SunOS")) {
            return SUNOS_PLATFORM;
        } else if (osName.startsWith("Linux")) {
            return LINUX_PLATFORM;
        } else if (osName.startsWith("Mac")) {
            return MACOS_PLATFORM;
        } else {
            return UNKNOWN_PLATFORM;
        }
    }

    public static String getPlatformText(int platform) {
        switch (platform) {
        case WINDOWS_PLATFORM:
            return "Windows";
        // The switch also names platforms that guessPlatform never returns, so it can label values
        // passed in from elsewhere.
        case GENERIC_UNIX_PLATFORM:
            return "Generic-Unix";
        case SOLARIS_PLATFORM:
            return "Solaris";
        case SUNOS_PLATFORM:
            return "SunOS";
        case LINUX_PLATFORM:
            return "Linux";
        case HPUX_PLATFORM:
            return "HPUX";
        case AIX_PLATFORM:
            return "AIX";
        case MACOS_PLATFORM:
            return "MacOS";
        default:
            return "Unknown";
        }
    }
    
    @Override
    public String toString() {
        return getPlatformText(m_osPlatform);
    }

}
