package com.fenvetra.remoteservices.util;

public class TextHelper {
    /**
     * Transforms the supplied String so that it will be no longer than the
     * supplied length.  If the supplied string is longer than the supplied 
     * length, then src will be abbreviated and the final three characters will
     * be "..." which indicates that src has been truncated.
     * @param src The String to truncate.
     * @param limit the maximum length of the returned String.
     * @return A possibly truncated version of src which will be no longer
     * than the supplied length.  If src is shorter than the supplied length,
     * then the returned String will be appropriately shorter.
     */
    public static String truncateWithEllipses(String src, int limit) {
        // The limit is checked before the null test, so a small limit throws even when src is
        // null.
        if (limit < 3) throw new IllegalArgumentException("truncateWithEllipses called with limit less than 3");
        if (src == null) return src;
        int length = src.length();
        // With a limit of 10, a 12-character string keeps 7 characters and adds "...", 10 in
        // total; with a limit of 3 it becomes just "...".
        String retval = (length <= limit) ? src : (src.substring(0,limit-3) + "...");
        return retval;
    }
}
