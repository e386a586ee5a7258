package com.cydavik.ccnoc.common.java.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public abstract class FileBackup {
    /**
     * Reads and writes ISO-8859-1, so every byte is copied as it is, but ends each line with the
     * platform line separator, adding one after the last line. An existing backup is overwritten.
     */
    public static final void makeBackup(String originalFileName, String backupFileName) throws IOException {
        BufferedReader bfr = new BufferedReader(new InputStreamReader(new FileInputStream(originalFileName), "ISO-8859-1"));
        // Both files are closed even when the copy fails.
        OutputStreamWriter fr = null;
        try {
            fr = new OutputStreamWriter(new FileOutputStream(backupFileName), "ISO-8859-1");
            BufferedWriter bfw = new BufferedWriter(fr);

            String line = null;
            while( (line = bfr.readLine()) != null ) {
                bfw.write(line);
                bfw.newLine();
            }

            bfw.flush();
            fr.flush();
            bfw.close();
        } finally {
            bfr.close();
            if (fr != null) {
                fr.close();
            }
        }
    }

    /**
     * Copies byte for byte, one read call per byte. An existing backup is overwritten.
     */
    public static final void makeBinaryBackup(String originalFileName, String backupFileName) throws java.io.IOException {
    	FileInputStream fis = new FileInputStream(originalFileName);
    	FileOutputStream fos = null;
    	try {
    		fos = new FileOutputStream(backupFileName);

    		int curByte = -1;
    		while( (curByte = fis.read()) != -1) {
    			fos.write(curByte);
    		}

    		fos.flush();
    	} finally {
    		fis.close();
    		if (fos != null) {
    			fos.close();
    		}
    	}
    }
}
