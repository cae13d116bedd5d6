/*
 * Downloads a URL into a directory under external storage using one shared OkHttpClient. It
 * reports progress, success or failure through OnDownloadListener. The request is enqueued
 * asynchronously, so every listener call arrives on an OkHttp background thread rather than the
 * main thread. The saved file is named after the URL's last path segment.
 */
package tw.org.norsavia.mobilecert.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadUtil {
    private static DownloadUtil downloadUtil;
    private final OkHttpClient okHttpClient;

    /**
     * Lazily creates the single instance, so all downloads share one client and its connection
     * pool.
     */
    public static DownloadUtil get() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }

    private DownloadUtil() {
        okHttpClient = new OkHttpClient();
    }

    public void download(final String url, final String saveDir, final OnDownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("Download", "Download Error:" + e.toString());
                listener.onDownloadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;

                try {
                    is = response.body().byteStream();
                    // A non-2xx status becomes an IOException, so it takes the same
                    // onDownloadFailed path as write errors.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    String savePath = isExistDir(saveDir);
                    long total = response.body().contentLength();
                    File file = new File(savePath, getNameFromUrl(url));
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Progress is the percentage of bytes written so far. For example, 1,024
                        // of 4,096 bytes gives (int)(0.25 × 100) = 25.
                        int progress = (int) (sum * 1.0f / total * 100);
                        listener.onDownloading(progress);
                    }
                    fos.flush();
                    // Success is reported only after the whole body has been written and flushed.
                    // Both streams are then closed in finally.
                    listener.onDownloadSuccess(file);
                } catch (Exception e) {
                    Log.e("Download", "Download2 Error:" + e.toString());
                    listener.onDownloadFailed();
                } finally {
                    // Close errors are swallowed separately, so a failure closing one stream does
                    // not skip closing the other.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }



    /**
     * These callbacks run on OkHttp's worker thread, so any UI update must be posted to the main
     * thread.
     */
    public interface OnDownloadListener {

        void onDownloadSuccess(File file);

        void onDownloading(int progress);

        void onDownloadFailed();
    }

    /**
     * Creates saveDir under the external storage root and returns its absolute path. When external
     * storage is not mounted, it returns null.
     */
    private String isExistDir(String saveDir) throws IOException {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File downloadFile = new File(Environment.getExternalStorageDirectory(), saveDir);
            if (!downloadFile.mkdirs()) {
                downloadFile.createNewFile();
            }
            String savePath = downloadFile.getAbsolutePath();
            Log.e("savePath",savePath);
            return savePath;
        }
        return null;
    }
    // 从下载连接中解析出文件名
    private String getNameFromUrl(String url) {
        // "a/b/app.apk" gives "app.apk". With no slash, lastIndexOf returns -1, so the whole
        // string is returned.
        return url.substring(url.lastIndexOf("/") + 1);
    }
}
