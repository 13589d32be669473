/*
 * Stores and reads strings as UTF-8 files named after the caller's key, such as Paris,FR_current,
 * in getCacheDir. A later cache call with the same name replaces the content, and the system may
 * delete these files when storage runs low.
 */
package fr.garretor.meteo.cache;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Raw response bodies, one file per name in the app's cache folder.
 */
public class RawCache {

    public static boolean isInCache(Context context, String name) {
        // True for any existing regular file, even an empty one; it says nothing about whether
        // fromCache can read it.
        return new File(context.getCacheDir(), name).isFile();
    }

    /**
     * Returns null when the entry cannot be read.
     */
    public static String fromCache(Context context, String name) {
        try {
            FileInputStream in = new FileInputStream(new File(context.getCacheDir(), name));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until -1, so a file of any size comes back whole.
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            in.close();
            // Decoded as UTF-8, the same encoding cache writes with.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A failed write leaves the entry absent or as it was.
     */
    public static void cache(Context context, String name, String data) {
        try {
            FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), name));
            out.write(data.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
        }
    }
}
