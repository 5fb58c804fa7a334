/*
 * Delivers stored error reports one by one to the server's errors endpoint as a WorkManager job.
 * sendAll reads each pending file, adds the terminal id, POSTs it as JSON and deletes it on a 2xx
 * reply. A non-2xx reply or an I/O error stops the loop, so later reports wait, and doWork turns
 * that result into a retry. Files that are not valid JSON are deleted, because they could never be
 * sent. Companion.sendPending enqueues a one-off run under a single unique name.
 */
package tv.oblalix.errors;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.Globals;
import unnamed.HttpHelper;
import unnamed.Log;
import unnamed.UrlBuilder;

/** Sends the error reports kept by ErrorReporter to the server; a report the server took is deleted. */
public class ErrorSenderWorker extends Worker {
    private static final Logger LOG = LoggerFactory.getLogger(ErrorSenderWorker.class);

    /**
     * A static holder, so callers write ErrorSenderWorker.Companion.sendPending(context).
     */
    public static final Companion Companion = new Companion();

    public ErrorSenderWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Returning retry leaves the timing of the next attempt to WorkManager's backoff.
        return sendAll(getApplicationContext()) ? Result.success() : Result.retry();
    }

    /** Sends every pending report, oldest first; false when one could not be sent (it stays for a retry). */
    public static boolean sendAll(Context context) {
        // The url is built once and used for every report of the run.
        String url = UrlBuilder.buildSimpleUrl(context, "errors");
        for (File file : ErrorReporter.pending()) {
            try {
                JSONObject report = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                report.put("terminalId", Globals.getTerminalId(context));
                HttpHelper.Response response = HttpHelper.request(context, "POST", url, "application/json",
                        report.toString().getBytes(StandardCharsets.UTF_8));
                // Any status outside 200 to 299, such as 404 or 500, keeps this file and ends the
                // run; the reports after it are not tried until the next run.
                if (response.code < 200 || response.code >= 300) {
                    Log.warn(LOG, "Error report %s not taken: HTTP %d", file.getName(), response.code);
                    return false;
                }
                Log.info(LOG, "Error report %s sent", file.getName());
                // A file is deleted only after a 2xx reply, so a report whose send failed stays
                // for the next run.
                file.delete();
            } catch (JSONException e) {
                Log.warn(LOG, "Dropping unreadable error report %s", file.getName());
                file.delete();
            } catch (IOException e) {
                Log.warn(LOG, "Error report %s not sent: %s", file.getName(), e.toString());
                return false;
            }
        }
        return true;
    }

    public static final class Companion {
        private Companion() {
        }

        /** Sends the pending reports now; what cannot be sent is retried with the work's backoff. */
        public void sendPending(Context context) {
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ErrorSenderWorker.class).build();
            WorkManager.getInstance(context.getApplicationContext())
                    .enqueueUniqueWork("ErrorSenderNow", ExistingWorkPolicy.KEEP, request);
        }
    }
}
