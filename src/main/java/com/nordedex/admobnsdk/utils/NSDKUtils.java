/*
 * Static helpers: a front end to NLog keyed by a level letter, and a download cache keyed by URL
 * in the app's files directory. getFilePath maps a URL to its file. downloadFile and deleteFile
 * both go through getFilePath, so the download of a URL and its deletion hit the same file.
 */
package com.nordedex.admobnsdk.utils;

import android.content.Context;

import in.co.cc.nsdk.utils.NLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NSDKUtils {

    /**
     * Logs through NLog by the level letter: "e", "w", "i", "d" or "v".
     */
    public static void log(String level, String message) {
        // Any other letter, including an upper-case one, falls through to verbose.
        switch (level) {
            case "e":
                NLog.e(message);
                break;
            case "w":
                NLog.w(message);
                break;
            case "i":
                NLog.i(message);
                break;
            case "d":
                NLog.d(message);
                break;
            default:
                NLog.v(message);
                break;
        }
    }

    /**
     * The file in the app's files dir that holds the download of the URL, named after its last
     * path segment.
     */
    public static String getFilePath(Context context, String url) {
        // Only the text after the last slash is kept, so .../a/x.png and .../b/x.png share one
        // file x.png; a URL without a slash keeps its whole text, because lastIndexOf gives -1 and
        // adding 1 makes it 0.
        return new File(context.getFilesDir(), url.substring(url.lastIndexOf('/') + 1)).getPath();
    }

    /**
     * GETs the URL into the file at getFilePath.
     */
    public static void downloadFile(Context context, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200 throws before the output file is opened, so a failed
            // request leaves an earlier download untouched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Download failed: " + connection.getResponseCode() + " " + url);
            }
            InputStream in = connection.getInputStream();
            // Opening the stream truncates an earlier file at this path; if the copy fails
            // partway, the partial file is left behind.
            OutputStream out = new FileOutputStream(getFilePath(context, url));
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // Output is closed before input, and the outer finally disconnects even when the
                // status check throws.
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    public static boolean deleteFile(Context context, String url) {
        // Returns false when the file is missing or cannot be removed.
        return new File(getFilePath(context, url)).delete();
    }
}
