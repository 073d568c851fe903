/*
 * Runs one download on an AsyncTask worker thread. Only the first URL is read, and the result is
 * the saved file, or null on any failure.
 */
package com.quanevo.bfg.placeholder.utils;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.net.URL;

/** Downloads the URL it is executed with into the base folder, under the URL's last path segment. */
public class WebDownloadTask extends AsyncTask<String, Void, File> {
    private final String basePath;

    public WebDownloadTask(String basePath) {
        this.basePath = basePath;
    }

    @Override
    protected File doInBackground(String... urls) {
        try {
            // For example, a URL ending in /moregames.html is saved as basePath/moregames.html. A
            // URL with no path segment makes the File constructor throw, which the catch turns
            // into null.
            File file = new File(basePath, Uri.parse(urls[0]).getLastPathSegment());
            FileUtils.copyURLToFile(new URL(urls[0]), file);
            return file;
        } catch (Exception e) {
            // Every failure is logged and reported as null, so callers must check the result.
            Log.e("WebDownloadTask", "Download failed: " + urls[0], e);
            return null;
        }
    }
}
