/*
 * Static image helpers. loadBitmapFromWeb downloads a URL into a local file through copyStream and
 * then decodes that file with decodeFile. getImageUrl inserts a size suffix into an image URL.
 */
package com.velderex.cloud.gps.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtil {
    
    private static final int BUFFER_SIZE = 8 * 2048;
    
    /**
     * Both timeouts are 30000 ms. Any failure, including an HTTP error status that makes
     * getInputStream throw, is printed and gives null.
     */
    public static Bitmap loadBitmapFromWeb(String url, File file) {
        HttpURLConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            URL imageUrl = new URL(url);
            conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            is = conn.getInputStream();
            os = new FileOutputStream(file);
            copyStream(is, os);
            
            return decodeFile(file);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream and the connection are closed in the finally block whether decoding
            // worked or not; errors on close are ignored.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }
    
    /**
     * Returns null for a null or non-file path, and for any read or decode failure, which is
     * swallowed.
     */
    public static Bitmap decodeFile(File f){
        Bitmap b = null;
        if (f == null || !f.isFile()) {
            return b;
        }
        try {
            FileInputStream is = new FileInputStream(f);
            try {
                b = BitmapFactory.decodeStream(is, null, null);
            } finally {
                is.close();
            }
        } catch (Exception e) {
        }
        return b;
    }
    
    static void copyStream(InputStream input, OutputStream output)
            throws Exception {
        // Uses a 16384-byte buffer; only the count returned by each read is written, and -1 ends
        // the loop.
        byte[] stuff = new byte[BUFFER_SIZE];
        while (true) {
            int read = input.read(stuff, 0, BUFFER_SIZE);
            if (read == -1)
                break;
            output.write(stuff, 0, read);
        }
    }
    
    /**
     * Inserts mode before the last dot, so photo.jpg with _200x200 becomes photo_200x200.jpg. With
     * no dot, or a dot only at index 0, mode is appended; a null or empty url comes back
     * unchanged.
     */
    public static String getImageUrl(String url, String mode) {
        if (url != null && !url.equals("")) {
            int idx = url.lastIndexOf(".");
            if (idx > 0) {
                url = url.substring(0, idx) + mode + url.substring(idx);
            } else {
                url += mode;
            }
        }
        return url;
    }
}
