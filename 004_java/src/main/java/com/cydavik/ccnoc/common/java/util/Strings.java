package com.cydavik.ccnoc.common.java.util;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Static helpers only; no method keeps state between calls.
 */
public final class Strings {
    public final static String[] split(String string, String delimiter) {
        return split(string, delimiter, -1);
    }
    
    /**
     * Splits the given String into an array of Strings, delimited by
     * <tt>delimiter</tt>. Equivalent to Python's string.split() function.
     * 
     * @param string The string to split up.
     * @param delimiter The delimiter to use to split the string up.
     * @param maxsplit the maximum number of splits to perform; a negative
     * value means no limit. If the input has fewer delimiters, fewer parts
     * will be returned.
     * @throws IllegalArgumentException thrown if any parameters are null.
     * @return array of String split around the delimiter.
     */
    public final static String[] split(String string, String delimiter, int maxsplit) throws IllegalArgumentException {
        if(string == null || delimiter == null) {
            ThreadLogger.getLogger().error("UNEXPECTED CONDITION: Null parameter in splitString()");
            throw new IllegalArgumentException("Cannot take null parameters.");
        }
        
        ArrayList<String> list = new ArrayList<String>();
        
        int lastbreak = 0;
        int splits = 0;
        
        int length = string.length();
        // A negative limit becomes the string length; a non-empty delimiter cannot occur more
        // often than that, so this acts as no limit.
        if(maxsplit < 0) {
            maxsplit = length;
        }
        
        int delimiterLength = delimiter.length();
        // Each pass consumes one delimiter and stops at the limit or when none is left;
        // split("a,b,c", ",", 1) gives "a" and "b,c".
        while(splits < maxsplit) {
            int index = string.indexOf(delimiter, lastbreak);
            
            if(index == -1) {
                break;
            } else {
                ++splits;
                list.add(string.substring(lastbreak, index));
                lastbreak = index + delimiterLength;
            }
        }

        // This always holds, so the tail is always added, even when empty: "a,b," gives "a", "b",
        // "" and an empty string gives one empty part.
        if(lastbreak <= length) {
            list.add(string.substring(lastbreak, length));
        }
        
        return list.toArray(new String[list.size()]);
    }
    
    public final static String join(String[] strings) {
        return join(strings, " ");
    }
    
    public final static String join(String[] strings, String delim) {
        if(strings == null || delim == null) {
            throw new IllegalArgumentException("Cannot take null parameters.");
        }
        
        StringBuffer buffer = new StringBuffer();
        
        // Separators go only between elements, so an empty array gives "" and a single element
        // gives itself.
        for(int i = 0; i < strings.length; i++) {
            if(i > 0) {
                buffer.append(delim);
            }
            buffer.append(strings[i]);
        }
        
        return buffer.toString();
    }
    
    public final static boolean contains(final String container, final String token) {
        if(container == null || token == null) {
            throw new IllegalArgumentException("Cannot take null parameters.");
        }
        
        // An empty token always matches, since indexOf("") returns 0.
        return container.indexOf(token) >= 0;
    }

    /**
     * Splits a specified system executable commmand line into parameters, by using
     * whitespace as the token delimiter.
     * 
     * Can parse strings like the following:
     * 
     * program arg1 "arg two" 'arg3' ls 'dquotes in \'quotes\' work fine' "quotes in \"quotes\" work fine" C:\files\onhysteria.mp3 /etc/passwd
     * 
     * @param cmd The command string to parse into arguments.
     * @return parsed out arguments.
     */
    public final static String[] splitExecArguments(String cmd) {
        // Trimming first means the last character is never a space, so the look-ahead over a run
        // of spaces below stops inside the array.
        cmd = cmd.trim();
        StringBuffer buf = new StringBuffer();
        List<String> args = new ArrayList<String>(5);
        
        char[] chars = cmd.toCharArray();
        boolean dquoted = false, squoted = false;
        for(int x = 0; x < chars.length; ++x) {
            // Outside single quotes the backslash is dropped and the next character kept as is;
            // inside single quotes both are kept, so 'a\'b' gives a\'b. A backslash at the end
            // is kept as it is.
            if(chars[x] == '\\' && x + 1 < chars.length) {
                if(squoted) {
                    buf.append(chars[x]).append(chars[x+1]);
                    ++x;
                } else {
                    ++x;
                    buf.append(chars[x]);
                }
            } else if(chars[x] == '\"' && !squoted) {
                dquoted = !dquoted;
            } else if(chars[x] == '\'' && !dquoted) {
                squoted = !squoted;
            } else {
                if(squoted || dquoted) {
                    buf.append(chars[x]);
                } else if(chars[x] == ' ') {
                    args.add(buf.toString());
                    buf.delete(0, buf.length());

                    //advance the index to the next arg:
                    while(chars[x+1] == ' ') {
                        ++x;
                    }
                } else {
                    buf.append(chars[x]);
                }
            }
        }
        // The last argument has no trailing space, so it is added here; a blank command gives an
        // empty array.
        if(buf.length() > 0) {
            args.add(buf.toString());
        }
        return args.toArray(new String[args.size()]);
    }
    
    /**
     * @param target The String to have the insertion performed into.
     * @param line the line offset into the String to perform the insertion at,
     * based at one.
     * @param column the column offset into the line to perform the insertion at,
     * based at zero.
     * @param insertion the string to insert into the target.
     * @return the modified String with the <code>insertion</code> inserted into
     * the <code>target</code>, at the point specified by <code>line</code> and
     * <code>column</code>.
     */
    public final static String insertAtOffset(String target, int line, int column, String insertion) {
        // Lines count from one and columns from zero.
        int targetOffset = getOffset(target, line, column);
        return insertAtOffset(target, targetOffset, insertion);
    }

    public final static String insertAtOffset(String target, int targetOffset,
            String insertion) {
        return (targetOffset==0 ? "" : target.substring(0, targetOffset)) + insertion + target.substring(targetOffset);
    }
    
    public final static int getOffset(String target, int line, int column) {
        // Find the offset in the target, based on the line, to begin modifying the given line.
        int i, offsetIncrement, targetOffset = 0;

        // Skips line - 1 newlines; with fewer lines the offset stays at the start of the last line
        // found. "ab\ncd", line 2, column 1 gives 3 + 1 = 4, the 'd'.
        for (i = 0; i < line - 1; i++) {
            offsetIncrement = target.indexOf('\n', targetOffset);
            if (offsetIncrement < 0) {
                break;
            }
            targetOffset = offsetIncrement + 1;
        }
        // The column is not checked against the line length, so the offset can run into later
        // lines.
        targetOffset += column;
        return targetOffset;
    }

    /**
     * Uses the <code>InputStream</code> to read a full line at a time and return
     * them each as a new Java string.
     * 
     * @param in
     *            InputStream containing the message
     * @param encoding
     *            Encoding of the message
     * @return a
     *         <code>LinkedList</code> of the lines found in the
     *         <code>InputStream</code>, in reverse order of reading.
     */
    public static final LinkedList<String> readLines(InputStream in, String encoding) 
    {
        ThreadLogger log = ThreadLogger.getLogger();
        final String EOL = "\n";
        final int BUFFER_LENGTH = 4096;
        LinkedList<String> retval = new LinkedList<String>();
        char[] message = new char[BUFFER_LENGTH];
        // One reader decodes the whole stream, so a character split between two reads stays whole.
        InputStreamReader reader = null;
        String alreadyReceivedData = null;
        int charsInThisRead = 0;
        String newData = null;
        while (true) 
        {
            try 
            {
                // A read of zero bytes sleeps 100 ms and tries again; only end of stream leaves
                // the loop.
                if (reader == null) {
                    reader = new InputStreamReader(in, encoding);
                }
                charsInThisRead = reader.read(message);
                if (charsInThisRead < 0) 
                {
                    // A last line without a newline is stored without one, at the front of the
                    // list.
                    if ((alreadyReceivedData != null) && (alreadyReceivedData.length() != 0)) 
                    {
                        // Store partial line as last element.
                        retval.addFirst(alreadyReceivedData);
                        alreadyReceivedData = null;
                    } 
                    break;
                } 
                else if (charsInThisRead == 0) 
                {
                    // Yield for 100ms
                    try 
                    {
                        Thread.sleep(100);
                    } 
                    catch (InterruptedException ie) { }
                    continue;
                }
                
                // Append to line.
                newData = ((alreadyReceivedData != null) ? alreadyReceivedData : "") + new String(message, 0, charsInThisRead);

                // store each fully received line, in reverse order in the list
                int index = -1;
                while ((index = newData.indexOf(EOL)) != -1) 
                {
                    // The length includes the newline, so stored lines keep their terminator;
                    // "a\nb" gives the list "b", "a\n".
                    int tlen = index + EOL.length();
                    // A newline at the very end stores the whole rest as one line; the empty
                    // remainder then ends the loop.
                    if (tlen >= newData.length()) 
                    {
                        retval.addFirst(newData);
                        newData = "";
                        continue;
                    }
                    
                    retval.addFirst(newData.substring(0, tlen));
                    newData = newData.substring(tlen);
                } 
                // Text after the last newline is carried into the next read.
                if (newData.length() != 0) 
                {
                    // Store partial line.
                    alreadyReceivedData = newData;
                } 
                else 
                {
                    alreadyReceivedData = null;
                }
            } 
            catch (IOException e) 
            {
                // A stream that fails, or an unknown encoding, ends the reading with the lines so far.
                log.warn(e);
                break;
            }
        }
        return retval;
    }
    
    /**
     * Returns a hexadecimal string representation of a given byte value. Output is without a sign and
     * take two digits to display.
     * For example : 0x00, 0xFF
     * 
     * @param b The signed byte value to be converted to hex string
     * @return Hex string representation of a given byte value
     */
    public static String toHexString(byte b) {
    	char[] ret = new char[4];
    	ret[0] = '0';
    	ret[1] = 'x';
    	// Masking after the shift drops the sign bits, so (byte)-1 gives "0xFF" and letters are
    	// upper case.
    	int x = ((b >> 4) & 0xf);
    	int y = (b & 0xf);
    	
    	if (x > 9) {
    		ret[2] = (char)(x - 10 + 'A');
    	} else {
    		ret[2] = (char)(x + '0');
    	}
    	if (y > 9) {
    		ret[3] = (char)(y - 10 + 'A');
    	} else {
    		ret[3] = (char)(y + '0');
    	}
    	return new String(ret);
    }    
}
