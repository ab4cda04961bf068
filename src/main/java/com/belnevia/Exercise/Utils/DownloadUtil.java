/*
 * Downloads one URL into dir/fileName on a new thread and reports to a DownloadListener, posting
 * every callback through a main-thread Handler so listeners can touch views. The URL first goes
 * through HttpManager.resolve. Only after a 200 reply does the listener get onStart with the
 * content length, followed by any number of onProgress calls. Every run then ends in exactly one
 * of onFinish or onDownloadError. A non-200 status, an I/O failure or a body shorter than the
 * declared length all end in onDownloadError.
 */
package com.belnevia.Exercise.Utils;

import android.os.Handler;
import android.os.Looper;

import com.belnevia.Exercise.nohttp.HttpManager;
import com.yolanda.nohttp.download.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载：后台线程把 url 下载到 dir/fileName，回调（onStart，onProgress 百分比，onFinish 或 onDownloadError）在主线程执行
 */
public class DownloadUtil {

    public static void down(final String url, final String dir, final String fileName, final DownloadListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                try {
                    // Both timeouts are 10 seconds, and a stalled connect or read throws into the
                    // outer catch, which posts onDownloadError.
                    HttpURLConnection connection = (HttpURLConnection) new URL(HttpManager.resolve(url)).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    final File file = new File(dir, fileName);
                    try {
                        // The status is checked before the folder or file is touched, so a non-200
                        // reply never creates or truncates the target.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
                        }
                        // getContentLengthLong is -1 when the server sends no length; in that case
                        // no progress is reported and the completeness check below is skipped.
                        final long allCount = connection.getContentLengthLong();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onStart(0, false, 0, null, allCount);
                            }
                        });
                        new File(dir).mkdirs();
                        InputStream in = connection.getInputStream();
                        OutputStream out = new FileOutputStream(file);
                        try {
                            byte[] buffer = new byte[8192];
                            long count = 0;
                            // Starting at -1 means the first chunk reports even 0%. After that, a
                            // callback is posted only when the whole percentage changes, so a
                            // download posts at most 101 progress updates rather than one per 8 KB
                            // buffer.
                            int lastProgress = -1;
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                                count += read;
                                // The product count * 100 is a long, so large files do not
                                // overflow; for example, 3,000,000 of 12,000,000 bytes gives 25.
                                if (allCount > 0 && (int) (count * 100 / allCount) != lastProgress) {
                                    lastProgress = (int) (count * 100 / allCount);
                                    // The values are copied into finals because the posted
                                    // Runnable runs later, after count and lastProgress have moved
                                    // on.
                                    final int progress = lastProgress;
                                    final long fileCount = count;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onProgress(0, progress, fileCount);
                                        }
                                    });
                                }
                            }
                            // A connection that ends early also returns -1 from read, so comparing
                            // count with the declared length is what turns a short body into an
                            // error.
                            if (allCount > 0 && count != allCount) {
                                throw new IOException("incomplete download " + count + "/" + allCount + " " + url);
                            }
                        } finally {
                            // The streams are closed in finally on both success and failure,
                            // before the connection is disconnected.
                            out.close();
                            in.close();
                        }
                    } finally {
                        connection.disconnect();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // onFinish is posted only after the streams and the connection are
                            // closed, so the file is complete when the listener reads it.
                            listener.onFinish(0, file.getPath());
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadError(0, e);
                        }
                    });
                }
            }
        }.start();
    }
}
