package com.fenvetra.remoteservices.util;

import com.fenvetra.remoteservices.shell.Exec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParsePosition;

/**
 * Helper methods used when editing or parsing file identifiers (paths or URLs).
 */
public class FileHelper
{
    /**
     * Copy the file identified by 'src' to the file identified by 'dest' using file IO.
     * @param src the path of the source file to copy.
     * @param dest the path of the destination file.
     * @return true if the copy operation succeeded; otherwise, false.
     */
    public static boolean copy(File src, File dest )
    {
        // Any failure sets this flag to false, including a failure to close either stream, so a
        // copy whose final flush fails still reports false.
        boolean success = true;
        FileInputStream in = null;
        FileOutputStream out = null;
        try
        {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buff = new byte[1024];
            int i = 0;
            // A read returns -1 at end of file; the loop stops only on that value, and a read of 0
            // bytes writes nothing.
            while ((i = in.read(buff)) >= 0)
                out.write(buff, 0, i);
        } 
        catch (FileNotFoundException exn)
        {
            success = false;
        }
        catch (IOException exn)
        {
            success = false;
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException exn)
                {
                    success = false;
                }
            }
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException exn)
                {
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Determines if a character is a drive letter.
     * @return true if ch is a drive letter.
     */
    public static boolean isDriveLetter(char ch)
    {
        return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z');
    }
    
    /**
     * Determines if the characters beginning at startIndex form a drive specification.
     * @param src the source string to inspect.
     * @param startIndex the index of the character in 'src' that starts the potential drive specification.
     * @return true if the characters beginning at startIndex form a drive specification; otherwise, false.
     */
    public static boolean isDriveSpec(String src, int startIndex)
    {
        if (src == null)
            return false;
        // At least two characters are needed from startIndex, for example "C:".
        if (startIndex + 2 > src.length())
            return false;
        // This only checks the form of a letter followed by a colon; it does not check that the
        // drive exists.
        return isDriveLetter(src.charAt(startIndex)) && src.charAt(startIndex + 1) == ':';
    }

    /**
     * Determines if the specified character sequence forms a drive specification.
     * @param src the character sequence to inspect.
     * @return true if 'src' is a drive specification; otherwise, false.
     */
    public static boolean isDriveSpec(String src)
    {
        return isDriveSpec(src, 0);
    }

    /**
     * Determines if the characters beginning at startIndex form a drive specification for an actual drive.
     * @return true if the drive is registered with the local operating system; otherwise, false.
     */
    public static boolean isValidDriveSpec(String src, int startIndex)
    {
        boolean isDriveSpec = isDriveSpec(src, startIndex);
        if (!isDriveSpec)
            return false;
        char driveLetter = Character.toLowerCase(src.charAt(startIndex));
        // On systems without drive letters the roots are paths like "/". Their first character is
        // then '/', which never equals a letter, so the result is always false there.
        File[] roots = File.listRoots();
        for (int i = 0; i < roots.length; i++)
        {
            File root = roots[i];
            String rootPath = root.getPath();
            char rootDriveLetter = Character.toLowerCase(rootPath.charAt(0));
            if (driveLetter == rootDriveLetter)
                return true;
        }
        return false;
    }
    
    /**
     * Determines if the string begins with a drive specification for an actual drive.
     * @return true if the drive is registered with the local operating system; otherwise, false.
     */
    public static boolean isValidDriveSpec(String src)
    {
        return isValidDriveSpec(src, 0);
    }
    
    /**
     * Determines if a character is a path separator (forward slash or backslash).
     * Provides generic path separator support for Mac, Unix, and Windows.
     * @return true if ch is a path separator.
     */
    public static boolean isSeparator(char ch)
    {
        return ch == '/' || ch == '\\';
    }

    /**
     * Determines if the character within a source character sequence represents a path separator.
     * @param src the source character string to inspect for a path separator.
     * @param startIndex the index of the character in 'src' to inspect for a path separator.
     * @return true if the character at startIndex within 'src' is a path separator; otherwise, false.
     */
    public static boolean isSeparator(String src, int startIndex)
    {
        if (src == null)
            return false;
        // An index past the end gives false instead of throwing; a negative index is not guarded
        // and will throw.
        if (startIndex + 1 > src.length())
            return false;
        char ch = src.charAt(startIndex);
        return isSeparator(ch);
    }

    /**
     * Determines if a character is a space (char 32).
     * @return true if ch is a space.
     */
    public static boolean isSpace(char ch)
    {
        return ch == ' ';
    }

    /**
     * Determines if the character within a source character sequence represents a space.
     * @param src the source character string to inspect for a space character.
     * @param index the index of the character in 'src' to inspect for a space.
     * @return true if the character at 'index' within 'src' is a space; otherwise, false.
     */
    public static boolean isSpace(String src, int index)
    {
        if (src == null)
            return false;
        if (index >= src.length())
            return false;
        return isSpace(src.charAt(index));
    }

    /**
     * Returns the first path within this string, starting at the given index position; or, null
     * if the string is null.
     * @param path an *absolute* path that may contain embedded spaces
     * @param startIndex The index in path to start parsing a path from
     * Notes: the rules and assumptions for this implementation are:
     *   1. A space ends a path if it is followed by a path separator or is located at the end of this string.
     *   2. A space following a path does NOT terminate the path string when the path is found to be valid (can read).
     *   3. Once an embedded space is encountered, we first test to see if the path we have is valid before
     *      parsing for an additional path component.
     *   4. A path separator is not an embedded space.
     */ 
    public static String parsePath(String path, int startIndex)
    {
        if( path == null )
            return null;
        int length = path.length();
        // A null or single-character input is returned as is, without parsing, whatever the start
        // index.
        if( length <= 1 )
            return path;

        String pathAcc = "";

        int index = startIndex;

        // Skip/include needed drive specification (Windows only).
        if( isValidDriveSpec( path, index ) )
        {
            // drive specification: A:\
            pathAcc = path.substring(index, index + 2);
            index += 2;
        }

        // Start of a candidate.
        while ( index < length )
        {
            // Skip/include any path separator.
            while( index < length && isSeparator( path, index ) )
            {
                pathAcc += path.charAt( index );
                index++;
            }

            if( index >= length )
                break;

            // Check for another path element.
            String pathElement = "";
            while( index < length )
            {
                char ch = path.charAt( index );
                if( isSpace( ch ) || isSeparator( ch ) )
                {
                    // Found end of path element by reading an ending space or path separator character.
                    break;
                }
                pathElement += ch;
                index++;
            }

            // Reaching the end inside an element means that element ends the path, so the whole
            // rest of the string is taken.
            if( index >= length )
            {
                // Found end of path (terminating path element).
                pathAcc += pathElement;
                return pathAcc;
            }

            if( isSeparator( path, index ) )
            {
                // Continue with last found path element.  There may be more.
                pathAcc += pathElement;
                continue;
            }

            // Found a terminating space.  Must see if the current candidate path can be read from this position.  If not,
            // continue to read from this position.
            String pathCandidate = pathAcc + pathElement;
            boolean pathIsComplete = false;
            // Each time the candidate cannot be read, the next run of spaces and the next word are
            // appended. For example, with "C:\Program Files\x" the candidate "C:\Program" fails,
            // so " Files" is appended, and this continues until a separator appears or the
            // candidate is readable.
            while ( (index < length) && !isSeparator( path, index ) )
            {
                File pathCandidateFile = new File( pathCandidate );
                // The result depends on the live file system: the same string can split
                // differently on another machine or when run as another user.
                if( pathCandidateFile.canRead() )
                {
                    pathIsComplete = true;
                    break;
                }
                else
                {
//                  Already determined that candidate is not a valid path.  Continue... get next
//                  embedded string.

                    // Skip over any embedded spaces.
                    while( index < length )
                    {
                        char ch = path.charAt( index );
                        if( !isSpace( ch ) )
                            break;
                        pathCandidate += ch;
                        index++;
                    }

                    if( index >= length )
                    {
                        // End of string.
                        break;
                    }

                    // Start with next embedded string if any embedded spaces where followed by characters.
                    // Include any embedded characters up to next space or path separator.
                    while( index < length )
                    {
                        char ch = path.charAt( index );
                        if( isSeparator( ch ) || isSpace( ch ) )
                        {
                            break;
                        }
                        pathCandidate += ch;
                        index++;
                    }
                }
            }

            // If this loop stopped at a separator or at the end of the string, the joined words
            // are kept and the outer loop carries on with the next component.
            pathAcc = pathCandidate;
            if( pathIsComplete )
                return pathAcc;
        }
        return pathAcc;
    }
    
    /**
     * Returns the first path within this string; or, null if the string is null.
     * @param path an *absolute* path that may contain embedded spaces
     * Notes: the rules and assumptions for this implementation are:
     *   1. A space ends a path if it is followed by a path separator or is located at the end of this string.
     *   2. A space following a path does NOT terminate the path string when the path is found to be valid (can read).
     *   3. Once an embedded space is encountered, we first test to see if the path we have is valid before
     *      parsing for an additional path component.
     *   4. A path separator is not an embedded space.
     */
    public static String parsePath(String path)
    {
        // This delegates to the ParsePosition version, which also takes a single leading '/'. The
        // version with an int start index does not, and it treats a leading '/' as an ordinary
        // separator.
        return parsePath(path, new ParsePosition(0));
    }

    /**
     * Parses a command and returns the first path within the command.
     * @param command an *absolute* path that may contain embedded spaces
     * @param pos position to start search for a path from
     * Notes: the rules and assumptions for this implementation are:
     *   1. A space ends a path if it is followed by a path separator or is located at the end of this string.
     *   2. A space following a path does NOT terminate the path string when the path is found to be valid (can read).
     *   3. Once an embedded space is encountered, we first test to see if the path we have is valid before
     *      parsing for an additional path component.
     *   4. A path separator is not an embedded space.
     */
    public static String parsePath(String command, ParsePosition pos)
    {
        // pos is advanced past everything consumed, so after the call it marks where the options
        // begin; parseMathlinkStyleCommand relies on this.
        if( command == null )
            return null;
        int length = command.length();
        if( length <= 1 )
        {
            pos.setIndex( length );
            return command;
        }
        
        String pathAcc = "";
        
        // Skip/include needed drive specification (Windows only).
        if( isValidDriveSpec( command, pos.getIndex() ) )
        {
            // drive specification: A:\
            pathAcc = command.substring(pos.getIndex(), pos.getIndex() + 2);
            pos.setIndex( pos.getIndex() + 2 );
        }
        else if (command.charAt( pos.getIndex() ) == '/')
        {
            pathAcc += command.charAt( pos.getIndex() );
            pos.setIndex( pos.getIndex() + 1 );
        }
        
        // Start of a candidate.
        while ( pos.getIndex() < length )
        {
            // Skip/include any path separator.
            while( pos.getIndex() < length && isSeparator( command, pos.getIndex() ) )
            {
                pathAcc += command.charAt( pos.getIndex() );
                pos.setIndex( pos.getIndex() + 1 );
            }
            
            if( pos.getIndex() >= length )
                break;
            
            // Check for another path element.
            String pathElement = "";
            while( pos.getIndex() < length )
            {
                char ch = command.charAt( pos.getIndex() );
                if( isSpace( ch ) || isSeparator( ch ) )
                {
                    // Found end of path element by reading an ending space or path separator character.
                    break;
                }
                pathElement += ch;
                pos.setIndex( pos.getIndex() + 1 );
            }
            
            if( pos.getIndex() >= length )
            {
                // Found end of path (terminating path element).
                pathAcc += pathElement;
                return pathAcc;
            }
            
            if( isSeparator( command, pos.getIndex() ) )
            {
                // Continue with last found path element.  There may be more.
                pathAcc += pathElement;
                continue;
            }
            
            // Found a terminating space.  Must see if the current candidate path can be read from this position.  If not,
            // continue to read from this position.
            String pathCandidate = pathAcc + pathElement;
            boolean pathIsComplete = false;
            while ( (pos.getIndex() < length) && !isSeparator( command, pos.getIndex() ) )
            {
                File pathCandidateFile = new File( pathCandidate );
                // The candidate is accepted once it can be read. For "C:\Program
                // Files\...\math.exe -foo", the readable "math.exe" stops the parse before "
                // -foo".
                if( pathCandidateFile.canRead() )
                {
                    pathIsComplete = true;
                    break;
                }
                else
                {
//                  Already determined that candidate is not a valid path.  Continue... get next
//                  embedded string.
                    
                    // Skip over any embedded spaces.
                    while( pos.getIndex() < length )
                    {
                        char ch = command.charAt( pos.getIndex() );
                        if( !isSpace( ch ) )
                            break;
                        pathCandidate += ch;
                        pos.setIndex( pos.getIndex() + 1 );
                    }
        
                    if( pos.getIndex() >= length )
                    {
                        // End of command.
                        break;
                    }
                    
                    // Start with next embedded string if any embedded spaces where followed by characters.
                    // Include any embedded characters up to next space or path separator.
                    while( pos.getIndex() < length )
                    {
                        char ch = command.charAt( pos.getIndex() );
                        if( isSeparator( ch ) || isSpace( ch ) )
                        {
                            break;
                        }
                        pathCandidate += ch;
                        pos.setIndex( pos.getIndex() + 1 );
                    }
                }
            }
            
            pathAcc = pathCandidate;
            if( pathIsComplete )
                return pathAcc;
        }
        return pathAcc;
    }
    
    /**
     * Reads a Mathlink-style command string and parses for the first path, and also any command options.
     * @param command an *absolute* path that may contain embedded spaces.
     * @return an array describing the parsed input command.  The first element in the array will be a path
     *   to a program, followed by all the options after the path.
     * Notes: the rules and assumptions for this implementation are:
     *   1. A space ends a path if it is followed by a path separator or is located at the end of this string.
     *   2. A space following a path does NOT terminate the path string when the path is found to be valid
     *      (can read).
     *   3. Once an embedded space is encountered, we first test to see if the path we have is valid before
     *      parsing for an additional path component.
     *   4. A path separator is not an embedded space.
     */
    public static String[] parseMathlinkStyleCommand(String command)
    {
        if (command == null)
        {
            return null;
        }
        
        ParsePosition pos = new ParsePosition(0);
        String argv0 = parsePath(command, pos);
        // The options are whatever follows the parsed path, including the leading space;
        // Exec.toArray splits them.
        String cmdOptions = command.substring(pos.getIndex());
        String[] options = Exec.toArray(cmdOptions);
        // The program path is placed first, followed by the options, like an argv array.
        String[] args = new String[options.length + 1];
        args[0] = argv0;
        System.arraycopy(options, 0, args, 1, options.length);

        return args;
    }
    
    public static void main(String[] args) {
        String test = "C:\\Program Files\\Example Vendor\\Mathematica\\5.2\\math.exe -foo -mathlink";
        String path = parsePath(test);
        System.out.println("[" + path + "]");
    }
}
