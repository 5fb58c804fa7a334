/*
 * Deletes files older than one day under the tmp path through FileUtils.deleteOlderThan, with the
 * label "tmp-files". Any exception returns retry, unlike CleanUpUnusedFilesWorker, which returns
 * failure.
 */
package tv.oblalix.worker;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.FileUtils;
import unnamed.Globals;
import unnamed.Log;

public class TmpCleanUpWorker extends Worker {
    public static final Logger logger = LoggerFactory.getLogger(TmpCleanUpWorker.class);

    public TmpCleanUpWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        try {
            Log.info(logger, "Trying to clean old tmp files via WorkManager.");

            // Long literals give 86,400,000 ms with no int arithmetic.
            long oneDay = 24L * 60L * 60L * 1000L;
            FileUtils.deleteOlderThan(Globals.getTmpPath(), "tmp-files", oneDay);
            return Result.success();
        } catch (Exception e) {
            Log.error(logger, "Error trying to cleaning unused tmp files", e);
            return Result.retry();
        }
    }
}
