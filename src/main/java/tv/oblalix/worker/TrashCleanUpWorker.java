/*
 * Runs TrashManager.emptyTrash as its own WorkManager task; CleanUpUnusedFilesWorker makes the
 * same call after moving unused directories. An exception returns retry, so emptying is attempted
 * again later.
 */
package tv.oblalix.worker;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.Log;
import unnamed.TrashManager;

public class TrashCleanUpWorker extends Worker {
    public static final Logger logger = LoggerFactory.getLogger(TrashCleanUpWorker.class);

    public TrashCleanUpWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        try {
            Log.info(logger, "Trying to clean trash files via WorkManager.");

            TrashManager.emptyTrash();
            return Result.success();
        } catch (Exception e) {
            Log.error(logger, "Error trying to cleaning unused medias and templates", e);
            return Result.retry();
        }
    }
}
