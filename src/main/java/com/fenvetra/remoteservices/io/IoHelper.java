/*
 * Reads class-path resources, input streams and files into strings, and writes a string to a file.
 * Every string reader funnels into loadInputStreamAsString, which reads line by line and ends each
 * line with '\n'. So "\r\n" endings become "\n", and a last line gets a newline even when the
 * source had none. Failures are not thrown to callers: read errors become null, often after
 * logging through logError, and write errors become false.
 */
package com.fenvetra.remoteservices.io;

import ch.qos.logback.classic.Logger;

import com.fenvetra.remoteservices.logging.LogbackFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/** IO convenience routines.
  */

public class IoHelper {

        /**
         * The logger is looked up on every call rather than held in a field; both logError
         * overloads still check for null and print to standard output in that case.
         */
        private static Logger getLogger() {
                Logger logger = LogbackFactory.getLogger(IoHelper.class);
                return logger;
        }

        public static BufferedReader createBufferedReader(InputStream instream) {
            // No charset is given to InputStreamReader, so bytes are decoded with the platform
            // default charset.
            return new BufferedReader(new InputStreamReader(instream));
        }   

        /**
         * A missing resource is logged and gives null. Otherwise the caller gets the open reader
         * and must close it, which also closes the resource stream.
         */
        public static BufferedReader getResourceAsBufferedReader(ClassLoader loader, String name) {
            InputStream instream = loader.getResourceAsStream(name);
            if (instream == null) {
                logError("Got null from loader.getResourceAsStream, name=" + name);
                return null;
            }
            return createBufferedReader(instream);
        }   

        /**
         * Unlike getResourceAsBufferedReader, a missing resource gives null with nothing logged,
         * and the stream is closed by try-with-resources once it has been read.
         */
        public static String getResourceAsString(ClassLoader loader, String name) {
                InputStream instream = loader.getResourceAsStream(name); // Sub-classes may override getResourceAsStream
                if (instream == null) {
                        return null;
                }
                String retval = null;
                try (InputStream in = instream) {
                        retval = getInputStreamAsString(in);
                } catch (IOException ioexn) {
                        // Only closing the stream can fail here; the text already read is kept.
                }
                return retval;
        }

        /**
         * Null here means a read failed, after the error and its stack trace are logged; an empty
         * stream gives "" instead.
         */
        public static String getInputStreamAsString(InputStream instream) {
                try {
                        String contents = loadInputStreamAsString(instream);
                        return contents;
                } catch(IOException ioexn) {
                        String errmsg = "IOException reading InputStream: " + ioexn;
                        logError(errmsg, ioexn);
                }

                return null;
        }

        public static String loadFileAsString(String filePath) {
            File file = new File(filePath);
            return loadFileAsString(file);
        }

        /**
         * The String overload only wraps its path in a File, so both overloads behave the same; a
         * null File gives null.
         */
        public static String loadFileAsString(File file) {
            if (file == null) 
                return null;

            String retval = null;
            try (FileInputStream stream = new FileInputStream(file)) {
                retval = getInputStreamAsString(stream);
            } catch (IOException exception) {
                // A missing file gives null with nothing logged; a failure to close the file once
                // read keeps its text.
            }

            return retval;            
        }

        public static String loadInputStreamAsString(InputStream instream) throws IOException {
            BufferedReader in = createBufferedReader(instream);
            if (in == null) {
                logError("createBufferedReader returned null");
                return null;
            }

            // Example: the bytes "a\r\nb" are read as the lines "a" and "b", so the result is
            // "a\nb\n".
            StringBuffer buff = new StringBuffer();
            while (true) {
                String line = in.readLine();
                if (line == null) {
                    break;
                }

                buff.append(line);
                buff.append('\n');
            }
            String retval = buff.toString();
            return retval;
        }

        private static void logError(String errmsg) 
        {
                Logger logger = getLogger();
                if (logger == null) {
                        System.out.println(errmsg);
                } else {
                        logger.error(errmsg);
                }
        }

        private static void logError(String errmsg, Throwable th) 
        {
                Logger logger = getLogger();
                if (logger == null) {
                        System.out.println(errmsg);
                } else {
                        logger.error(errmsg, th);
                }
        }


    /**
     * FileWriter replaces any existing file at path, and println adds the platform line separator
     * after src. True is returned once the writer is closed; an IOException from opening the file
     * prints its stack trace and gives false.
     */
    public static boolean writeStringAsFile(String path, String src) {
        boolean ok = false;
        try {
            FileWriter writer = new FileWriter(path);
            PrintWriter out = new PrintWriter(writer);
            out.println(src);
            out.close();
            ok = true;
        } 
        catch (IOException exn) {
            exn.printStackTrace();
        }
        return ok;
    }

}
