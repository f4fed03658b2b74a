package com.sollalor.util;

import java.io.File;
import java.io.IOException;

public class FileUtil {

    public static String getFileExtension(final String path) {
        final String sep = System.getProperty("file.separator");
        final String filename = path.substring(path.lastIndexOf(sep) + 1);

        final int n = filename.lastIndexOf(".");
        if (n <= 0) {
            return "";
        }
        return filename.substring(n);
    }

    /**
     * @throws IOException
     * 
     * Create a directory if non exists, if the directory exists but is a file, an IOException will be
     * throw out.
     */
    public static void makeDir(final String path) throws IOException
    {
        final File directory = new File(path);

        if (directory.exists()) {
        	if (directory.isFile()) {
                throw new IOException("Can't make the directory ("+path+"), " +
                        "because there is a file with the same name.");
        	}
        } else {
			if (!directory.mkdirs() && !directory.isDirectory()) {
                throw new IOException("Can't make the directory ("+path+").");
			}
        }
    }
    
    /**
     * Create a directory if non exists, if it is a file return false.
     */
    public static boolean mkdir(final String path)
    {
        final File directory = new File(path);
        boolean result = false;
        if (directory.exists()) {
            if(!directory.isDirectory()) {
                AVerLog.e("The target folder is a file.");
            }
            else { result = true; }
        }
        else {
            result = directory.mkdirs();
        }
        return result;
    }
}
