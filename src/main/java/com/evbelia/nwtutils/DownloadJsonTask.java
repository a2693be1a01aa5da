/*
 * Reads the whole body of urls[0] into memory, so the stream handed on needs no open connection.
 */
package com.evbelia.nwtutils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches a JSON index: the url in, its body out (read in the background), null on failure.
 */
public class DownloadJsonTask extends AsyncTask<String, Void, InputStream> {

    @Override
    protected InputStream doInBackground(String... urls) {
        try {
            InputStream in = new URL(urls[0]).openStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            in.close();
            return new ByteArrayInputStream(out.toByteArray());
        } catch (Exception e) {
            Log.e("JSON_DOWN", " " + e.getMessage());
            return null;
        }
    }
}
