package com.fenvetra.remoteservices.util;

import ch.qos.logback.classic.Logger;

import com.fenvetra.remoteservices.logging.LogbackFactory;
import com.fenvetra.remoteservices.shell.Exec;

import java.io.File;

/**
 * There are a variety of locations on a machine which are "your".
 * They are typically used for two different purposes.
 * <ul>
 *   <li>For storing personal data files that belong to you which are not
 *       part of the operating system or of applications that were 
 *       installed and only read by the system or applications. </li>
 *   <li>For storing personal or semi-personal application data files that 
 *       belong to the user but that are used by automated processes.</li>
 * </ul>
 * <p>
 * 
 * @todo It would be helpful if the results of this class could be cached on disk.
 * 
 */

public class UserBaseDirectories {

    /**
     * Run a self test on the operations in this class.
     *
     * @param args Arguments which are ignored.
     */
    public static void main(String[] args) {
        System.out.println("UserHome: \"" + getUserHome() + "\"");
        System.out.println("UserBaseDirectory: \"" + getUserBaseDirectory() + "\"");
    }
    
    private static String s_userHome = null;
    private static Object s_userHomeLock = new Object();
    private static String s_appData = null;
    private static Object s_appDataLock = new Object();
    
    /**
     * Obtains the root of the users home direcotry.
     * 
     * @return The root of the user's home directory.
     */
    public static String getUserHome() {
        // Only the check and the store are locked, so two threads racing may both run the lookup;
        // the last one stores its result, and both results come from the same inputs.
        synchronized (s_userHomeLock) {
            if (s_userHome != null) { return s_userHome; }
        }
        String userHome = System.getProperty("user.home"); 
        OperatingSystemConfiguration osconf = OperatingSystemConfiguration.instance();
        if (osconf.isWindows()) {
            // On Windows, USERPROFILE read through a shell takes precedence over user.home, with
            // backslashes turned into forward slashes.
            String envHomeDir = getUserProfile();         
            // Keep user.home when USERPROFILE could not be read.
            if (envHomeDir != null) {
                if (envHomeDir.equals(userHome) == false) {
                    Logger logger = LogbackFactory.getLogger(UserBaseDirectories.class);
                    logger.debug("user.home does not match USERPROFILE.  user.home=[" +
                                    userHome + "], USERPROFILE=[" + envHomeDir + "]");
                }
                // The environment variable is correct.
                userHome = envHomeDir;
            }
        }
                
        synchronized (s_userHomeLock) {
            s_userHome = userHome;
        }
        return userHome;
    }
    
    private static String getUserProfile() {
        Exec cmd = new Exec("cmd /c echo %USERPROFILE%");
        int status = cmd.run();
        if (status != 0) {
            Logger logger = LogbackFactory.getLogger(UserBaseDirectories.class);
            logger.warn("got status " + status + " while getting USERPROFILE.  stdout=[" + cmd.getOutputText() + 
                        "], stderr=[" + cmd.getErrorText() + "]");
            return null;
        }
        // A variable that is not defined echoes back literally as "%USERPROFILE%" with status 0,
        // and that text is returned as though it were a path.
        String output = cmd.getOutputText().trim().replace("\\", "/");
        return output;
    }


    /**
     * Returns the main root directory under which the current user's data
     * and configuration information are stored.
     * 
     * <p/>
     * <table border='1'>
     * 	 <tr>
     *     <td>System version</td>
     *     <td>value</td>
     *   </tr>
     *   <tr>
     *     <td>Windows Vista or later</td>
     *     <td>${APPDATA}/Mathematica</td>
     *   </tr>
     *   <tr>
     *     <td>Other Windows versions</td>
     *     <td>${user.home}/Application Data/Mathematica, where user.home
     *         is taken from USERPROFILE</td>
     *   </tr>
     *   <tr>
     *     <td>Mac OS X</td>
     *     <td>${user.home}/Library/Mathematica</td>
     *   </tr>
     *   <tr>
     *     <td>Linux, Solaris and other systems</td>
     *     <td>${user.home}/.Mathematica</td>
     *   </tr>
     * </table>
     *
     * @return The user base directory.
     */
    public static String getUserBaseDirectory() {
        OperatingSystemConfiguration osconf = OperatingSystemConfiguration.instance();
        // On non-Windows systems the path joins File.separator with a subpath that uses forward
        // slashes.
        String userBaseDir = (osconf.isWindows()) ?
                        getWindowsUserBaseDirectory() :
                        (getUserHome() + File.separator + 
                                        ((osconf.isMac()) ? "Library/Mathematica" : ".Mathematica"));
        return userBaseDir;
    }

    
    private static boolean isVistaOrLater() {
        String osname = System.getProperty("os.name");
        // Vista and every later release, Windows 8, 10 and 11 among them, report an os.version of
        // 6.0 or higher.
        boolean isVistaLike = ("Windows Vista".equals(osname)) ||
                              ("Windows 7".equals(osname)) ||
                              System.getProperty("os.version", "").matches("([6-9]|[1-9][0-9]+)\\..*");
        return isVistaLike;
    }
    
    private static String getWindowsUserBaseDirectory() {
        String userBaseDir = getWindowsAppData() + "/Mathematica";
        userBaseDir = userBaseDir.replace("\\", "/");
        return userBaseDir;
    }
    
    private static String getWindowsAppData()
    {
        String appData = (isVistaOrLater()) ?
                                getVistaStyleAPPDATA() :
                                (getUserHome() + File.separator + "Application Data");
        return appData;
    }
    
    private static String getVistaStyleAPPDATA() {
        synchronized (s_appDataLock) {
            // A failed lookup gives the older "Application Data" layout and caches nothing, so the
            // next call runs the command again; a successful result is cached for the life of the
            // class.
            if (s_appData == null) {
                Exec cmd = new Exec("cmd /c echo %APPDATA%");
                int status = cmd.run();
                if (status != 0) {
                    Logger logger = LogbackFactory.getLogger(UserBaseDirectories.class);
                    logger.warn("got status " + status + " while getting APPDATA.  stdout=[" + cmd.getOutputText() + 
                                "], stderr=[" + cmd.getErrorText() + "]");
                    return getUserHome() + File.separator + "Application Data";
                }
                // Unlike USERPROFILE, the backslashes are kept here; getWindowsUserBaseDirectory
                // converts them later.
                s_appData = cmd.getOutputText().trim();
            }
            return s_appData;
        }
    }
}
