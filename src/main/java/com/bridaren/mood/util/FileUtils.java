/*
 * Gives the cache subfolder for backup zips and the shared Downloads folder, and two loops that
 * drain an input stream in 8192-byte chunks, one into a file and one into a UTF-8 string. Both
 * loops close the input stream in a finally, so it is closed even when reading or writing throws.
 */
package com.bridaren.mood.util;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /** The folder where backup zips are made and downloaded ones are kept. */
    public static File getCompressDir(Context context) {
        File dir = new File(context.getCacheDir(), "compress");
        // Calling mkdirs each time does no harm when the folder exists: it then returns false, and
        // the result is ignored.
        dir.mkdirs();
        return dir;
    }

    public static File getPublicDownloadsDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    public static void copyStreamToFile(InputStream in, File file) throws IOException {
        // FileOutputStream truncates an existing file, so a second copy to the same file replaces
        // it instead of appending.
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }

    /** The stream's text (UTF-8); the stream is closed. */
    public static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding happens only once all bytes are in, so a multi-byte UTF-8 character split
            // across two reads still decodes whole.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
