/*
 * Turns a text stream holding a Base64 key body between one header line and one footer line into a
 * PKCS8EncodedKeySpec. readLines splits the stream into lines and returns them in reverse order.
 * getKeySpec drops the text's first and last lines, joins the rest and decodes them.
 * convertByteArrayIntoJavaLiteral is a separate helper that renders bytes as Java
 * array-initializer source.
 */
package com.cydavik.ccnoc.common.java.security.spec;

import com.cydavik.ccnoc.common.java.Base64;
import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.io.IOException;
import java.io.InputStream;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class PKCS8EncodedKeySpecUtil
{
    /**
     * readLines returns lines last-first, so the element skipped first is the text's final line,
     * and the element left out by the hasNext test is the text's first line. Prepending each kept
     * line restores the original order. Example: the text "A\nB\nC" gives the list [C, B\n, A\n]
     * and the key string "B". trim removes the kept newline and any carriage return.
     */
    public static PKCS8EncodedKeySpec getKeySpec(InputStream in, String encoding)
    {
        List<String> strings = readLines(in, encoding);

        String keyB64String = "";
        boolean firstIteration = true;

        for (Iterator<String> itr = strings.iterator(); itr.hasNext();)
        {
            if (firstIteration)
            {
                itr.next();
                firstIteration = false;
            }
            else
            {
                String currentString = itr.next().trim();

                if (itr.hasNext())
                {
                    keyB64String = currentString + keyB64String;
                }
            }
        }

        byte [] bytes = Base64.decodeBase64(keyB64String.toCharArray());
        
        return new PKCS8EncodedKeySpec(bytes);
    }
    
    /**
     * Reads the stream to EOF in 4096-byte chunks and returns its lines with their "\n" kept. Each
     * line is added at the head, so the list ends up in reverse text order. An IOException ends
     * reading and returns the lines gathered so far. That includes an unsupported encoding name
     * raised by the String constructor, which ends reading on the first chunk.
     */
    private static final LinkedList<String> readLines(InputStream in, String encoding)
    {
        ThreadLogger log = ThreadLogger.getLogger();

        final String EOL = "\n";

        final int BUFFER_LENGTH = 4096;

        LinkedList<String> retval = new LinkedList<String>();

        byte [] message = new byte[BUFFER_LENGTH];
        String alreadyReceivedData = null;
        int bytesInThisRead = 0;

        for (;;)
        {
            try
            {
                bytesInThisRead = in.read(message);

                if (bytesInThisRead < 0)
                {
                    // Past EOF:
                    break;
                }
                else if (bytesInThisRead == 0)
                {
                    // Nothing to read.
                    try
                    {
                        // A zero-length read waits 100 ms and tries again; an interrupt during the
                        // wait is ignored.
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {}
                    continue;
                }

                // We got something to parse:
                String newData = (alreadyReceivedData != null) ? (alreadyReceivedData)
                    : ("");

                newData = newData
                    + new String(message, 0, bytesInThisRead, encoding);

                int index = -1;
                while ((index = newData.indexOf(EOL)) != -1)
                {
                    // tlen is the length up to and including the newline. When it reaches the end
                    // of newData, the whole buffer is one complete line. Otherwise the line is cut
                    // off and the rest is scanned again.
                    int tlen = index + EOL.length();
                    if (tlen >= newData.length())
                    {
                        // This string ends with EOL.
                        retval.addFirst(newData);
                        newData = "";
                    }
                    else
                    {
                        // An EOL is found within
                        String substring = newData.substring(0, tlen);

                        retval.addFirst(substring);

                        newData = newData.substring(tlen);
                    }
                }

                // A chunk that ends mid-line is carried into the next read, and a last line with
                // no "\n" is added after EOF.
                if (newData.length() != 0)
                {
                    // Keep the incomplete trailing line for the next read.
                    alreadyReceivedData = newData;
                }
                else
                {
                    alreadyReceivedData = null;
                }
            }
            catch (IOException e)
            {
                // A stream that fails ends the reading with the lines so far.
                log.warn(e);
                break;
            }
        }

        if ((alreadyReceivedData != null)
            && (alreadyReceivedData.length() != 0))
        {
            // last line had no terminating EOL
            retval.addFirst(alreadyReceivedData);
        }

        return retval;
    }

    /**
     * Renders bytes as Java array-initializer text, and the comma is skipped after the last
     * element. Example: {1, -2} gives "{ (byte)1, (byte)-2 }", and an empty array gives "{ }".
     */
    public static String convertByteArrayIntoJavaLiteral(byte[] bytes) {
		StringBuffer retval = new StringBuffer();

		retval.append("{ ");
		for (int i = 0; i < bytes.length; i++) {
			retval.append("(byte)" + Byte.toString(bytes[i]));
			
			if (i + 1 < bytes.length) {
				retval.append(",");
			}
			
			retval.append(" ");
		}
		
		retval.append("}");
		
        return retval.toString();
    }
}
