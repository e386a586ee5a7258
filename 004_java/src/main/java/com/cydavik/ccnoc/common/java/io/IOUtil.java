/*
 * Copies in 4096-byte chunks until read returns -1, then flushes the output once. An IOException
 * from either stream stops the copy and propagates to the caller.
 */
package com.cydavik.ccnoc.common.java.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public final class IOUtil {

    private IOUtil() {
    }

    /**
     * Copies everything from the input stream to the output stream, until the end of the input.
     * Neither stream is closed.
     */
    public static void streamToStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        out.flush();
    }
}
