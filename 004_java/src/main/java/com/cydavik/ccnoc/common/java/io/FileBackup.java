package com.cydavik.ccnoc.common.java.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class FileBackup {
    /**
     * Decodes as ISO-8859-1 so every byte maps to one character, but writes with FileWriter's
     * default encoding and the platform line separator, adding one after the last line. The copy
     * can therefore differ from the original. An existing backup is overwritten.
     */
    public static final void makeBackup(String originalFileName, String backupFileName) throws IOException {
        BufferedReader bfr = new BufferedReader(new InputStreamReader(new FileInputStream(originalFileName), "ISO-8859-1"));
        FileWriter fr = new FileWriter(backupFileName);
        BufferedWriter bfw = new BufferedWriter(fr);

        String line = null;
        while( (line = bfr.readLine()) != null ) {
            bfw.write(line);
            bfw.newLine();
        }

        bfr.close();
        bfw.flush();
        fr.flush();
        bfw.close();
        fr.close();
    }

    /**
     * Copies byte for byte, one read call per byte. An existing backup is overwritten.
     */
    public static final void makeBinaryBackup(String originalFileName, String backupFileName) throws java.io.IOException {
    	FileInputStream fis = new FileInputStream(originalFileName);
    	FileOutputStream fos = new FileOutputStream(backupFileName);

    	int curByte = -1;
    	while( (curByte = fis.read()) != -1) {
    		fos.write(curByte);
    	}

    	fos.flush();
    	fis.close();
    	fos.close();
    }
}
