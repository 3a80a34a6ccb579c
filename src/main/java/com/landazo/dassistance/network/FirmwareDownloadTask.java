/*
 * Streams a file from a url into the app's files directory and publishes percentage progress on
 * the UI thread; the result reuses ChartCallback's onPostExecute, so the file path arrives through
 * onSuccess and any failure through onError.
 */
package com.landazo.dassistance.network;

import com.landazo.dassistance.application.SmartPhoneApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Downloads execute's url into the app's files directory under the url's file name, reporting
 * onProgress 0..100 against the given size, then onSuccess({"result":"success","filepath":path}).
 * The callback's onFinish comes when the task ends, as in ChartCallback.
 */
public class FirmwareDownloadTask extends ChartCallback {
    /**
     * Expected total byte count, used only to compute progress; zero or negative turns progress
     * reporting off while the download still runs.
     */
    private int size;

    public FirmwareDownloadTask(ResponseCallback callback, int size) {
        super(callback);
        this.size = size;
    }

    @Override
    protected Result<JSONObject> doInBackground(String... urls) {
        HttpURLConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            URL url = new URL(urls[0]);
            // The name is the last segment of the url path, so a query string is dropped: a url
            // ending in /fw/app.bin?v=2 writes app.bin, and an existing file of that name is
            // overwritten.
            File file = new File(SmartPhoneApplication.getInstance().getFilesDir(), new File(url.getPath()).getName());
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);

            // A non-200 status is thrown here so it becomes an error Result before any file is
            // created.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            is = conn.getInputStream();
            os = new FileOutputStream(file);
            byte[] bytesBuffer = new byte[1024];
            long total = 0;
            int read, percent = -1;
            // Cancellation is checked before every read, so cancel stops the copy within one
            // 1024-byte buffer.
            while (!isCancelled() && (read = is.read(bytesBuffer, 0, bytesBuffer.length)) != -1) {
                os.write(bytesBuffer, 0, read);
                total += read;
                // Progress is published only when the whole percent changes; with size 2048 the
                // first 1024 bytes give 50 and the second 100, and min caps the value at 100 when
                // more bytes arrive than size. total is a long so total * 100 cannot overflow an
                // int.
                if (size > 0 && (int)Math.min(100, total * 100 / size) != percent) {
                    percent = (int)Math.min(100, total * 100 / size);
                    publishProgress(percent);
                }
            }

            JSONObject json = new JSONObject();
            json.put("result", "success");
            json.put("filepath", file.getAbsolutePath());
            return new Result<JSONObject>(json);
        } catch (Exception e) {
            return new Result<JSONObject>(e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Disconnect runs after the streams are closed and on every path, including the early
            // throw for a bad status.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // publishProgress is always called with a single value, so only values[0] is read.
        callback.onProgress(values[0]);
    }
}
