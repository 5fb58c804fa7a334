/*
 * Scans the compressed log directory, deletes leftover .tmp files and zips with unexpected names,
 * and uploads each due log zip as a multipart POST. The endpoint is chosen from the file-name
 * prefix. LogPolicy decides both when a file is due, from its modification time, and whether the
 * server's response allows deleting it. Files that are not deleted stay for a later run.
 * readStreamToString supplies the error body that LogPolicy inspects.
 */
package tv.oblalix.worker;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.AppInfo;
import unnamed.Globals;
import unnamed.HttpHelper;
import unnamed.Log;
import unnamed.LogPolicy;
import unnamed.NetworkUtils;
import unnamed.UrlBuilder;

/**
 * Uploads compressed oblalix and exhibitions log zips. Each file is deleted once LogPolicy accepts
 * the outcome. Offline runs and failed sends ask WorkManager to retry.
 */
public class LogSenderWorker extends Worker {

    public static final Logger logger = LoggerFactory.getLogger(LogSenderWorker.class);

    public LogSenderWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Returns null for a null stream or any read error, and closes the stream. The 2048 limit is
     * checked before each append of up to 512 chars, so the result can reach 2047 + 512 = 2559
     * chars. Bytes are decoded with the platform default charset.
     */
    public static String readStreamToString(InputStream is) {
        if (is == null) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[512];
            int read;
            while ((read = reader.read(buffer)) != -1 && sb.length() < 2048) {
                sb.append(buffer, 0, read);
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Result doWork() {
        // Offline runs return before listing files, so nothing is deleted or sent while offline.
        if (!NetworkUtils.isOnline(getApplicationContext())) {
            Log.warn(logger, "Terminal is offline. Logs will be sent later.");
            return Result.retry();
        }

        // The path holds a doubled slash before "compressed"; File collapses it into one
        // separator.
        String logCompressedDirPath = Globals.getStorageRoot() + "/oblalix/log/" + "/" + "compressed";
        File logCompressedDir = new File(logCompressedDirPath);
        File[] files = logCompressedDir.listFiles();
        // listFiles returns null when the directory is missing or unreadable; that counts as
        // success, with no retry.
        if (files == null) {
            return Result.success();
        }

        boolean hasFailures = false;
        for (File file : files) {
            String fileName = file.getName();

            // .tmp files are deleted whatever their age.
            if (fileName.endsWith(".tmp")) {
                file.delete();
                continue;
            }

            // Zips named neither oblalix.<yyyy-MM-dd>.<n>.log.zip nor
            // exhibitions.<yyyy-MM-dd>.<n>.log.zip are deleted. Files that are not zips fall
            // through.
            if (fileName.endsWith(".zip") &&
                    !fileName.matches("oblalix\\.\\d{4}-\\d{2}-\\d{2}\\.\\d+\\.log.zip") &&
                    !fileName.matches("exhibitions\\.\\d{4}-\\d{2}-\\d{2}\\.\\d+\\.log.zip")) {
                file.delete();
                continue;
            }

            // A file that is not yet due is skipped without setting hasFailures, so the run can
            // succeed while files remain.
            if (!LogPolicy.INSTANCE.isDue(file.lastModified(), System.currentTimeMillis())) {
                continue;
            }

            HttpURLConnection conn = null;
            try {
                // Send compressed log file
                String fileCanonicalPath = file.getCanonicalPath();

                String urlStr;
                // Only the oblalix logs send a date: the first yyyy-MM-dd in the name goes in the
                // date query parameter. Non-zip files that were not deleted above reach the final
                // else and are skipped; conn is still null then, so finally does nothing.
                if (fileName.matches("oblalix\\.\\d{4}-\\d{2}-\\d{2}\\.\\d+\\.log.zip")) {
                    Pattern datePattern = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
                    Matcher matcher = datePattern.matcher(fileName);
                    // find cannot fail here, because the whole name has already matched a pattern
                    // containing the date.
                    matcher.find();
                    String date = matcher.group();
                    urlStr = UrlBuilder.buildUrl(getApplicationContext(), "log", "?date=" + date);
                } else if (fileName.matches("exhibitions\\.\\d{4}-\\d{2}-\\d{2}\\.\\d+\\.log.zip")) {
                    urlStr = UrlBuilder.buildSimpleUrl(getApplicationContext(), "logExhibitions");
                } else {
                    continue;
                }
                URL url = new URL(urlStr);
                conn = HttpHelper.openConnection(url);
                // Properties set after applyDefaults replace any same-named ones it set, since
                // setRequestProperty overwrites.
                HttpHelper.applyDefaults(getApplicationContext(), conn);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");

                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("User-Agent", AppInfo.userAgent);
                conn.setRequestProperty(
                        "Content-Type",
                        "multipart/form-data;boundary=*****++++++************++++++++++++"
                );

                if (fileName.matches("exhibitions\\.\\d{4}-\\d{2}-\\d{2}\\.\\d+\\.log.zip")) {
                    // This extra header is sent only with exhibitions uploads.
                    conn.setRequestProperty("X-Oblalix-Log-Rejection", "1");
                }

                // getOutputStream connects, so every request property must be set before this
                // line.
                DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());

                // Must match the boundary in the Content-Type header exactly; change both
                // together.
                String boundary = "*****++++++************++++++++++++";
                String attachmentName = "uploadedFile";
                String crlf = "\r\n";
                String twoHyphens = "--";

                outputStream.writeBytes(twoHyphens + boundary + crlf);
                // The filename field carries the file's full canonical device path, not just its
                // name.
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\";filename=\""
                        + fileCanonicalPath + "\"" + crlf + crlf);

                // Read file and write it to form...
                try (FileInputStream fileInputStream = new FileInputStream(fileCanonicalPath)) {
                    int bufferSize = 1024;
                    byte[] buffer = new byte[bufferSize];
                    int bytesRead;

                    // The zip is copied into the body in 1 KB chunks.
                    while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }

                outputStream.writeBytes(crlf);
                // A CRLF ends the file part, then the closing delimiter carries a trailing "--".
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

                outputStream.flush();

                outputStream.close();

                int responseCode = conn.getResponseCode();
                // The error body is read only for status 400 and above; other codes give LogPolicy
                // a null body.
                String responseBody = responseCode >= 400
                        ? readStreamToString(conn.getErrorStream())
                        : null;
                // If LogPolicy rejects the response, the file is deleted: silently for 200, with a
                // warning for any other code. Any other outcome keeps the file and asks
                // WorkManager to retry.
                if (LogPolicy.INSTANCE.isRejected(responseCode, responseBody)) {
                    if (responseCode != 200) {
                        Log.warn(logger, "Log file '%s' is damaged and the server cannot use it: deleting it", fileName);
                    }
                    file.delete();
                } else {
                    hasFailures = true;
                }
            } catch (Exception e) {
                Log.errorWithArgs(logger, "Error sending log file '%s'", e, fileName);
                // An exception for one file is logged and the loop moves on to the next.
                hasFailures = true;
            } finally {
                // Also closes the output stream when a write failed.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        // One retry covers all failed files. WorkManager reruns the whole scan, and deleted files
        // are not sent again.
        return hasFailures ? Result.retry() : Result.success();
    }
}
