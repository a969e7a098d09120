package ir.pelravik;

import android.os.Handler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Fetches url into the file at path and calls back on handler: the bytes read so far after each
 * chunk, then onComplete, or onError with the path when the fetch or the write fails.
 */
final class Downloader implements Runnable {
    String url;
    String path;
    Handler handler;
    DownloadCallback callback;

    interface DownloadCallback {
        void onProgressUpdate(String path, int byteReadSize);

        void onError(String path);

        void onComplete();
    }

    /** Runs the download on its own thread. */
    final void executeDownload() {
        new Thread(this).start();
    }

    @Override
    public final void run() {
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            int read;
            int total = 0;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
                final int soFar = total;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onProgressUpdate(path, soFar);
                    }
                });
            }
        } catch (IOException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(path);
                }
            });
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete();
            }
        });
    }
}
