/*
 * Configures logback for the client. configure checks that the log file's directory exists and can
 * be written, resets the shared default logger context, and then attaches two file appenders that
 * roll over daily. The first feeds the root logger from the given path, sets the client logger to
 * INFO and the JmDNS logger to ERROR. The second receives only the four DNS-SD discovery and
 * directory classes, in a sibling file whose name carries "-dnssd". Progress notes are written
 * straight into the main log file, outside logback.
 */
package com.fenvetra.remoteservices.client.impl;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.fenvetra.jmdns.JmDNS;
import com.fenvetra.remoteservices.dnssd.bonjour.ServiceDirectoryBonjourImpl;
import com.fenvetra.remoteservices.dnssd.bonjour.ServiceDiscoveryBonjourImpl;
import com.fenvetra.remoteservices.dnssd.jmdns.ServiceDirectoryJmdnsImpl;
import com.fenvetra.remoteservices.dnssd.jmdns.ServiceDiscoveryJmdnsImpl;
import com.fenvetra.remoteservices.logging.LogbackFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * 
 * This should be the only place in the system where calls to logback are made
 *
 */
public class LogbackProxy {
    /**
     * Layout shared by both appenders: a timestamp with milliseconds, the level padded to five
     * characters, the logger name, the message and a line separator.
     */
    public static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p %c - %m%n";

    public static void configure(String logFilePath) {
        File logFile = new File(logFilePath);
        File logDir = logFile.getParentFile();

        // A bare file name such as "client.log" has no parent, so nothing is configured and any
        // existing logback setup is left as it was.
        if (logDir == null) {
            System.out.println(new Date().toString() + ": " + LogbackProxy.class + ": "
                    + "Error: log file path has no parent dir: " + logFilePath);
            return;
        }

        // The result of mkdirs is ignored; the writeability check below also fails when the
        // directory could not be created.
        logDir.mkdirs();

        if (!logDir.canWrite()) {
            System.out.println(new Date().toString() + ": " + LogbackProxy.class + ": "
                    + "Error: log file directory is not writeable: " + logDir.getPath());
            return;
        }

        LoggerContext lc = LogbackFactory.getDefaultContext();
        
        // Resetting removes the appenders and levels set earlier in this context, so calling
        // configure a second time does not attach each file twice.
        lc.reset();

        configureDefaultLogging(logFilePath);
        configureDNSSDLogging(dnssdLogFileNameFromLogFile(logFilePath));
    }

    private static void configureDefaultLogging(String logFilePath) {
        LoggerContext lc = LogbackFactory.getDefaultContext();
        RollingFileAppender fileAppender = new RollingFileAppender();
        fileAppender.setContext(lc);
        fileAppender.setName("Awrsclient");
        fileAppender.setAppend(true);

        TimeBasedRollingPolicy policy = new TimeBasedRollingPolicy();
        policy.setContext(lc);
        // Rolled files take the day as a suffix after the active file name, so the pattern rolls
        // the log once per day.
        policy.setFileNamePattern(logFilePath + ".%d{yyyy-MM-dd}");
        policy.setParent(fileAppender);
        policy.start();
        fileAppender.setRollingPolicy(policy);
        fileAppender.setFile(logFilePath);

        PatternLayout patternLayout = new PatternLayout();
        patternLayout.setContext(lc);
        patternLayout.setPattern(PATTERN);
        patternLayout.start();

        fileAppender.setLayout(patternLayout);
        fileAppender.start();

        Logger rootLogger = lc.getLogger(Logger.ROOT_LOGGER_NAME);
        // Every logger that stays additive reaches this appender through the root, including the
        // client and JmDNS loggers below.
        rootLogger.addAppender(fileAppender);

        Logger clientLogger = lc.getLogger(RemoteServicesClientImpl.CLIENT_LOGGER_ID);
        clientLogger.setLevel(Level.INFO);
         
        inform(logFilePath, "clientLogger: " + clientLogger);

        // Named by the class name, as a logger obtained by class is.
        Logger jmdnsLogger = lc.getLogger(JmDNS.class.getName());
        jmdnsLogger.setLevel(Level.ERROR);

        inform(logFilePath, "jmdnsLogger: " + jmdnsLogger);

        inform(logFilePath, "Finished logback configuration");
    }

    /**
     * Inserts "-dnssd" before the last dot, so "/tmp/client.log" becomes "/tmp/client-dnssd.log".
     * A file name without a dot (a dot that only appears in a directory name does not count) falls
     * back to a fixed relative file name.
     */
    private static String dnssdLogFileNameFromLogFile(String logFilePath) {
        // A null path gives -1 and takes the fallback. The second test rejects a dot that sits in
        // a directory name: with '/' as the separator, "/tmp/my.dir/client" has its last dot at 7,
        // before the last separator at 11.
        int lastDotIndex = logFilePath == null ? -1 : logFilePath.lastIndexOf('.');
        if (lastDotIndex < 0 || lastDotIndex < logFilePath.lastIndexOf(File.separatorChar))
            return "LightweightGridClient-dnssd.log";

        String dnssdLogFilePath = logFilePath.substring(0, lastDotIndex) + "-dnssd" + logFilePath.substring(lastDotIndex);
        return dnssdLogFilePath;
    }

    private static void configureDNSSDLogging(String logFilePath) {
        LoggerContext lc = LogbackFactory.getDefaultContext();
        RollingFileAppender fileAppender = new RollingFileAppender();
        fileAppender.setContext(lc);
        fileAppender.setName("Alwgdnssd");
        fileAppender.setAppend(true);

        TimeBasedRollingPolicy policy = new TimeBasedRollingPolicy();
        policy.setContext(lc);
        policy.setFileNamePattern(logFilePath + ".%d{yyyy-MM-dd}");
        policy.setParent(fileAppender);
        policy.start();
        fileAppender.setRollingPolicy(policy);
        fileAppender.setFile(logFilePath);

        PatternLayout patternLayout = new PatternLayout();
        patternLayout.setContext(lc);
        patternLayout.setPattern(PATTERN);
        patternLayout.start();

        fileAppender.setLayout(patternLayout);
        fileAppender.start();
        
        //Collect all the dnssd classes
        Class[] dnssdClasses = new Class[]{
            ServiceDiscoveryJmdnsImpl.class,
            ServiceDirectoryJmdnsImpl.class,
            ServiceDiscoveryBonjourImpl.class,
            ServiceDirectoryBonjourImpl.class
        };
        
        // route the dnssd classes only to the dnssd log file
        for (int i = 0; i < dnssdClasses.length; i++) {
            Class cls = dnssdClasses[i];
            
            Logger logger = lc.getLogger(cls);
            // Detaching first drops any appender these loggers already had, and turning additivity
            // off keeps their events out of the root appender and the main log file.
            logger.detachAndStopAllAppenders();
            logger.setAdditive(false);
            logger.addAppender(fileAppender);
        }
    }

    private static void inform(String filename, String msg) {
        try {
            // Opens the file in append mode, separately from logback's appender, and writes one
            // timestamped line per call before closing it.
            FileOutputStream fos = new FileOutputStream(filename, true);
            PrintWriter out = new PrintWriter(fos);
            out.println(new Date() + " " + LogbackProxy.class + " - " + msg);
            out.close();            
        }
        catch (IOException exn) {
            // A file that cannot be opened only produces a console line, and configuration carries
            // on.
            System.out.println("LogbackProxy got IOException.  filename=" + filename + "], msg=[" + msg + "] exn=[" + exn + "]");
        }
    }
}
