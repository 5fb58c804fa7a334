/*
 * Downloads a URL over HttpURLConnection into a "<localPath>.tmp" file, then renames it to
 * localPath, reporting each stage through DownloadListener callbacks. download and downloadLenient
 * only fill in defaults and delegate to downloadFile, which does all the work on the calling
 * thread. Each download brackets its work with DownloadState start/finish calls and, on success,
 * updates the static speed figures under the class lock. readErrorBody supplies a short body
 * snippet for HTTP error messages. Redirects that could carry the device secret are followed by
 * hand, one hop only.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FileDownloader {
    public static final Logger log = LoggerFactory.getLogger(FileDownloader.class);
    /**
     * Bytes per second of the most recently completed transfer; 0 until one completes, written
     * only in downloadFile under the class lock.
     */
    public static long currentSpeed = 0;
    /**
     * Running mean of every currentSpeed value recorded since the class was loaded, each completed
     * download weighted equally.
     */
    public static long averageSpeed = 0;

    // 1-based number of the next speed sample used for the running average
    public static long sampleNumber = 1;

    /**
     * Gives empty bodies for every callback except onError, so subclasses must still handle errors
     * and may override only the events they need.
     */
    public abstract static class DownloadListenerAdapter implements DownloadListener {
        @Override
        public void onCancelled() {
        }

        @Override
        public void onDownloaded(File file) {
        }

        @Override
        public void onFileReady(File file) {
        }

        @Override
        public void onProgress(long bytes, int total) {
        }
    }

    public interface DownloadListener {
        void onCancelled();

        void onDownloaded(File tmpFile);

        void onError(Exception e);

        void onFileReady(File file);

        /**
         * totalBytes is the Content-Length reported by the connection, which is -1 when the server
         * sends none.
         */
        void onProgress(long downloadedBytes, int totalBytes);
    }

    /**
     * Receives the final status and headers once, after any redirect and before the status or size
     * is checked; a throw from it is logged and ignored.
     */
    public interface ResponseObserver {
        void onResponse(int responseCode, Map<String, List<String>> headers);
    }

    /**
     * Polled only at progress-report points, so a cancel takes effect at the next report rather
     * than immediately.
     */
    public interface Cancellable {
        boolean isCancelled();
    }

    /**
     * Strict variant: any final status other than 200 is an error, with no size limit and no
     * response observer.
     */
    public static void download(Context context, String uri, String localPath, String loggingPath, Cancellable c, DownloadListener l, Map<String, String> headersMap) {
        downloadLenient(context, uri, localPath, loggingPath, c, l, headersMap, false);
    }

    /**
     * When lenientWhenBodyPresent is true, a non-200 reply with a non-empty application/json body
     * is saved to the file instead of failing.
     */
    public static void downloadLenient(Context context, String uri, String localPath, String loggingPath, Cancellable c, DownloadListener l, Map<String, String> headersMap, boolean lenientWhenBodyPresent) {
        downloadFile(context, uri, localPath, loggingPath, c, l, headersMap, lenientWhenBodyPresent, 0L, null);
    }

    /**
     * On success the listener sees onProgress calls, then onDownloaded with the temp file, then
     * onFileReady; on failure it gets onError, preceded by onCancelled for a cancel. When there is
     * no connection it returns with no callback. A maxSize of zero or less disables both size
     * checks.
     */
    public static void downloadFile(Context context, String uri, String localPath, String loggingPath, Cancellable cancellable, DownloadListener listener, Map<String, String> headersMap, boolean lenientWhenBodyPresent, long maxSize, ResponseObserver responseObserver) {
        Log.debug(log, "[%s] Starting new download: %s > %s", loggingPath, uri, localPath);
        // A blank label falls back to the URI so log lines still identify the download.
        if (loggingPath == null || loggingPath.trim().equals("")) {
            loggingPath = uri;
        }
        // Bytes go to a sibling .tmp file first, so localPath only appears once the body is
        // complete.
        File file = new File(localPath + ".tmp");
        FileOutputStream fileOutputStream = null;
        HttpURLConnection urlConnection = null;
        // Paired with onDownloadFinished in finally, which runs on every exit after this point,
        // including the early return, errors and cancellation.
        DownloadState.getInstance().onDownloadStarted();
        try {
            if (!NetworkUtils.isConnected(context)) {
                Log.warn(log, "Download of %s skipped. Internet connection lost...", loggingPath);
                return;
            }
            URL url = new URL(uri);
            // Installs a fresh in-memory cookie manager that accepts all cookies as the
            // process-wide default on every call, dropping cookies held by the previous one.
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            urlConnection = HttpHelper.openConnection(url);
            urlConnection.setDoInput(true);
            if (headersMap != null) {
                for (String headerName : headersMap.keySet()) {
                    urlConnection.setRequestProperty(headerName, headersMap.get(headerName));
                }
            }
            // Requests an unencoded body so the bytes read line up with Content-Length, which the
            // progress and completeness checks compare against.
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            String userAgent = AppInfo.userAgent;
            urlConnection.setRequestProperty("User-Agent", userAgent);
            urlConnection.setRequestProperty("Accept", "*/*");
            urlConnection.setInstanceFollowRedirects(true);
            // This static call changes the default for every HttpURLConnection created afterwards
            // in the process, not just this one.
            HttpURLConnection.setFollowRedirects(true);
            urlConnection.setUseCaches(false);
            // A caller-supplied secret header also counts, so such requests take the manual
            // redirect path too.
            boolean sendsDeviceSecret = headersMap != null && headersMap.containsKey("X-Device-Secret");
            if (ServerUrlMatcher.INSTANCE.isServerUrl(uri, ServerConfig.getServerUrl(context))) {
                urlConnection.setRequestProperty("X-Device-Secret", DeviceCredentials.getDeviceSecret(context));
                sendsDeviceSecret = true;
            }
            // redirects are followed by hand so the secret only goes to the server's own hosts
            if (sendsDeviceSecret) {
                urlConnection.setInstanceFollowRedirects(false);
            }
            int responseCode = urlConnection.getResponseCode();
            // 307 and 308 are handled here only when a secret is sent; otherwise they reach the
            // status check below. The new request carries only the headers set in this block, not
            // those from headersMap, and a second redirect status is not followed.
            if (responseCode != 200 && (responseCode == 302 || responseCode == 301 || responseCode == 303 || (sendsDeviceSecret && (responseCode == 307 || responseCode == 308)))) {
                String location = urlConnection.getHeaderField("Location");
                String setCookie = urlConnection.getHeaderField("Set-Cookie");
                // Location is resolved against the original URL, so a relative redirect path
                // works.
                URL redirectUrl = new URL(url, location);
                urlConnection = HttpHelper.openConnection(redirectUrl);
                // The secret is added again only when the redirect target itself matches the
                // configured server URL.
                if (ServerUrlMatcher.INSTANCE.isServerUrl(redirectUrl.toString(), ServerConfig.getServerUrl(context))) {
                    urlConnection.setRequestProperty("X-Device-Secret", DeviceCredentials.getDeviceSecret(context));
                }
                urlConnection.setRequestProperty("Accept-Encoding", "identity");
                if (!"".equals(setCookie)) {
                    urlConnection.setRequestProperty("Set-Cookie", userAgent);
                }
                urlConnection.setRequestProperty("User-Agent", userAgent);
                Log.debug(log, "Redirect to URL : %s", location);
                responseCode = urlConnection.getResponseCode();
            }
            for (String headerName : urlConnection.getHeaderFields().keySet()) {
                Log.debug(log, "%s: %s", headerName, Arrays.toString(urlConnection.getHeaderFields().get(headerName).toArray()));
            }
            if (responseObserver != null) {
                try {
                    responseObserver.onResponse(responseCode, urlConnection.getHeaderFields());
                } catch (Throwable t) {
                    Log.error(log, "Error notifying the response observer (%s)", t, loggingPath);
                }
            }
            String contentType = urlConnection.getContentType();
            int contentLength = urlConnection.getContentLength();
            // A declared length over maxSize fails before any body is read.
            if (maxSize > 0 && contentLength > maxSize) {
                throw new Exception("Response too large: " + contentLength + " > " + maxSize);
            }
            Log.debug(log, "content-length:" + contentLength);
            boolean hasJsonBody = contentType != null && contentType.startsWith("application/json") && contentLength > 0;
            // For example, a 404 with application/json and length 120 is saved only when lenient;
            // a 404 with text/html always fails, with up to 512 bytes of the body appended to the
            // message.
            if (responseCode != 200 && (!hasJsonBody || !lenientWhenBodyPresent)) {
                throw new Exception("HTTP ERROR: " + urlConnection.getResponseCode() + ", " + urlConnection.getResponseMessage() + readErrorBody(urlConnection, responseCode));
            }
            file.getParentFile().mkdirs();
            fileOutputStream = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            long startTime = System.currentTimeMillis();
            String threadName = Thread.currentThread().getName();
            // With a known length, progress is reported about every 5%, and at least every byte:
            // 1000 bytes gives step 50 and reports at 50, 100, up to 1000, and 10 bytes gives step
            // 1.
            int step = contentLength > 0 ? Math.max(contentLength / 20, 1) : 20480;
            long nextReport = contentLength > 0 ? Math.min(step, contentLength) : step;
            // A lenient non-200 reply is read from the error stream, since getInputStream throws
            // for error statuses.
            InputStream inputStream = responseCode == 200 ? urlConnection.getInputStream() : urlConnection.getErrorStream();
            long downloaded = 0;
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                fileOutputStream.write(buffer, 0, read);
                downloaded += read;
                // Checked on every read so a body without Content-Length, or longer than declared,
                // still stops once it passes maxSize.
                if (maxSize > 0 && downloaded > maxSize) {
                    throw new Exception("Response too large: more than " + maxSize + " bytes");
                }
                if (downloaded >= Math.min(nextReport, contentLength)) {
                    Log.trace(log, "downloading %s: %d/%d (%s)", loggingPath, downloaded, contentLength, threadName);
                    if (listener != null) {
                        try {
                            listener.onProgress(downloaded, contentLength);
                        } catch (Throwable t) {
                            Log.error(log, "Error notifying listener about download progress (%s)", t, loggingPath);
                        }
                    }
                    if (contentLength > 0) {
                        nextReport = Math.min(nextReport + step, contentLength);
                    } else {
                        nextReport += step;
                    }
                    // The exception thrown below is caught by the outer handler, so the listener
                    // receives onError right after onCancelled.
                    if (cancellable != null && cancellable.isCancelled()) {
                        Log.info(log, "Download cancelled.");
                        if (listener != null) {
                            try {
                                listener.onCancelled();
                            } catch (Throwable t) {
                                Log.error(log, "Error notifying listener about cancelled download (%s)", t, loggingPath);
                            }
                        }
                        throw new Exception("Download cancelled");
                    }
                }
            }
            synchronized (FileDownloader.class) {
                // Adding 1 ms avoids dividing by zero; e.g. 50000 bytes in 499 ms gives elapsed
                // 500 and currentSpeed 100000 bytes per second.
                long elapsed = (System.currentTimeMillis() - startTime) + 1;
                currentSpeed = (downloaded * 1000) / elapsed;
                DownloadState.getInstance().addSample(downloaded, elapsed);
                long previousAverage = averageSpeed;
                long number = sampleNumber;
                sampleNumber = number + 1;
                // Incremental mean: with number 1 the first sample becomes the average outright;
                // with number 2, an average of 100000 and a new 50000 give (100000*1+50000)/2 =
                // 75000.
                averageSpeed = ((previousAverage * (number - 1)) + currentSpeed) / number;
            }
            // A body shorter than the declared length fails here even though the stream ended
            // normally.
            if (downloaded < contentLength && contentLength != -1) {
                throw new Exception(String.format("File not complete. Expected: %d, Read: %d", contentLength, downloaded));
            }
            Log.trace(log, "Download Finished... %d/%d (%s)", downloaded, contentLength, threadName);
            try {
                // Closed before the listener and rename act on the file; the finally block closes
                // it again harmlessly.
                fileOutputStream.close();
            } catch (Exception ignored) {
            }
            if (listener != null) {
                try {
                    listener.onDownloaded(file);
                } catch (Throwable t) {
                    Log.error(log, "Error notifying listener about finished download (%s)", t, loggingPath);
                }
            }
            File targetFile;
            // targetFile is null when the temp file is missing, and onFileReady still fires with
            // that null.
            if (file.exists()) {
                targetFile = new File(localPath);
                file.renameTo(targetFile);
            } else {
                targetFile = null;
            }
            if (listener != null) {
                try {
                    listener.onFileReady(targetFile);
                } catch (Throwable t) {
                    Log.error(log, "Error notifying listener about finished download (%s)", t, loggingPath);
                }
            }
        } catch (Exception e) {
            if (listener != null) {
                try {
                    listener.onError(e);
                } catch (Throwable t) {
                    Log.error(log, "Error notifying listener about download error (%s)", t, loggingPath);
                }
            }
        } finally {
            DownloadState.getInstance().onDownloadFinished();
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception ignored) {
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Returns an empty string unless the status is 4xx and the error stream yields data; otherwise
     * up to 512 bytes decoded as UTF-8, whitespace runs collapsed, prefixed with " | ". Any
     * exception also gives an empty string.
     */
    public static String readErrorBody(HttpURLConnection connection, int responseCode) {
        if (responseCode < 400 || responseCode >= 500) {
            return "";
        }
        try {
            InputStream error = connection.getErrorStream();
            if (error == null) {
                return "";
            }
            try {
                byte[] buffer = new byte[512];
                int offset = 0;
                // Loops because one read may return fewer bytes than requested; stops when the
                // buffer is full or the stream ends.
                while (offset < buffer.length) {
                    int read = error.read(buffer, offset, buffer.length - offset);
                    if (read <= 0) {
                        break;
                    }
                    offset += read;
                }
                if (offset == 0) {
                    return "";
                }
                return " | " + new String(buffer, 0, offset, StandardCharsets.UTF_8).replaceAll("\\s+", " ").trim();
            } finally {
                error.close();
            }
        } catch (Exception e) {
            return "";
        }
    }

    public static long getCurrentSpeed() {
        return currentSpeed;
    }

    /**
     * Reads the running mean without taking the class lock used when it is updated.
     */
    public static long getAverageSpeed() {
        return averageSpeed;
    }
}
